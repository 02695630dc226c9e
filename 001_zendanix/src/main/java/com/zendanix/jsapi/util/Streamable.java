package com.zendanix.jsapi.util;

/**
 * Interface that defines the behavior of a streamable object.  For purposes of this interface,
 * the streamable object is an object that can generate or consume its data one byte at a time.
 *
 */
public interface Streamable
{
    /**
     * Read a byte from the object.  The reading is done in FIFO order.
     * The first byte read starts a sequence of read operations that must complete
     * before another sequence can begin.  For example, if reading <em>byte1</em> 
     * <em>byte2</em> <em>byte3</em> <em>byte4</em> the sequence must complete with
     * a <em>read</em> of <em>byte4</em> before any other sequence can begin, even if
     * the streamable implements a queue and new bytes have been written.
     */
    byte read() throws StreamException;

    /**
     * Write a byte to the object.  The writing is done in FIFO order.
     * The first byte written starts a sequence of write operations that must complete
     * before another sequence can begin.  For example, if writing <em>byte1</em> 
     * <em>byte2</em> <em>byte3</em> <em>byte4</em> the sequence must complete with
     * a <em>write</em> of <em>byte4</em> before any other sequence can begin. 
     */
    void write(byte data) throws StreamException;

    /**
     * Initialize the read operation.  Calling this method will cause any partially
     * read sequence to be aborted.
     */
    void initRead();

    /**
     * Initialize the write operation.  Calling this method will cause any partially
     * written sequence to be aborted.
     */
    void initWrite();

    /**
     * Check to see if a read sequence has completed reading.
     * 
     * @return True if a read sequence has completed; false otherwise.
     */
    boolean isReadComplete();

    /**
     * Check to see if a write sequence has completed writing.
     * 
     * @return True if a write sequence has completed; false otherwise.
     */
    boolean isWriteComplete();
}
