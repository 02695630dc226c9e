package com.zendanix.jsapi.osg;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.StreamException;
import com.zendanix.jsapi.util.Streamable;
import com.zendanix.jsapi.util.StreamableInt;
import com.zendanix.jsapi.util.StreamableShort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class representing an OSG protocol data packet.
 */
class OSGPacket implements Streamable
{
	/**
	 * The OSG gateway has sent configuration data to send to OSG.
	 */
	final static int CONFIG = 1;
	/**
	 * The OSG gateway has finished sending a message from SABRE.
	 */
	final static int DATAEND = 2;
	/**
	 * The OSG gateway has finished sending a message from SABRE.  But, more responses may follow.
	 */
	final static int MOREDATA = 3;
	/**
	 * The OSG gateway has encountered an error.
	 */
	final static int ERROR = 4;
	/**
	 * The OSG gateway has closed its connection.
	 */
	final static int DISCONNECT = 5;
	/**
	 * The OSG gateway is sending a partial packet.
	 */
	final static int PARTIALDATA = 6;

    /* Begin definitions for the Flags field */
    final static int SSM_LOOPBACK_FLAG_BIT   =  0;
    final static int REGISTER_HOST_FLAG_BIT  =  8;
    final static int WORKSTATION_FLAG_BIT    =  9;
    final static int HOST_LOOPBACK_FLAG_BIT  = 10;
    final static int STATUS_FLAG_BIT         = 11;
    final static int HEART_BEAT_FLAG_BIT     = 12;
    final static int PEER_SEND_FLAG_BIT      = 13;
    final static int BROADCAST_FLAG_BIT      = 14;
    final static int ERROR_FLAG_BIT          = 15;
    /* End definitions for the Flags field */
    
    /* Begin definitions for the SignalCode field */
    final static int GATEWAY_DOWN      = 6;
    final static int CSM_CLOSED_SOCKET = 3;
    /* End definitions for the SignalCode field */
        
    // Length of the Flags field.
    private final static int PACKET_FLAGS_LEN = 2;

    // Length of the Host ID or LineIaTa field.
    private final static int PACKET_HOSTID_LEN = 24;
    
    // Length of the OSG packet header:
    private final static int PACKET_HEADER_LEN = 26;
    
    /**
     * The SABRE NLMGateway protocol.
     */
    private final static int SABRE_NLM_GATEWAY_PROTOCOL = 0xA55AA55A;

    /* Begin OSG packet fields */
    private StreamableInt   protocol  = new StreamableInt();
    private StreamableInt   pktLength = new StreamableInt();
    private StreamableShort flags     = new StreamableShort();
    private ByteBuffer      hostIdent = new ByteBuffer(PACKET_HOSTID_LEN);
    private ByteBuffer      data      = new ByteBuffer();
    private int             readState;
    private int             writeState;
    /* End OSG packet fields */

    /**
     * Constuct a new empty OSGPacket instance.
     */
    OSGPacket()
    {
        protocol.setValue(SABRE_NLM_GATEWAY_PROTOCOL);
    }

    /**
     * Return whether the flag with the specified <code>flagID</code> is set in the flags field.
     * @param flag  One of the flag IDs constants defined within this class.
     * @return      Whether the flag with the specified ID is set.
     */
    boolean isFlag(int flag)
    {
        return (flags.getValue() & (1 << flag)) != 0;
    }
    /**
     * Set the bit for the specified in flag <code>flag</code> to the specified <code>value</code>.
     * @param flag  One of the flag IDs constants defined within this class.
     * @param b     The value that the flag bit is to be set to.
     */
    void setFlag(int flag, boolean b)
    {
        int mask = 1 << flag;

        flags.setValue((short)(flags.getValue() & ~mask | (b ? mask : 0)));
    }
    /**
     * Get the host ID or LineIaTa.
     * @return  The NULL-terminated host ID or Line/IA/TA.
     */
    String getHostID()
    {
        byte[] bytes = new byte[hostIdent.length()];

        hostIdent.getBytes(0, hostIdent.length(), bytes, 0);

        int length;

        // NULL-terminate
        for (length = bytes.length; length > 0 && bytes[length-1] == 0; length--);
        
        return new String(bytes, 0, length);
    }
    /**
     * Set the host ID to translate.
     * @param hostID    The hostID.
     *                  Longer values are truncated to {@link #PACKET_HOSTID_LEN} bytes.
     */
    void setHostID(String hostID)
    {
        // Truncate to PACKET_HOSTID_LEN.
        hostIdent.setLength(0);
        hostIdent.append(hostID.getBytes());
        hostIdent.setLength(PACKET_HOSTID_LEN);
    }
    /**
     * Set the lineIaTa ID to translate.
     * @param lineIaTa  The LineIaTa ID.
     *                  The highest byte should be <code>01</code> indicating that lineIaTa is to be used.
     */
    void setHostID(LineIaTa lineIaTa)
    {
        hostIdent.setLength(0);
        hostIdent.append(permuteLnIaTa(lineIaTa.getValue() | 0x01000000));
        hostIdent.setLength(PACKET_HOSTID_LEN);
    }
    /**
     * Returns the data buffer.
     */
    ByteBuffer getData()
    {
        return data;
    }
    /**
     * Sets the data buffer.
     */
    void setData(ByteBuffer buf)
    {
        data = buf;
    }
    /**
     * Get the OSG packet type to be used in the NLM gateway protocol.
     * 
     * @param fMsgAccum Whether message accumulation is being used.
     * 
     * @return  The NLM gateway protocol packet type as determined appropriate by the packet metadata.
     */
    int getType(boolean fMsgAccum)
    {
        int rval = PARTIALDATA;
    
        if (isFlag(ERROR_FLAG_BIT))
        {
            rval = ERROR;
        }
        else if (data.length() == 0)
        {
            rval = 0;   // No data, so no message: the reader drops the packet.
        }
        else
        {
            switch (data.byteAt(data.length()-1) & 0xFF)
            {
            case '_':
            case 'N':
                rval = DATAEND;
                break;
            case '~':
            case 'm':
                if (!fMsgAccum)
                {
                    rval = DATAEND;
                    break;
                }
                rval = MOREDATA;
                break;
            }
        }
    
        return rval;
    }
    /**
     * Permute an Line/IA/TA according to the OSG protocol.
     * @param n A Line/IA/TA.
     * @return  The permuted ID.
     */
    private int permuteLnIaTa(int n)
    {
        // Rotate the middle four nibbles left by one nibble.
        return n & 0xFF0000FF | (n & 0x00F00000) >> 12 | (n & 0x000FFF00) << 4;
    }
    /**
     * Swap the bytes of the specified integer.
     * @param n 4 byte integer.
     * @return  c 4 byte integer with reversed bytes.
     */
    private int swapBytes(int n)
    {
        return n >>> 24 | ((n >> 8) & 0xFF00) | ((n << 8) & 0xFF0000) | n << 24;
    }

    /**
     * Read an OSG packet from a socket connected to an OSG gateway.
     * @param is The socket to the OSG gateway.
     * @exception SABREException When an I/O error occurs.
     */
    void readOn(DataInputStream is) throws SABREException
    {
        try
        {
            int read;

            initWrite();

            while ((read = is.read()) != -1)
            {
                write((byte)read);
                if (isWriteComplete()) break;
            }
            if (!isWriteComplete()) throw new SABREException("End-of-file encountered while reading an OSG message.");
        }
        catch (IOException ioe)
        {
            String message = OSGDriver.resource.getString("RECV_FAIL");
            throw new SABREException(message, ioe);
        }
    }
    /**
     * Write an OSG packet to a socket connected to an OSG gateway.
     * @param os The socket to the OSG gateway.
     * @exception  IOException  If an I/O error occurs.
     */
    void writeOn(DataOutputStream os) throws IOException
    {
        try
        {
            initRead();
            do
            {
                int b = read() & 0xFF;
                os.write(b);
            }
            while (!isReadComplete());
	
            os.flush();
        }
        catch (StreamException se)
        {
            throw new IOException(se.getMessage());
        }
    }
    /**
     * Read a single byte from this packet.
     * @throws StreamException if the packet is empty.
     */
    public byte read() throws com.zendanix.jsapi.util.StreamException
    {
        byte rval = 0;

        switch (readState)
        {
        case 0:
            rval = protocol.read();
            if (protocol.isReadComplete())
                readState++;
            break;
        case 1:
            rval = pktLength.read();
            if (pktLength.isReadComplete())
                readState++;
            break;
        case 2:
            rval = flags.read();
            if (flags.isReadComplete())
                readState++;
            break;
        case 3:
            rval = hostIdent.read();
            if (hostIdent.isReadComplete())
                readState = data.length() == 0 ? 5 : 4;
            break;
        case 4:
            rval = data.read();
            if (data.isReadComplete())
                readState++;
            break;
        default:
            throw new StreamException("The OSGPacket is empty.");
        }
    
        return rval;
    }
    /**
     * Write a single byte to this packet.
     * @throws StreamException if the packet is full.
     */
    public void write(byte b) throws com.zendanix.jsapi.util.StreamException
    {
        switch (writeState)
        {
        case 0:
            protocol.write(b);
            if (protocol.isWriteComplete())
            {
                if (protocol.getValue() != SABRE_NLM_GATEWAY_PROTOCOL)
                    throw new StreamException("Invalid NLM gateway protocol: " + Integer.toHexString(protocol.getValue()));
                writeState++;
            }
            break;
        case 1:
            pktLength.write(b);
            if (pktLength.isWriteComplete())
            {
                int length = swapBytes(pktLength.getValue()) - PACKET_HEADER_LEN;
                if (length < 0)
                    throw new StreamException("Invalid OSG packet length: " + swapBytes(pktLength.getValue()));
                data.setLength(length);
                writeState++;
            }
            break;
        case 2:
            flags.write(b);
            if (flags.isWriteComplete())
                writeState++;
            break;
        case 3:
            hostIdent.write(b);
            if (hostIdent.isWriteComplete())
                writeState = data.length() == 0 ? 5 : 4;
            break;
        case 4:
            data.write(b);
            if (data.isWriteComplete())
                writeState++;
            break;
        default:
            throw new StreamException("The OSGPacket is full.");
        }
    }
    /**
     * Initiate reading of a single instance of this object.
     */
    public void initRead()
    {
        pktLength.setValue(swapBytes(data.length() + PACKET_HEADER_LEN));
        protocol.initRead();
        pktLength.initRead();
        flags.initRead();
        hostIdent.initRead();
        data.initRead();
        readState = 0;
    }
    /**
     * Initiate writing of a single instance of this object.
     */
    public void initWrite()
    {
        protocol.initWrite();
        pktLength.initWrite();
        flags.initWrite();
        hostIdent.initWrite();
        hostIdent.setLength(PACKET_HOSTID_LEN);
        data.initWrite();
        writeState = 0;
    }
    /**
     * Whether the reading operation is complete.
     * @return true if and only if the reading operation is complete.
     */
    public boolean isReadComplete()
    {
        return readState == 5;
    }
    /**
     * Whether the writing operation is complete.
     * @return true if and only if the writing operation is complet.
     */
    public boolean isWriteComplete()
    {
        return writeState == 5;
    }
}
