/*
 * Checks the CSAPI RPC wire format by writing requests with CSAPIRPCMarshal into a byte array and
 * reading the parameters back with CSAPIRPCUnMarshal. The marshal helper picks the addParam
 * overload from each argument's Java type and ends with sendMethod, which puts the 12-byte header
 * (version, length, method id) in front of the parameters. Before unmarshalling, the tests skip
 * those 12 bytes and pass the method id to the unmarshaller themselves.
 */
package com.zendanix.jsapi.sabserv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The CSAPI RPC format: little-endian header and parameters, each parameter type.
 */
public class CSAPIRPCTest {

	/**
	 * Arguments that are not String, Boolean or Short match no branch and add nothing to the
	 * packet.
	 */
	private static byte[] marshal(int methodId, Object... params) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CSAPIRPCMarshal m = new CSAPIRPCMarshal(new DataOutputStream(bytes));
		for (Object p : params) {
			if (p instanceof String) m.addParam((String) p);
			else if (p instanceof Boolean) m.addParam(((Boolean) p).booleanValue());
			else if (p instanceof Short) m.addParam(((Short) p).shortValue());
		}
		// The header length counts only the parameters added before this call, so it comes last.
		m.sendMethod(methodId);
		return bytes.toByteArray();
	}

	@Test
	public void connectRequestIsLittleEndianWithTypedParameters() throws Exception {
		// The length of 37 is 12 header bytes plus 8 for "AB" (2 type, 4 length, 2 chars), 7 for
		// "S", 6 for the boolean and 4 for the short.
		byte[] packet = marshal(1, "AB", "S", Boolean.TRUE, Short.valueOf((short) 0x0102));
		byte[] expected = {
			1, 0, 0, 0, 37, 0, 0, 0, 1, 0, 0, 0, // version 1, length 37, method 1
			1, 0, 2, 0, 0, 0, 'A', 'B', // string: type 1, length 2
			1, 0, 1, 0, 0, 0, 'S',
			6, 0, 1, 0, 0, 0, // bool: type 6, int32
			2, 0, 2, 1 }; // short: type 2, int16
		assertArrayEquals(expected, packet);

		// Offset 12 starts the stream at the first parameter, after version, length and method id.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet, 12, packet.length - 12));
		// The method id picks the parameter list that isParametersValid checks, as the last test
		// shows for method 3.
		CSAPIRPCUnMarshal u = new CSAPIRPCUnMarshal(in, 1);
		assertTrue(u.isParametersValid());
		assertEquals("AB", u.getStringValue(0).toString());
		assertEquals("S", u.getStringValue(1).toString());
		assertTrue(u.getBoolValue(2));
		// 0x0102 went out as bytes 2, 1 and reads back as the same value.
		assertEquals(0x0102, u.getShortValue(3));
	}

	@Test
	public void unsignedShortAndLongParameters() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CSAPIRPCMarshal m = new CSAPIRPCMarshal(new DataOutputStream(bytes));
		m.addParam(false);
		m.addUnSignedShortParam((short) 0x17);
		m.sendMethod(40);
		byte[] p = bytes.toByteArray();
		// Only the parameters are compared here: type 6 for the boolean, then type 3 for the
		// unsigned short.
		assertArrayEquals(new byte[] { 6, 0, 0, 0, 0, 0, 3, 0, 0x17, 0 }, java.util.Arrays.copyOfRange(p, 12, p.length));
		CSAPIRPCUnMarshal u = new CSAPIRPCUnMarshal(new DataInputStream(new ByteArrayInputStream(p, 12, p.length - 12)), 40);
		assertFalse(u.getBoolValue(0));
		// getError maps the short code 0x17 to its error name.
		assertEquals("DEV_NOT_LOCKED", u.getError(u.getShortValue(1)));

		// a log request: long (type 4, int32) then string
		byte[] log = { 4, 0, 0x78, 0x56, 0x34, 0x12, 1, 0, 1, 0, 0, 0, 'x' };
		// This array has no header, so the stream starts at the parameters, which are checked
		// against method 55.
		u = new CSAPIRPCUnMarshal(new DataInputStream(new ByteArrayInputStream(log)), 55);
		assertTrue(u.isParametersValid());
		// The bytes 0x78 0x56 0x34 0x12, read little-endian, give 0x12345678.
		assertEquals(0x12345678, u.getLongValue(0));
	}

	@Test
	public void wrongParameterTypeIsInvalid() throws Exception {
		// The packet is well formed but carries a boolean where method 3 expects a string.
		byte[] packet = marshal(3, Boolean.TRUE); // SendString wants a string
		CSAPIRPCUnMarshal u = new CSAPIRPCUnMarshal(new DataInputStream(new ByteArrayInputStream(packet, 12, packet.length - 12)), 3);
		assertFalse(u.isParametersValid());
	}
}
