package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Log;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

/**
 * Class used to modify the serialVersionUID in a file holding a serialized object.
 *
 */
public class SerializationFile 
{
    /**
     * Define the ObjectOutputStreamm magic to unique
     * identify the stream as a serialized object stream
     */
    private final static short STREAM_MAGIC = (short) 0xACED;

    /**
     * Define the ObjectOutputStream version to identify
     * the version of the serialized stream
     */
    private final static short STREAM_VERSION = 5;

    /**
     * Define the rest 2 bytes of the object output stream
     */
    private final static short STREAM_7372 = 0x7372;

    /**
     * Define the Object Serial Stream Protocol Identifier Length in bytes
     */
    private final static short STREAM_MAGIC_LENGTH = 2;

    /**
     * Define the Object Serial Stream Java Version Length in bytes
     */
    private final static short STREAM_VERSION_LENGTH = 2;

    /**
     * Define the rest 2 bytes of the object output stream
     */
    private final static short STREAM_7372_LENGTH = 2;

    /**
     * Define the Object Serial Stream Protocol Header Length in bytes
     */
    private final static short SERIAL_CLASS_NAME_OFFSET = STREAM_MAGIC_LENGTH + STREAM_VERSION_LENGTH + STREAM_7372_LENGTH;
    
    
    /**
     * Update a Serialized object holding file with the specified string as the
     * serial version UID. 
     *
     * @param file      - Serialized object holding file.
     * @param className - The fully qualified java class name to be updated.
     *                    The class should be the same one that was originally 
     *                    serialized.
     * @param serialVersionUID  - The new serial version for the class, as a long
     * @param subClassNameArray - Array of sub class names, units are 
     *                            String.
     * @return boolean
     * true  - If the update is a success.
     * false - If failed.
     * @throws Exception
     */
    public boolean updateSerialVersionUID(File file, String className, long serialVersionUID, String[] subClassNameArray) throws Exception
    {
        // Patches the file in place. The first class descriptor in the stream must carry exactly
        // className; on any mismatch the file is closed and false returned without writing. When
        // subclass names are given, the result reflects only the last name in the array.
        boolean success = false;
        byte[] serialVersionUIDBinary = {0,0,0,0,0,0,0,0};

        // Convert the long serial version UID to binary bytes
        long mask = 0xFF00000000000000L;

        // Splits the UID big-endian, most significant byte first, as it is stored in the stream.
        // Example: 0x0102030405060708L gives {0x01, 0x02, ..., 0x08}. Sign bits that >> spreads
        // from the top byte are dropped by the (byte) cast.
        for (int i=0; i<serialVersionUIDBinary.length; i++)
        {
            serialVersionUIDBinary[i] = (byte)((serialVersionUID & mask) >> (7-i)*8);
            mask >>>=8;
        }

        // Create a random access file from the specified file 
        RandomAccessFile raf;
        // "rw" opens for writing as well. A missing file is created empty, which then fails the
        // header read below.
        raf = new RandomAccessFile(file, "rw");
        if (raf == null)
        {
            return false;
        }
        try
        {
        
        // OSSP_HEADER holds the expected 6-byte prefix. osspHeader starts as a copy but is
        // overwritten by the read. Only a short read of fewer than 6 bytes rejects the file here.
        byte[] OSSP_HEADER = {(byte)(STREAM_MAGIC >>> 8), (byte)(STREAM_MAGIC), (byte)(STREAM_VERSION >>> 8), (byte)(STREAM_VERSION), (byte)(STREAM_7372 >>> 8), (byte)(STREAM_7372)};
        byte[] osspHeader = {(byte)(STREAM_MAGIC >>> 8), (byte)(STREAM_MAGIC), (byte)(STREAM_VERSION >>> 8), (byte)(STREAM_VERSION), (byte)(STREAM_7372 >>> 8), (byte)(STREAM_7372)};

        // Read the header bytes of the java serialized stream
        if ((raf.read(osspHeader) != osspHeader.length) ||
                (osspHeader.length != OSSP_HEADER.length))
        {
            raf.close();
            return false;
        }
 
        if (Log.isInfoEnabled())
        {
            Log.debug("Checking Object Serial Stream Protocol passed.");
        }

        // After the 6 header bytes comes a 2-byte big-endian name length. It must equal
        // className.length(); a zero length or a null className returns false.
        int n;

        for (n=0; (n<OSSP_HEADER.length) && (osspHeader[n] == OSSP_HEADER[n]); n++);       

        // Read in the class name length 
        short serialClassNameLength = raf.readShort();
        
        // Should find the class name exactly here
        if ((serialClassNameLength == 0)||
                (className == null) ||
                (serialClassNameLength != className.length()))
        {
            raf.close();
            return false;
        }

        byte[] serialClassNameByte;
        serialClassNameByte = new byte[serialClassNameLength];

        if (serialClassNameLength != raf.read(serialClassNameByte))
        {
            raf.close();
            return false;
        }

        // The name bytes are decoded with the platform default charset and must equal className
        // character for character.
        String serialClassName = new String(serialClassNameByte);      

        if ((className.equals(serialClassName)) == false)
        {
            raf.close();
            return false;
        }

        // Now seek write to the serial version UID location
        // Need to offset from SERIAL_CLASS_NAME_OFFSET bytes, the 2 byte
        // name length and the serialClassNameLength
        raf.seek(SERIAL_CLASS_NAME_OFFSET + 2 + serialClassNameLength);
        // Overwrites the 8 bytes that follow the class name. Example: a 10-character name puts the
        // UID at 6 + 2 + 10 = 18, replacing bytes 18 to 25.
        raf.write(serialVersionUIDBinary);
        success = true;

        if (Log.isInfoEnabled())
        {
            Log.debug("Successfully update the serial version UID for class " + className);
        }

        // If there are subclasses, need to change them too.

        if ((success == false) || (subClassNameArray == null))
        {
            // With no subclass names, the result is the top-level update alone.
            raf.close();
            raf = null;
            return success;
        }
        
        // Search for each subclass, if found, write in the new UID
        for (n = 0; n < subClassNameArray.length; n++)
        {
            // Reset for each subclass, so after the loop it reflects only the last name searched.
            success = false;

            String subClassName = null;
            // Nested names are matched in className$name form; "a.B" and "Inner" give "a.B$Inner".
            subClassName = className + "$" + subClassNameArray[n];

            if (Log.isInfoEnabled())
            {
                Log.debug("Locating subclass " + subClassName + " postion.");
            }

            // Compute the offset, including STRM, name length, name, and uid
            int offset = SERIAL_CLASS_NAME_OFFSET + 2 + className.length() +
                serialVersionUIDBinary.length;
            int totalRead;
            // Every subclass search restarts just past the top-level UID, so the top-level
            // descriptor itself is never matched.
            raf.seek(offset);

            while (offset < raf.length())
            {
                int b;
                b = raf.read();

                offset ++;

                if (b == -1)
                {
                    // IO Error
                    break;
                }
                
                // A candidate descriptor starts with the byte pair 's','r', followed by a 2-byte
                // name length and the name. Any other byte is skipped.
                if (b != 's')
                {
                    continue;
                }

                b = raf.read();
                offset ++;
           
                if (b == -1)
                {
                    // IO Error
                    break;
                }

                if (b != 'r')
                {
                    // If fail, need to roll back
                    raf.seek(offset - 1);
                    continue;
                }

                // Firt make sure name length is correct
                try 
                {
                    short subClassNameLength;

                    subClassNameLength = (short)raf.readUnsignedShort();

                    if (subClassNameLength != subClassName.length())
                    {
                       raf.seek(offset);
                       continue;
                    }
                }
                catch (EOFException eofe)
                {
                    // Reached the end of file
                    break;
                }

                offset += 2;

                // The offset is now at the name.
                // Now check the name
                byte[] sublassNameByte;
                String strSubclassName = null;

                sublassNameByte = new byte[subClassName.length()];                 
                
                // May read fewer bytes near the end of the file; totalRead is checked below.
                totalRead = raf.read(sublassNameByte);

                if (totalRead == -1)
                {
                    // IO read error
                    break;
                }

                offset += totalRead;

                // Check this name
                strSubclassName = new String(sublassNameByte);
                // Restore memory
                sublassNameByte = null;

                // Check totalread
                if ((totalRead != subClassName.length()) ||
                        !subClassName.equals(strSubclassName))
                {
                    offset -= (totalRead - 2 - 1);
                    raf.seek(offset);
                    
                    strSubclassName = null;

                    continue;
                }
                else
                {
                    // Restore memory
                    strSubclassName = null;
                    // Achieved the UID postion of this subclass
                    // Write the new UID
                    raf.write(serialVersionUIDBinary);
                    // The UID was written at the file pointer, directly after the matched name.
                    // Only the first match for each subclass is updated.
                    success = true;
                    if (Log.isInfoEnabled())
                    {
                        Log.debug("Successfully update the serial version UID for subclass " + subClassName);
                    }
                    break;
                }
            }

            if ((success == false) && Log.isInfoEnabled())
            {
                Log.debug("Failed to locate subclass " + subClassName + " postion.");
            }
        }   // End // Search for each subclass, if found, write in the new UID

        raf.close();
        raf = null; //Restore memory
        return success;
        }
        finally
        {
            if (raf != null)
            {
                raf.close();
            }
        }
    }
}
