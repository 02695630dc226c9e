package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;

/**
 * A type-4 option of timestamps and deltas. The first three times are ints, srvInTime has a 4-byte
 * slot but is accessed as a short, and the deltas after it take 2-byte slots.
 */
public class EndToEndOption extends Option {

    private static final int SEQNUM_OFFSET = 0;

    /**
     * Seqnum is a short, so unique starts at 2. Unique and the two times after it are ints of 4
     * bytes each, at 2, 6 and 10.
     */
    private static final int UNIQUE_OFFSET = SEQNUM_OFFSET + 2;

    private static final int CLN_OUT_TIME_OFFSET = UNIQUE_OFFSET + 4;

    private static final int FEP_QIN_TIME_OFFSET = CLN_OUT_TIME_OFFSET + 4;

    /**
     * srvInTime is given bytes 14-17, but getSrvInTime and setSrvInTime use a short at 14, so no
     * accessor here reads or writes bytes 16-17.
     */
    private static final int SRV_IN_TIME_OFFSET = FEP_QIN_TIME_OFFSET + 4;

    // Durations from above times
    private static final int CLN_IN_DELTA_OFFSET = SRV_IN_TIME_OFFSET + 4;

    /**
     * The deltas start at 18 and step by 2: clnIn 18, fepQOut 20, fepRIn 22, fepROut 24, srvApp
     * 26, srvOut 28.
     */
    private static final int FEP_QOUT_DELTA_OFFSET = CLN_IN_DELTA_OFFSET + 2;

    private static final int FEP_RIN_DELTA_OFFSET = FEP_QOUT_DELTA_OFFSET + 2;

    private static final int FEP_ROUT_DELTA_OFFSET = FEP_RIN_DELTA_OFFSET + 2;

    private static final int SRV_APP_DELTA_OFFSET = FEP_ROUT_DELTA_OFFSET + 2;

    private static final int SRV_OUT_DELTA_OFFSET = SRV_APP_DELTA_OFFSET + 2;

    /**
     * This length is derived from the offsets rather than written as a literal: 28 + 4 = 32. Since
     * srvOutDelta is read as a short, the last byte accessed is 29. Moving or resizing any field
     * above changes this value, and with it the length the wrapping constructor accepts.
     */
    private static final int OPTION_LENGTH = SRV_OUT_DELTA_OFFSET + 4;

    public static final int OPTION_TYPE = 4;
    static final long serialVersionUID=-1418643129080465506L;

    /**
     * Constructor 
     */
    public EndToEndOption() {
        super(OPTION_TYPE, OPTION_LENGTH);
    }

    /**
     * Constructor from an existing Option.
     *
     * @param option The existing Option
     *
     * @exception SABREException If the Option is not valid
     */
    public EndToEndOption(Option option) throws SABREException {
        super(option);
        // Both the type (4) and the length (32) must match; otherwise SABREException is thrown
        // carrying the offending value.
        if (getType() != OPTION_TYPE) {
            throw new SABREException(HSSPDriver
                    .getResourceString("INVALID_TYPE_ENDTOENDOPTION", new Object[] { Integer
                            .toString(getType()) }));
        }
        if (getLength() != OPTION_LENGTH) {
            throw new SABREException(HSSPDriver.getResourceString(
                    "INVALID_LENGTH_ENDTOENDOPTION", new Object[] { Integer
                            .toString(getLength()) }));
        }
    }

    /**
     * Access the Client In Delta
     */
    public short getClnInDelta() {
        return getShort(CLN_IN_DELTA_OFFSET);
    }

    /**
     * Access the Client Out Time
     */
    public int getClnOutTime() {
        return getInt(CLN_OUT_TIME_OFFSET);
    }

    /**
     * Access the FEP Q In Time
     */
    public int getFepQInTime() {
        return getInt(FEP_QIN_TIME_OFFSET);
    }

    /**
     * Access the FEP Q Out Delta
     */
    public short getFepQOutDelta() {
        return getShort(FEP_QOUT_DELTA_OFFSET);
    }

    /**
     * Access the FEP R In Delta
     */
    public short getFepRInDelta() {
        return getShort(FEP_RIN_DELTA_OFFSET);
    }

    /**
     * Access the FEP R Out Delta
     */
    public short getFepROutDelta() {
        return getShort(FEP_ROUT_DELTA_OFFSET);
    }

    /**
     * Access the sequence number
     */
    public short getSeqnum() {
        return getShort(SEQNUM_OFFSET);
    }

    /**
     * Access the Service Application Delta
     */
    public short getSrvAppDelta() {
        return getShort(SRV_APP_DELTA_OFFSET);
    }

    /**
     * Access the Service In Time
     */
    public short getSrvInTime() {
        return getShort(SRV_IN_TIME_OFFSET);
    }

    /**
     * Access the Service Out Delta
     */
    public short getSrvOutDelta() {
        return getShort(SRV_OUT_DELTA_OFFSET);
    }

    /**
     * Access the unique number field from the endtoend options.
     */
    public int getUnique() {
        return getInt(UNIQUE_OFFSET);
    }

    /**
     * Set the Client In Delta
     */
    public void setClnInDelta(short s) {
        setShort(CLN_IN_DELTA_OFFSET, s);
    }

    /**
     * Set the Client Out Time
     */
    public void setClnOutTime(int n) {
        setInt(CLN_OUT_TIME_OFFSET, n);
    }

    /**
     * Set the FEP Q In Time 
     *
     */
    public void setFepQInTime(int n) {
        setInt(FEP_QIN_TIME_OFFSET, n);
    }

    /**
     * Set the FEP Q Out Delta
     */
    public void setFepQOutDelta(short s) {
        setShort(FEP_QOUT_DELTA_OFFSET, s);
    }

    /**
     * Set the FEP R In Delta
     */
    public void setFepRInDelta(short s) {
        setShort(FEP_RIN_DELTA_OFFSET, s);
    }

    /**
     * Set the FEP R Out Delta
     */
    public void setFepROutDelta(short s) {
        setShort(FEP_ROUT_DELTA_OFFSET, s);
    }

    /**
     * Set the sequence number
     */
    public void setSeqnum(short s) {
        setShort(SEQNUM_OFFSET, s);
    }

    /**
     * Set the Service Application Delta
     */
    public void setSrvAppDelta(short s) {
        setShort(SRV_APP_DELTA_OFFSET, s);
    }

    /**
     * Set the Service In Time
     */
    public void setSrvInTime(short s) {
        setShort(SRV_IN_TIME_OFFSET, s);
    }

    /**
     * Set the Service Out Delta
     */
    public void setSrvOutDelta(short s) {
        setShort(SRV_OUT_DELTA_OFFSET, s);
    }

    /**
     * Set the unique number field from the EndToEndOption bytes.
     *
     * @param n The new unique number
     */
    public void setUnique(int n) {
        setInt(UNIQUE_OFFSET, n);
    }

    /** Returns a description of the EndToEndOption. */
    public String toString() {
        StringBuffer rval = new StringBuffer();
        rval.append("EndToEndOption[type=");
        rval.append(getType());
        rval.append(",length=");
        rval.append(getLength());
        rval.append(",seqnum=");
        rval.append(getSeqnum());
        rval.append(",unique=");
        rval.append(getUnique());
        rval.append(",clnOutTime=");
        rval.append(getClnOutTime());
        rval.append(",fepQInTime=");
        rval.append(getFepQInTime());
        rval.append(",srvInTime=");
        rval.append(getSrvInTime());
        rval.append(",clnInDelta=");
        rval.append(getClnInDelta());
        rval.append(",fepQOutDelta=");
        rval.append(getFepQOutDelta());
        rval.append(",fepRInDelta=");
        rval.append(getFepRInDelta());
        rval.append(",fepROutDelta=");
        rval.append(getFepROutDelta());
        rval.append(",srvAppDelta=");
        rval.append(getSrvAppDelta());
        rval.append(",srvOutDelta=");
        rval.append(getSrvOutDelta());
        rval.append(']');
        return rval.toString();
    }
}
