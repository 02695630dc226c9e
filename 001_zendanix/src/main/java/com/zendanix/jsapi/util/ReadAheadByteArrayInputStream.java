package com.zendanix.jsapi.util;

import java.io.ByteArrayInputStream;

/**
 * A <code>ByteArrayInputStream</code> that can look at the bytes ahead of
 * its position without consuming them.
 */
public class ReadAheadByteArrayInputStream extends ByteArrayInputStream {

	/**
	 * Constructor.
	 *
	 * @param buf    the input buffer
	 * @param offset the offset of the first byte to read
	 * @param length the number of bytes that can be read
	 */
	public ReadAheadByteArrayInputStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}

	/**
	 * Copies up to <code>len</code> bytes ahead of the position without moving it.
	 *
	 * @return the number of bytes copied, or -1 when nothing is left
	 */
	public synchronized int readAhead(byte[] b, int off, int len) {
		if (pos >= count) {
			return -1;
		}
		int avail = Math.min(len, count - pos);
		System.arraycopy(buf, pos, b, off, avail);
		return avail;
	}

	/**
	 * Moves the position forward by <code>n</code> bytes.
	 */
	public synchronized void advancePos(int n) {
		skip(n);
	}
}
