/*
 * Encodes StreamHeader, SessionHeader and options into byte arrays, compares the bytes, and
 * decodes them back. SessionHeader and OptionList are decoded both from a stream with readOn and
 * from a whole array with write. Each test also feeds corrupted or short input and expects
 * StreamException or IOException. This keeps the checks on the sync byte, version, truncation and
 * option length in place. Options written one after another are read as an OptionList, which
 * returns the subclass that matches each known type.
 */
package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.options.EndToEndOption;
import com.zendanix.jsapi.hssp.options.EndToEndPerformanceOption;
import com.zendanix.jsapi.hssp.options.Option;
import com.zendanix.jsapi.hssp.options.OptionList;
import com.zendanix.jsapi.hssp.options.SequenceHandleOption;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.StreamException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Rules of the HSSP header encoding: stream header, session header with its resource id, and the
 * option list with the classification of each option type.
 */
public class HeaderEncodingTest extends HSSPTestSupport {

	@Test
	public void streamHeaderEncodingAndItsChecks() throws Exception {
		StreamHeader header = new StreamHeader();
		header.setError(2);
		header.setLength(0x0114);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header.writeOn(out);
		byte[] bytes = out.toByteArray();
		// 0xFE and 1 lead the array, the error 2 follows, and the length 0x0114 ends it big-endian
		// as 0x01, 0x14.
		assertArrayEquals(new byte[] { (byte) 0xFE, 1, 2, 0, 0, 0, 1, 0x14 }, bytes);

		StreamHeader read = new StreamHeader();
		read.readOn(new ByteArrayInputStream(bytes));
		assertEquals(2, read.getError());
		assertEquals(0x0114, read.getLength());

		for (int at : new int[] { 0, 1 }) { // sync 0xFE, version 1
			byte[] bad = bytes.clone();
			// 7 is neither the sync byte nor version 1, so each corrupted copy must be refused.
			bad[at] = 7;
			try {
				new StreamHeader().readOn(new ByteArrayInputStream(bad));
				fail("byte " + at);
			} catch (StreamException expected) {
			}
		}
		try {
			// Only 5 of the 8 bytes are given, so the read must fail with an IOException instead
			// of returning a partial header.
			new StreamHeader().readOn(new ByteArrayInputStream(bytes, 0, 5));
			fail("truncated");
		} catch (IOException expected) {
		}
	}

	@Test
	public void sessionHeaderEncodingAndDecoding() throws Exception {
		SessionHeader header = new SessionHeader();
		header.setState(SessionHeader.MAINTAIN);
		header.setError(4);
		header.setCodeSet(2);
		header.setSegmentationOverride(true);
		header.setC1C2Suppressed(true);
		header.setPriority(5);
		header.setDefaultSession(true);
		header.getResourceID().setLineIaTa(new LineIaTa("0A0B0C"));
		header.getResourceID().setLockID(0x01020304);
		header.setSessionID(0x11223344);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header.writeOn(out);
		byte[] bytes = out.toByteArray();
		// version|state, (resid words + 1)<<4 | option words, error, codeset|segovr|c1c2|priority|default
		assertArrayEquals(new byte[] { 0x11, 0x32, 4, (byte) 0xBB, 0x0A, 0x0B, 0x0C, 0, 1, 2, 3, 4,
			3, 8, 0, 0, 0x11, 0x22, 0x33, 0x44 }, bytes);
		// getLength must equal the encoded size, 20 bytes here.
		assertEquals(bytes.length, header.getLength());

		// The two decoding paths, reading a stream and passing the whole array to write, must give
		// headers equal to the original and to each other.
		SessionHeader byByte = new SessionHeader();
		byByte.readOn(new ByteArrayInputStream(bytes));
		SessionHeader whole = new SessionHeader();
		whole.write(bytes);
		for (SessionHeader read : new SessionHeader[] { byByte, whole }) {
			assertEquals(header, read);
			assertEquals(1, read.getState());
			assertEquals(4, read.getError());
			assertEquals(2, read.getCodeSet());
			assertEquals(5, read.getPriority());
			assertTrue(read.getSegmentationOverride() && read.isC1C2Suppressed() && read.isDefaultSession());
			assertEquals("0A0B0C", read.getResourceID().getLineIaTa().toString().toUpperCase());
			assertEquals(0x01020304, read.getResourceID().getLockID());
			assertEquals(0x11223344, read.getSessionID());
		}

		byte[] badVersion = bytes.clone();
		// 0x21 puts version 2 in the high nibble with the same state, and readOn must refuse it.
		badVersion[0] = 0x21;
		try {
			new SessionHeader().readOn(new ByteArrayInputStream(badVersion));
			fail("version 2");
		} catch (StreamException expected) {
		}
		try {
			new SessionHeader().readOn(new ByteArrayInputStream(bytes, 0, bytes.length - 1));
			fail("truncated");
		} catch (IOException expected) {
		}
		assertTrue(SessionHeader.isValidState(SessionHeader.TERMINATE));
		// ONLY is a constant of SessionHeader but not a valid state.
		assertFalse(SessionHeader.isValidState(SessionHeader.ONLY));
	}

	@Test
	public void receivedOptionsAreClassifiedByType() throws Exception {
		Option endToEnd = new EndToEndOption();
		Option performance = new EndToEndPerformanceOption();
		// Type 0x21 has no class of its own, so it must stay a plain Option.
		Option unknown = new Option(0x21, new ByteBuffer(new byte[] { 1, 2 }));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Option option : new Option[] { new SequenceHandleOption(), endToEnd, performance, unknown })
			option.writeOn(out);
		byte[] bytes = out.toByteArray();
		// The expected total is 8 bytes for the SequenceHandleOption, the lengths the two
		// end-to-end options report, and 4 for the unknown option: its type and length bytes plus
		// its 2 data bytes.
		assertEquals(8 + endToEnd.getLength() + performance.getLength() + 4, bytes.length);

		for (boolean byByte : new boolean[] { true, false }) {
			OptionList list = new OptionList();
			// setLength tells the list how many bytes belong to it, and both reading paths must
			// yield the same four options.
			list.setLength(bytes.length);
			if (byByte)
				list.readOn(new ByteArrayInputStream(bytes));
			else
				list.write(bytes);
			assertEquals(4, list.getOptionCount());
			assertTrue(list.getOption(3) instanceof SequenceHandleOption);
			assertTrue(list.getOption(4) instanceof EndToEndOption);
			assertTrue(list.getOption(8) instanceof EndToEndPerformanceOption);
			// getOption takes an option type, not a position, so 3, 4 and 8 select the classified
			// subclasses.
			assertEquals(Option.class, list.getOption(0x21).getClass());
		}

		// a known type with the wrong length fails the option and the list
		Option shortPerformance = new Option(8, new ByteBuffer(new byte[] { 0, 0 }));
		try {
			// Type 8 classifies as EndToEndPerformanceOption, whose length a two-byte body does
			// not match, so classification throws.
			shortPerformance.getClassifiedOption();
			fail("short type 8");
		} catch (SABREException expected) {
		}
		OptionList list = new OptionList();
		list.setLength(4);
		try {
			// The same short type 8 inside a list surfaces as a StreamException from the list.
			list.write(new byte[] { 8, 4, 0, 0 });
			fail("short type 8 in a list");
		} catch (StreamException expected) {
		}
		// an option longer than the list's length is truncated
		list = new OptionList();
		list.setLength(4);
		try {
			// The option's length byte claims 8 bytes, but the list allows only 4, so reading
			// stops with a StreamException.
			list.readOn(new ByteArrayInputStream(new byte[] { 0x21, 8, 0, 0, 0, 0, 0, 0 }));
			fail("truncated option");
		} catch (StreamException expected) {
		}
	}
}
