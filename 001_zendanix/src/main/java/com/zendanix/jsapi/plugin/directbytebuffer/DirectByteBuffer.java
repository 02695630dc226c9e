package com.zendanix.jsapi.plugin.directbytebuffer;

/**
 * Interface for reading and writing a direct {@link java.nio.ByteBuffer} that can be shared with native code.
 * 
 * The region starts with a header of the following format:
 * <pre>
 *  offset 0: short version
 *  offset 2: int   message length
 *  offset 6: int   capacity
 * </pre>
 * followed by the message bytes.
 * 
 * @see ConcreteDirectByteBuffer
 */
public interface DirectByteBuffer
{
	/**
	 * Returns the message bytes after the header, or an empty array when there is none.
	 */
	public byte[]		get();
	
	public Object		allocateDirect(int capacity);
	public Object		put(byte[] src);
	public Object		put(Object directByteBuffer, byte[] src); // Write directly to provided buffer
	/**
	 * Later get and put calls act on the buffer given here.
	 */
	public Object		set(Object directByteBuffer); // Set the buffer to Java object
}
