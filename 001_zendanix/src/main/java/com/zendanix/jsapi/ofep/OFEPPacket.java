package com.zendanix.jsapi.ofep;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.StreamException;
import com.zendanix.jsapi.util.Streamable;
import com.zendanix.jsapi.util.StreamableInt;
import com.zendanix.jsapi.util.StreamableShort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * This is an internal class used to represent OFEP packets.  It buffers the
 * data exchanged with the OFEP, along with the dialog token of the packet.
 * Packets without data have a buffer length of zero.
 */
class OFEPPacket implements Streamable
{
  /**
   * Packet type codes carried in the type byte. write() and read() copy the type byte as is and
   * never check it against these values.
   */
  static final int CONFIG = 1;
  static final int DATAEND = 2;
  static final int MOREDATA = 3;
  static final int ERROR = 4;
  static final int DISCONNECT = 5;
  static final int KEEPALIVE = 6;

  /**
   * Only versions 1 and 2 are accepted when a packet is filled from a stream. Constructed packets
   * always start as version 2.
   */
  private byte version;                                   // Version number (1 or 2)
  private StreamableShort msgLength = new StreamableShort(); // 2 bytes for msg length
  private byte ctrlLength;                                // The length of the control portion
  private byte type;                                      // The packet type
  private StreamableInt token = new StreamableInt();    // The dialog token
  private ByteBuffer data = new ByteBuffer(128);          // The data for this packet

  // State machines for streaming the packet: version, message length,
  // control length, type, optional token (control length 5) and optional
  // data.  For reading out, msgLength and ctrlLength are derived in
  // initRead() from the token and the data length.
  private int readState, writeState;

  /**
   * The default constructor creates an OFEP-V2 CONFIG packet.
   */
  OFEPPacket()
  {
    this(CONFIG, 0);
  }

  /**
   * Constructor that creates an OFEP-V2 packet of a given packet type.
   */
  OFEPPacket(int type)
  {
    this(type, 0);
  }

  /**
   * Parameterized constructor for creating a packet.  The default data buffer
   * is 128 bytes in size.
   */
  OFEPPacket(int type, int token)
  {
    setVersion(2);
    setType(type);
    setToken(token);
  }

  /**
   * Appends an existing ByteBuffer object to the data portion of this packet.
   * @param buffer a ByteBuffer to append to the data portion of this packet
   */
  void append(ByteBuffer buffer)
  {
    data.append(buffer);
  }

  /**
   * Appends an array of bytes to the data portion of this packet.
   * @param array an array of bytes to append to the data portion of this packet
   */
  void append(byte[] array)
  {
    data.append(array);
  }

  /**
   * Appends a single byte to the data portion of this packet.
   * @param b the byte to append to the data portion of this packet
   */
  void append(byte b)
  {
    data.append(b);
  }

  /**
   * Returns a specified byte in the data portion of this packet
   * (as a char).
   * @param index the index of the character element to return
   */
  public char charAt(int index)
  {
    return (char)(data.byteAt(index) & 0xFF);
  }

  /**
   * Returns the data portion of this packet.
   */
  ByteBuffer getData()
  {
    return data;
  }

  int getToken()
  {
    return token.getValue();
  }

  int getType()
  {
    return type;
  }

  int getVersion()
  {
    return version;
  }

  /**
   * Returns the length of this packet (the length of its data).
   */
  int length()
  {
    return data.length();
  }

  /**
   * Reads a packet from a DataInputStream.
   * @param is the DataInputStream to read the packet from
   * @throws SABREException if an I/O error occurs or the stream ends before
   * the packet is complete
   */
  void readOn(DataInputStream is) throws SABREException
  {
    int read;

    // Incoming bytes fill this packet through write(), so the write state machine is reset here,
    // not the read one.
    initWrite();
    try
    {
      // read() returns -1 only at end of stream. The loop stops at the packet's last byte, so the
      // bytes of any following packet stay in the stream.
      while ((read = is.read()) != -1)
      {
        write((byte)read);
        if (isWriteComplete())
          return;
      }
    }
    catch (IOException ioe)
    {
      throw new SABREException(OFEPDriver.resource.getString("READ_FAIL"), ioe);
    }
    // The stream ended before the last field of the packet arrived.
    if (!isWriteComplete())
      throw new SABREException(OFEPDriver.resource.getString("READ_FAIL_EOF"));
  }

  /**
   * Writes this packet to a DataOutputStream.  This will throw an IOException
   * exception if the packet is corrupted, or if a stream exception is
   * encountered.
   * @param os the DataOutputStream to write the packet to
   * @throws IOException if the packet is corrupted, or if an I/O error is
   * encountered
   */
  void writeOn(DataOutputStream os) throws IOException
  {
    int b;

    try
    {
      // Must come before the first read(): this derives ctrlLength and msgLength from the current
      // token and data and rewinds every field.
      initRead();
      do
      {
        b = read() & 0x00FF;
        os.write(b);
      } while (!isReadComplete());
      os.flush();
    }
    catch (StreamException se)
    {
      throw new IOException(se.getMessage());
    }
  }

  /**
   * Sets a specified byte in the data portion of this packet
   * (as a char).
   * @param index the index of the character element to set
   * @param ch the character to set
   */
  void setCharAt(int index, char ch)
  {
    if (data.length() <= index)
      data.setLength(index+1);
    // Only the low eight bits of the char are stored.
    data.setByteAt(index, (byte)(ch & 0x00FF));
  }

  /**
   * Sets the length of the data portion of this packet.
   * @param len the desired length
   * @see ByteBuffer#setLength
   */
  void setLength(int len)
  {
    data.setLength(len);
  }

  /**
   * Sets the dialog token for this packet.
   * @param tokVal the new token for this packet
   */
  void setToken(int tokVal)
  {
    token.setValue(tokVal);
  }

  /**
   * Sets the control field for this packet.
   * @param type the new packet control field for this packet
   */
  void setType(int type)
  {
    this.type = (byte)type;
  }

  /**
   * Sets the version for this packet
   * @param version the new version for this packet
   */
  void setVersion(int version)
  {
    this.version = (byte)version;
  }

  /**
   * Returns the String representation of this packet.
   */
  public String toString()
  {
    return data.toString();
  }

  // Streamable interface

  public byte read() throws StreamException
  {
    byte rval=0;

    // States: 0 version, 1 two-byte message length, 2 control length, 3 type, 4 four-byte token, 5
    // data, 6 complete.
    switch (readState)
    {
      case 0:
        rval = version;
        readState = 1;
        break;
      case 1:
        rval = msgLength.read();
        if (msgLength.isReadComplete())
          readState = 2;
        break;
      case 2:
        rval = ctrlLength;
        readState = 3;
        break;
      case 3:
        rval = type;
        // A control length of 1 is the type byte alone; 5 is the type byte plus the token. With
        // token 7 and 10 data bytes: ctrlLength 5, msgLength 15, and 19 bytes on the wire.
        switch (ctrlLength & 0xFF)  // Control header length
        {
          case 1:
            if (data.length() > 0)
            {
              readState = 5;
              // These returns leave the method directly, so the outer switch never falls through
              // into case 4.
              return rval;
            }
            else
            {
              readState = 6;
              return rval;
            }
          case 5:
            readState = 4;
            return rval;
          default:
            throw new StreamException(OFEPDriver.resource.getString("INV_PACKET_FMT"));
        }
      case 4:
        rval = token.read();
        if (token.isReadComplete())
        {
          if (data.length() > 0)
            readState = 5;
          else
            readState = 6;
        }
        break;
      case 5:
        rval = data.read();
        if (data.isReadComplete())
          readState = 6;
        break;
      default:
        // Reading after state 6 without calling initRead() again ends up here.
        throw new StreamException("The OFEPPacket is empty.");
    }
    return rval;
  }

  public void write(byte b) throws StreamException
  {
    switch (writeState)
    {
      case 0:
        version = b;
        if ((version != 1) && (version != 2))
        {
          Object[] arg = {Integer.toString(version)};
          throw new StreamException(MessageFormat.format(OFEPDriver.resource.getString("WRONG_VERSION"), arg));
        }
        writeState = 1;
        break;
      case 1:
        msgLength.write(b);
        if (msgLength.isWriteComplete())
        writeState = 2;
        break;
      case 2:
        ctrlLength = b;
        writeState = 3;
        break;
      case 3:
        type = b;
        // The data length is the unsigned message length minus the control length. For example,
        // msgLength 15 and ctrlLength 5 give 10 data bytes. The buffer is sized now, so state 5
        // knows when the data ends.
        data.setLength((msgLength.getValue() & 0xFFFF) - (ctrlLength & 0xFF));
        switch (ctrlLength & 0xFF)  // Control header length
        {
          case 1:
            // No token is on the wire, so 0 is set in case a token from a packet read earlier is
            // still held.
            token.setValue(0);
            if (data.length() > 0)
            {
              writeState = 5;
              return;
            }
            else
            {
              writeState = 6;
              return;
            }
          case 5:
            writeState = 4;
            return;
          default:
            throw new StreamException(OFEPDriver.resource.getString("INV_PACKET_FMT"));
        }
      case 4:
        token.write(b);
        if (token.isWriteComplete())
        {
          if (data.length() > 0)
            writeState = 5;
          else
            writeState = 6;
        }
        break;
      case 5:
        data.write(b);
        if (data.isWriteComplete())
          writeState = 6;
        break;
      default:
        // Any byte arriving after the packet is complete lands here.
        throw new StreamException(OFEPDriver.resource.getString("OFEP_PACKET_FULL"));
    }

  }

  public void initRead()
  {
    // Token 0 means "no token": such a packet goes out with a one-byte control portion and no
    // token field.
    ctrlLength = (token.getValue() != 0 ? (byte)5 : (byte)1);
    // Control length plus data length must fit in 16 bits. The short cast keeps only the low 16
    // bits, and the reader takes them as unsigned.
    msgLength.setValue((short)((ctrlLength & 0xFF) + data.length()));
    readState = 0;
    msgLength.initRead();
    token.initRead();
    data.initRead();
  }

  public void initWrite()
  {
    writeState = 0;
    msgLength.initWrite();
    token.initWrite();
    data.initWrite();
  }

  public boolean isReadComplete()
  {
    return (readState == 6);
  }

  public boolean isWriteComplete()
  {
    return (writeState == 6);
  }
}
