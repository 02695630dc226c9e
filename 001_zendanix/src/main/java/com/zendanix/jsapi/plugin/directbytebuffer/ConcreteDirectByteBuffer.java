package com.zendanix.jsapi.plugin.directbytebuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implementation of {@link DirectByteBuffer} that writes messages into a direct {@link ByteBuffer}
 * behind a small header, so that they can be easily read back.
 * 
 * @see DirectByteBuffer
 */
public class ConcreteDirectByteBuffer implements DirectByteBuffer
{
	/**
	 * Set by allocateDirect or set; while it is null, get returns an empty array and put returns
	 * null.
	 */
	private ByteBuffer m_bb;
	
  @Override
  public Object allocateDirect(int capacity)
  {
    m_bb = ByteBuffer.allocateDirect(capacity);
    return m_bb;
  }
  
  @Override
  public byte[] get()
  {
    byte[] bb = new byte[0];
    if(null != m_bb)
    {
      // Rewind so the header is read from offset 0. The three reads consume 2 + 4 + 4 = 10 bytes,
      // which leaves the message starting at offset 10.
      m_bb.rewind();
      short version = m_bb.getShort();
      if(1 == version)
      {
        int length = m_bb.getInt();
        if(0 < length)
        {
          // skip the capacity field of the header
          m_bb.getInt();
          bb = new byte[length];
          m_bb.get(bb);
        }
      }
    }
    return bb;
  }
  
  @Override
  public Object put(byte[] src) 
  {
    if(null != m_bb)
    {
      m_bb.rewind();
      // Absolute reads leave the position at 0, so the writes below start at the header.
      short version = m_bb.getShort(0);
      if(1 == version)
      {
        // The capacity field is read back and rewritten unchanged; only the length field and the
        // message bytes change.
        int capacity = m_bb.getInt(6);
        // the message follows the 10 byte header (short version, int length, int capacity)
        if(src.length <= m_bb.capacity() - 10)
        {
          m_bb.putShort(version);
          m_bb.putInt(src.length);
          m_bb.putInt(capacity);
          m_bb.put(src);
        }
        else
        {
          throw new java.nio.BufferOverflowException();
        }
      }
    }
    
    return m_bb;
  }
  
  @Override // Write to provided buffer directly
  public Object put(Object directByteBuffer, byte[] src)
  {
    ByteBuffer m_bb = (ByteBuffer) directByteBuffer;
    return m_bb.put(src);
  }
  
  @Override
  public Object set(Object directByteBuffer)
  {
    m_bb = (ByteBuffer) directByteBuffer;
    // Native byte order makes the header fields readable by native code sharing the memory.
    m_bb.order(ByteOrder.nativeOrder());
    return m_bb;
  }
}
