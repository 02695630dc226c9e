package com.zendanix.jsapi.ofep;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Load balancer packet.
 */
class LBPacket {
	/**
	 * The load balancer packet protocol version.
	 */
	protected byte version;

	/**
	 * The data. (A sequence of characters.)
	 */
	protected ByteBuffer data;

	LBPacket() {
		version = (byte)2;
		data = new ByteBuffer();
	}
	int getVersion() {
		return version;
	}
	public String getData() {
		return data.toString();
	}
	/**
	 * Wire layout is one version byte, a two-byte big-endian length read as an unsigned char
	 * (0..65535), then that many data bytes.
	 */
	void receive(DataInputStream is) throws IOException, SABREException {
		// read the protocol version
		this.version = is.readByte();
		// read the length of the text data (2 bytes)
		char length = is.readChar();
		// allocate space for this data
		data.setLength(length);
		// now read that data
		data.readOn(is);
	}
	/**
	 * Writes the same layout that receive reads, ending with a flush.
	 */
	void send(DataOutputStream os) throws IOException {
		os.writeByte(version);
		os.writeChar((char)data.length());
		data.writeOn(os);
		os.flush();
	}
	public String toString() {
		return new StringBuffer().append("version: ").append(getVersion()).append(", ").append("text: ").append(data.toString()).toString();
	}   
}
