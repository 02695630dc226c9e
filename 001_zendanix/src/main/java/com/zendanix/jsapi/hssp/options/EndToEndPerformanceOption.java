package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;

/**
 * A type-8 option of client and FEP deltas. Unlike in EndToEndOption, fepROutDelta and srvOutDelta
 * are ints here.
 */
public class EndToEndPerformanceOption extends Option {

	private static final int CLN_QOUT_DELTA_OFFSET = 0;
	/**
	 * Six 2-byte steps lay out clnQOut at 0, clnRIn at 2, clnROut at 4, fepQOut at 6, fepRIn at 8
	 * and fepROut at 10.
	 */
	private static final int CLN_RIN_DELTA_OFFSET = CLN_QOUT_DELTA_OFFSET + 2;
	private static final int CLN_ROUT_DELTA_OFFSET = CLN_RIN_DELTA_OFFSET + 2;
	
	private static final int FEP_QOUT_DELTA_OFFSET = CLN_ROUT_DELTA_OFFSET + 2;
	private static final int FEP_RIN_DELTA_OFFSET = FEP_QOUT_DELTA_OFFSET + 2;
	private static final int FEP_ROUT_DELTA_OFFSET = FEP_RIN_DELTA_OFFSET + 2;
	
	/**
	 * The step here is 4 because fepROutDelta is an int. srvOut sits at 14 and clnOutTime at 18,
	 * ending at byte 22.
	 */
	private static final int SRV_OUT_DELTA_OFFSET = FEP_ROUT_DELTA_OFFSET + 4;	
	private static final int CLN_OUT_TIME_OFFSET = SRV_OUT_DELTA_OFFSET + 4;
		
	/**
	 * This is a literal, not derived from the offsets: the fields end at 22 and this value is 24,
	 * so a change to the layout needs this updated by hand.
	 */
	private static final int OPTION_LENGTH = 24;

	public static final int OPTION_TYPE = 8;
	static final long serialVersionUID = 667784407190039207L;	
	
    /** 
     * Constructor 
     */
	public EndToEndPerformanceOption() {
        super(OPTION_TYPE, OPTION_LENGTH);
    }
	
	/**
     * Constructor from an existing Option.
     *
     * @param option The existing Option
     *
     * @exception SABREException If the Option is not valid
     */
    public EndToEndPerformanceOption(Option option) throws SABREException {
        super(option);
        // These checks share the INVALID_TYPE_ENDTOENDOPTION and INVALID_LENGTH_ENDTOENDOPTION
        // message keys with EndToEndOption, so the errors from the two classes read alike.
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
     * Access the Client Q Out Delta
     */
    public short getClnQOutDelta() {
        return getShort(CLN_QOUT_DELTA_OFFSET);
    }
    
    /**
     * Access the Client R In Delta
     */
    public short getClnRInDelta() {
        return getShort(CLN_RIN_DELTA_OFFSET);
    }
    /**
     * Access the Client R Out Delta
     */
    public short getClnROutDelta() {
        return getShort(CLN_ROUT_DELTA_OFFSET);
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
    public int getFepROutDelta() {
        // Read as a 4-byte int, matching the 4-byte gap before SRV_OUT_DELTA_OFFSET.
        return getInt(FEP_ROUT_DELTA_OFFSET);
    }
    
    /**
     * Access the Service Out Delta
     */
    public int getSrvOutDelta() {
        return getInt(SRV_OUT_DELTA_OFFSET);
    }
    
    /**
     * Access the Client Out Time
     */
    public int getClnOutTime() {
        return getInt(CLN_OUT_TIME_OFFSET);
    }
    
    /**
     * Set the Client Q Out Delta
     */
    public void setClnQOutDelta( short clnQOutDelta ) {
        setShort(CLN_QOUT_DELTA_OFFSET, clnQOutDelta);
    }
    
    /**
     * Set the Client R In Delta
     */
    public void setClnRInDelta( short clnRInDelta ) {
        setShort(CLN_RIN_DELTA_OFFSET, clnRInDelta);
    }
    
    /**
     * Set the Client R Out Delta
     */
    public void setClnROutDelta( short clnROutDelta ) {
        setShort(CLN_ROUT_DELTA_OFFSET, clnROutDelta);
    }
    
    /**
     * Set the FEP Q out delta
     */
    public void setFepQOutDelta( short fepQOutDelta ) {
        setShort(FEP_QOUT_DELTA_OFFSET, fepQOutDelta);
    }  
    
    /**
     * Set the FEP R in delta
     */
    public void setFepRInDelta( short fepRInDelta ) {
        setShort(FEP_RIN_DELTA_OFFSET, fepRInDelta);
    }
    /**
     * Set the FEP R Out Delta
     */
    public void setFepROutDelta( int fepROutDelta ) {
        setInt(FEP_ROUT_DELTA_OFFSET, fepROutDelta);
    }
    
    /**
     * Set the Service Out Delta
     */
    public void setSrvOutDelta( int srvOutDelta ) {
        setInt(SRV_OUT_DELTA_OFFSET, srvOutDelta);
    }
    
    /**
     * Set the Client Out Time 
     *
     */
    public void setClnOutTime( int clnOutTime ) {
        setInt(CLN_OUT_TIME_OFFSET, clnOutTime);
    }
    
	/** Returns a description of the EndToEndPerformanceOption. */
    public String toString() {
        StringBuffer rval = new StringBuffer();
        rval.append("EndToEndPerformanceOption[type=");
        rval.append(getType());
        rval.append(",length=");
        rval.append(getLength());
        rval.append(",clnQOutDelta=");
        rval.append(getClnQOutDelta());
        rval.append(",clnRInDelta=");
        rval.append(getClnRInDelta());
        rval.append(",clnROutDelta=");
        rval.append(getClnROutDelta());
        rval.append(",fepQOutDelta=");
        rval.append(getFepQOutDelta());
        rval.append(",fepRInDelta=");
        rval.append(getFepRInDelta());
        rval.append(",fepROutDelta=");
        rval.append(getFepROutDelta());
        rval.append(",srvOutDelta=");
        rval.append(getSrvOutDelta());
        rval.append(",clnOutTime=");
        rval.append(getClnOutTime());
        rval.append(']');
        return rval.toString();
    }
}
