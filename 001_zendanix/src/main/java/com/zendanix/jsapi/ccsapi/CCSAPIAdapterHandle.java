/*
 * Keeps per-session adapter state: the session and its properties, optional direct send and
 * receive buffers, the byte counts of the last transfer, and a first-receive flag. Each direct
 * buffer access looks up a DirectByteBuffer plug-in through JCSAPIUtilities, binds it to the
 * stored buffer object, then reads bytes out or writes bytes in. isDirectBuffer reports true only
 * after setDirectBuffers gets a non-null receive buffer. The counters and the first-receive flag
 * are guarded by the instance lock; the other fields are not.
 */
package com.zendanix.jsapi.ccsapi;

import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.plugin.directbytebuffer.DirectByteBuffer;
import com.zendanix.jsapi.util.JCSAPIUtilities;

import java.util.Properties;

class CCSAPIAdapterHandle
{
    private Session m_session;
    private Properties m_properties;
    private boolean m_directBufferFlag = false;
    private Object m_directSendBuffer;
    private Object m_directReceiveBuffer;
    private int m_lastReceivedBytesCount;
    private int m_lastSentBytesCount;
    private boolean m_isFirstReceive = true;

    public CCSAPIAdapterHandle(Session session_, Properties properties_)
    {
        m_session = session_;
        m_properties = properties_;
    }

    public Session getSession()
    {
        return m_session;
    }

    public Properties getProperties()
    {
        return m_properties;
    }

    /**
     * A null receive buffer makes the whole call do nothing, even if a send buffer is given. A
     * null send buffer leaves any earlier send buffer in place while still enabling direct mode.
     * Only this method sets the flag, so it is never cleared.
     */
    public void setDirectBuffers(Object receiveBuffer_, Object sendBuffer_)
    {
        if( null != receiveBuffer_ )
        {
            m_directReceiveBuffer = receiveBuffer_;
            if( null != sendBuffer_ )
                m_directSendBuffer = sendBuffer_;
            setDirectBufferFlag( true );
        }
    }

    public boolean isDirectBuffer()
    {
        return m_directBufferFlag;
    }

    private void setDirectBufferFlag( boolean flag_ )
    {
        m_directBufferFlag = flag_;
    }

    public byte[] getDirectSendBuffer()
    {
        // An empty buffer yields this empty array, never null; a failure while loading or reading
        // the plug-in is thrown, so sendData returns ERR instead of sending nothing.
        byte[] retVal = new byte[0];
        try
        {
            // Direct buffer access is provided by a plug-in for JVM 1.4 and later
            java.util.Properties plugIns = new java.util.Properties();
            plugIns.put("1.4,+", "com.zendanix.jsapi.plugin.directbytebuffer.ConcreteDirectByteBuffer");
            DirectByteBuffer directSendBuffer = (DirectByteBuffer)JCSAPIUtilities.loadPlugInAccordingJVM(plugIns);
            directSendBuffer.set( m_directSendBuffer );
            retVal = directSendBuffer.get();
        }
        catch( Exception e ) { throw new RuntimeException( e ); }
        return retVal;
    }

    /**
     * Any exception from loading the plug-in or writing the bytes is rethrown unchecked, wrapping
     * the cause.
     */
    public void setDirectReceiveBuffer( byte[] receiveBuffer_ )
    {
        try
        {
            java.util.Properties plugIns = new java.util.Properties();
            plugIns.put("1.4,+", "com.zendanix.jsapi.plugin.directbytebuffer.ConcreteDirectByteBuffer");
            DirectByteBuffer directReceiveBuffer = (DirectByteBuffer)JCSAPIUtilities.loadPlugInAccordingJVM(plugIns);
            directReceiveBuffer.set( m_directReceiveBuffer );
            directReceiveBuffer.put( receiveBuffer_ );
        }
        catch( Exception e ) { throw new RuntimeException( e ); }
    }

    public boolean isEbcdic2Ascii()
    {
        // Conversion is enabled unless explicitly switched off
        String value = null;
        if( null != m_properties )
        {
            value = m_properties.getProperty("ebcdic2ascii","yes");
        }
        else
        {
            value = "yes";
        }
        // Only "yes", in any case, enables conversion. For example, ebcdic2ascii=YES gives true,
        // but "true" or "1" gives false.
        return "yes".equalsIgnoreCase( value );
    }

    /**
     * The accessors are synchronized so that a thread reading a count sees the value last stored
     * by another thread.
     */
    public synchronized int getLastReceivedBytesCount()
    {
        return m_lastReceivedBytesCount;
    }

    public synchronized void setLastReceivedBytesCount( int count_ )
    {
        m_lastReceivedBytesCount = count_;
    }

    public synchronized int getLastSentBytesCount()
    {
        return m_lastSentBytesCount;
    }

    public synchronized void setLastSentBytesCount( int count_ )
    {
        m_lastSentBytesCount = count_;
    }

    /**
     * Reads and replaces the flag under one lock. The flag starts true, so if callers pass false,
     * exactly one caller sees true even when calls overlap.
     */
    public synchronized boolean getAndSetFirstReceive( boolean isFirstReceive )
    {
        boolean isFirstReceiveReturn = m_isFirstReceive;
        m_isFirstReceive = isFirstReceive;
        return isFirstReceiveReturn;
    }

}
