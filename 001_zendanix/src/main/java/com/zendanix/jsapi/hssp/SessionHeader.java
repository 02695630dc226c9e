/*
 * Holds the fields of a session header and converts them to and from a byte form: a 4-byte fixed
 * part, then the ResourceID bytes, then the OptionList bytes. Encoding and decoding run as
 * byte-at-a-time state machines in the Streamable read and write methods, with readState and
 * writeState stepping from 0 to 6, while write(byte[]) decodes a whole buffer in one pass. writeOn
 * and readOn drive those machines over java.io streams and reset the cursors first through
 * initRead or initWrite. The session ID is not a field but lives in a SequenceHandleOption inside
 * the option list.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.options.OptionList;
import com.zendanix.jsapi.hssp.options.SequenceHandleOption;
import com.zendanix.jsapi.util.StreamException;
import com.zendanix.jsapi.util.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * equals, hashCode, clone and toString all cover the same nine data fields, so a new field must be
 * added to each of them and to both codecs.
 */
class SessionHeader implements Cloneable, Streamable, Serializable {
    // DATA
    private int state;
    /**
     * Carried whole in byte 2, so decoding yields 0..255 and encoding keeps only the low 8 bits.
     */
    private int error;
    private int codeSet;
    private boolean segOverride;
    private boolean c1c2Suppressed;
    /**
     * Encoded in bits 3-1 of byte 3, so only 0..7 survive a round trip.
     */
    private int priority;
    private boolean defaultSession;
    private ResourceID resid = new ResourceID();
    private OptionList options = new OptionList();
    // streaming state
    private transient int readState;
    private transient int writeState;
    // constants
    static final long serialVersionUID = -598569702696492567L;
    /**
     * Written as the high nibble of byte 0 (0x10) and required on decode; any other nibble makes
     * write throw.
     */
    static final int VERSION = 1;
    static final int BEGIN = 0;
    static final int MAINTAIN = 1;
    static final int TERMINATE = 2;
    static final int ONLY = 3;
    static final int STATEMENT = 4;
    // CODE SET
    static final int NO_TRANSLATION = 0;
    static final int ASCII_TO_EBCDIC = 1;
    static final int ASCII_TO_HOST_CODESET = 2;
    // OPTION
    static final int NOFEP_SOCKET_KEEP_ALIVE = 7;

    // ----------------------------------------------------------------------
    // STATIC METHODS
    // ----------------------------------------------------------------------
    static boolean isValidState(int state) {
        // ONLY, STATEMENT and every other value fall through to false.
        boolean rval = false;
        switch ( state ) {
        case BEGIN:
        case MAINTAIN:
        case TERMINATE:
            rval = true;
            break;
        }
        return rval;
    }
    // ----------------------------------------------------------------------
    // ACCESSORS
    // ----------------------------------------------------------------------
    int getCodeSet() {
        return codeSet;
    }
    void setCodeSet(int n) {
        codeSet = n;
    }
    int getError() {
        return error;
    }
    void setError(int n) {
        error = n;
    }
    int getLength() {
        // The 4 counts the fixed bytes 0-3; an 8-byte resid and 12 option bytes give 24.
        int rval = 4 + resid.getSize();
        // add the options length
        rval += options.length();
        return rval;
    }
    OptionList getOptions() {
        return options;
    }
    void setOptions( OptionList optionsList ) {
        options = optionsList;
    }
    int getPriority() {
        return priority;
    }
    void setPriority(int newPriority) {
        priority = newPriority;
    }
    ResourceID getResourceID() {
        return resid;
    }
    void setResourceID(ResourceID resid) {
        this.resid = resid;
    }
    boolean getSegmentationOverride() {
        return segOverride;
    }
    void setSegmentationOverride( boolean b ) {
        segOverride = b;
    }
    int getState() {
        return state;
    }
    void setState( int n ) {
        state = n;
    }
    boolean isC1C2Suppressed() {
        return c1c2Suppressed;
    }
    void setC1C2Suppressed( boolean b ) {
        c1c2Suppressed = b;
    }
    boolean isDefaultSession() {
        return defaultSession;
    }
    void setDefaultSession( boolean b ) {
        defaultSession = b;
    }
    int getSessionID() {
        return getSequenceHandleOption().getHandle();
    }
    void setSessionID( int sessID ) {
        getSequenceHandleOption().setHandle(sessID);
    }
    private SequenceHandleOption getSequenceHandleOption() {
        // option type 3 is the sequence handle
        SequenceHandleOption rval = (SequenceHandleOption)options.getOption(SequenceHandleOption.OPTION_TYPE);
        // A missing handle option is created and appended, so asking a header without one for its
        // session ID changes its options, its length and its equals/hashCode.
        if ( rval == null ) {
            rval = new SequenceHandleOption();
            options.addOption(rval);
        }
        return rval;
    }
    // ----------------------------------------------------------------------
    // PACKAGE METHODS
    // ----------------------------------------------------------------------
    void readOn( InputStream is ) throws IOException, SABREException {
        // Feeds stream bytes into write() until the header reports complete, stopping right at its
        // last byte so any following payload stays in the stream; end of stream before that raises
        // IOException.
        initWrite();
        int read;
        while ( (read = is.read()) != -1 ) {
            write((byte)read);
            if ( isWriteComplete() )
                break;
        }
        if ( ! isWriteComplete() )
            throw new IOException(HSSPDriver.getResourceString("EOF_WHILE_READING_OPTION"));
    }
    void writeOn( OutputStream os ) throws IOException {
        // The do-while emits at least byte 0, then loops until read() reaches state 6; a
        // StreamException from a nested read is rethrown as IOException with the same message.
        initRead();
        do {
            try {
                int b = (int)read() & 0xFF;
                os.write(b);
            } catch ( StreamException se ) {
                throw new IOException(se.getMessage());
            }
        } while ( ! isReadComplete() );
    }
    // ----------------------------------------------------------------------
    // OVERRIDES FOR Object
    // ----------------------------------------------------------------------
    public boolean equals(Object o) {
        boolean rval = false;
        if ( o instanceof SessionHeader ) {
            SessionHeader hdr = (SessionHeader)o;
            rval =
                ( (state       == hdr.state)       &&
                  (error       == hdr.error)       &&
                  (codeSet     == hdr.codeSet)     &&
                  (segOverride == hdr.segOverride) &&
                  (c1c2Suppressed == hdr.c1c2Suppressed) &&
                  (priority    == hdr.priority)    &&
                  (defaultSession == hdr.defaultSession) &&
                  (resid.equals(hdr.resid))        &&
                  (options.equals(hdr.options))    );
        }
        return rval;
    }
    public int hashCode() {
        int rval = 0;
        // Each field is scaled by its own repeated-byte constant and XORed in; the same fields as
        // in equals are used, so equal headers hash equally.
        rval ^= 0x01010101 * state;
        rval ^= 0x02020202 * error;
        rval ^= 0x04040404 * codeSet;
        if ( segOverride )
            rval ^= 0x08080808;
        if ( c1c2Suppressed )
            rval ^= 0x10101010;
        rval ^= 0x20202020 * priority;
        if ( defaultSession )
            rval ^= 0x40404040;
        rval ^= resid.hashCode();
        rval ^= options.hashCode();
        return rval;
    }
    public Object clone() {
        SessionHeader rval = null;
        try {
            // super.clone copies the primitives; resid and options are cloned separately so the
            // copy does not share their cursors or contents. The catch cannot fire because the
            // class is Cloneable.
            rval = (SessionHeader)super.clone();
            rval.resid = (ResourceID)resid.clone();
            rval.options = (OptionList)options.clone();
        } catch ( CloneNotSupportedException cnse ) {
        }
        return rval;
    }
    public String toString() {
        StringBuffer rval = new StringBuffer();
        rval.append(this.getClass().getName());
        rval.append("[state=");
        rval.append(state);
        rval.append(",error=");
        rval.append(error);
        rval.append(",codeset=");
        rval.append(codeSet);
        rval.append(",seg.override=");
        rval.append(segOverride);
        rval.append(",C1/C2 suppressed=");
        rval.append(c1c2Suppressed);
        rval.append(",priority=");
        rval.append(priority);
        rval.append(",defaultSession=");
        rval.append(defaultSession);
        rval.append(",resid=");
        rval.append(resid);
        rval.append(",options=");
        rval.append(options);
        rval.append("]");
        return rval.toString();
    }
    // ----------------------------------------------------------------------
    // IMPLEMENTATION FOR Streamable
    // ----------------------------------------------------------------------
    public byte read() throws StreamException {
        byte rval = 0;
        switch ( readState ) {
        case 0:
            // Byte 0: version 1 in the high nibble, state in the low nibble; state 2 gives 0x12.
            rval  = (byte)((state & 0x0F) | 0x10);
            readState++;
            break;
        case 1:
            // Byte 1: high nibble is the fixed part plus resid in 4-byte words, low nibble the
            // options in words; an 8-byte resid and 12 option bytes give ((8/4)+1)<<4 | 3 = 0x33.
            // Each nibble holds at most 15 words, that is 56 resid bytes and 60 option bytes.
            rval  = (byte)(((((resid.getSize() / 4) + 1) << 4) & 0xF0)
                           |
                           ( (options.length() / 4) & 0x0F));
            readState++;
            break;
        case 2:
            rval  = (byte)error;
            readState++;
            break;
        case 3:
            // Byte 3: codeSet in bits 7-6, segOverride 0x20, c1c2Suppressed 0x10, priority in bits
            // 3-1, defaultSession bit 0; codeSet 1, segOverride set, priority 5 and defaultSession
            // set give 0x40|0x20|0x0A|0x01 = 0x6B.
            rval  = (byte)(
                           ((codeSet << 6) & 0xC0)
                           |
                           (segOverride ? 0x20 : 0x00)
                           |
                           (c1c2Suppressed ? 0x10 : 0x00)
                           |
                           ((priority << 1) & 0x0E)
                           |
                           (defaultSession ? 0x01 : 0x00));
            readState++;
            break;
        case 4:
            rval  = resid.read();
            // The resid gives one byte per call and the state moves on only after its last byte;
            // an empty option list skips state 5, which would have nothing to give.
            if ( resid.isReadComplete() ) {
                if ( options.length() == 0 )
                    // no options, skip state 5
                    readState = 6;
                else
                    readState++;
            }
            break;
        case 5:
            rval  = options.read();
            if ( options.isReadComplete() )
                readState++;
            break;
        default:
            // Reading past the end keeps throwing until initRead resets the cursor.
            throw new StreamException(HSSPDriver.getResourceString
                                      ("SESSIONHEADER_FULL"));
        }
        return rval;
    }
    public void write( byte b ) throws StreamException {
        int tmp;
        switch ( writeState ) {
        case 0:
            // The & 0x0F drops the sign bits that >> brings in for bytes of 0x80 and above.
            tmp = (b >> 4) & 0x0F;
            if ( tmp != VERSION )
                throw new StreamException(HSSPDriver.getResourceString
                                          ("SESS_HDR_VERS_INVALID",
                                           new Object[] {String.valueOf(tmp)}));
            state = b & 0x0F;
            writeState++;
            break;
        case 1:
            tmp = (b >> 4) & 0x0F;
            int odl = b & 0x0F;
            // Inverse of byte 1: 0x33 sets resid size 4*(3-1) = 8 and options length 4*3 = 12, and
            // these sizes decide how many bytes states 4 and 5 accept.
            resid.setSize(4 * (tmp - 1));
            options.setLength(4 * odl);
            writeState++;
            break;
        case 2:
            // & 0xFF keeps error in 0..255 rather than a negative int.
            error = b & 0xFF;
            writeState++;
            break;
        case 3:
            codeSet = (b >> 6) & 0x03;
            segOverride = (b & 0x20) != 0;
            c1c2Suppressed = (b & 0x10) != 0;
            priority = (b >> 1) & 0x07;
            defaultSession = (b & 0x01) != 0;
            writeState++;
            break;
        case 4:
            resid.write(b);
            if ( resid.isWriteComplete() ) {
                // The option length was set from byte 1, so zero here means its low nibble was 0.
                if ( options.length() == 0 )
                    // no options, skip state 5
                    writeState = 6;
                else
                    writeState++;
            }
            break;
        case 5:
            options.write(b);
            if ( options.isWriteComplete() )
                writeState++;
            break;
        default:
            throw new StreamException(HSSPDriver.getResourceString
                                      ("SESSIONHEADER_FULL"));
        }
    }
    public void write( byte[] bytes ) throws StreamException {
        // Decodes the same layout without stepping a cursor; the array must hold at least 4 +
        // resid size + options length bytes, and byte 1 is decoded before the copies so those
        // sizes are known.
        int index = 0;
        byte c = bytes[index++];
        int tmp = (c >> 4) & 0x0F;
        if ( tmp != VERSION )
            throw new StreamException(HSSPDriver.getResourceString
                                      ("SESS_HDR_VERS_INVALID",
                                       new Object[] {String.valueOf(tmp)}));
        state = c & 0x0F;
        c = bytes[index++];
        tmp = (c >> 4) & 0x0F;
        int odl = c & 0x0F;
        resid.setSize(4 * (tmp - 1));
        options.setLength(4 * odl);
        c = bytes[index++];
        error = c & 0xFF;
        c = bytes[index++];
        codeSet = (c >> 6) & 0x03;
        segOverride = (c & 0x20) != 0;
        c1c2Suppressed = (c & 0x10) != 0;
        priority = (c >> 1) & 0x07;
        defaultSession = (c & 0x01) != 0;
        byte[] residBytes = new byte[resid.getSize()];
        // Resid bytes start at offset 4, right after the fixed part, and options follow them.
        System.arraycopy(bytes, 4, residBytes, 0, residBytes.length);
        resid.write(residBytes);
        byte[] optionBytes = new byte[options.length()];
        if ( options.length() > 0 ) {
            System.arraycopy(bytes, (4+residBytes.length),
                             optionBytes, 0,
                             optionBytes.length);
            options.write(optionBytes);
        }
        // Marks decoding finished so isWriteComplete agrees with the byte-wise path.
        writeState = 6;
    }
    public void initRead() {
        // Child cursors are reset too, since states 4 and 5 delegate to them; initWrite does the
        // same for writing.
        resid.initRead();
        options.initRead();
        readState = 0;
    }
    public void initWrite() {
        resid.initWrite();
        options.initWrite();
        writeState = 0;
    }
    public boolean isReadComplete() {
        return (readState == 6);
    }
    public boolean isWriteComplete() {
        return (writeState == 6);
    }
}
