/*
 * Holds one session's host connection settings and moves them between three forms: a Properties
 * map read once in the constructor, a SessionHeader filled before a request and read back after
 * one, and a Properties map written out for the session. Settings read from the map and the
 * load-balancing and BB values live in fields of this class, while line IaTa, lock ID and state
 * live in the shared ConnectionToken, so updateSessionHeader and updateConnectionInfo both change
 * that token. updateSessionHeader adds each option only when the header lacks it, and it may
 * create a lock ID for some pool types. updateConnectionInfo then copies the header's values back
 * into this object.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.options.BBOption;
import com.zendanix.jsapi.hssp.options.DebugOption;
import com.zendanix.jsapi.hssp.options.EndToEndPerformanceOption;
import com.zendanix.jsapi.hssp.options.LoadBalancingOption;
import com.zendanix.jsapi.hssp.options.Option;
import com.zendanix.jsapi.hssp.options.OptionList;
import com.zendanix.jsapi.hssp.options.PoolTypeOption;
import com.zendanix.jsapi.hssp.options.ProfileOption;

import java.util.Properties;

// Class that encapsulates all of the connection information.
// It consolidates it and provides ability to allow setting and getting.
class ConnectionInfo
{
	/**
	 * Sent as the header's session ID in updateSessionHeader and shown in hex by toString.
	 */
	private int     m_sessionID = 0;
	private String  m_hostDNSNameKey = null;

	private boolean m_isDefaultHost = false;
	private String  m_protocol = null;
	private String  m_subProtocol = null;
	private String  m_subSubProtocol = null;

	/**
	 * Supplies the host DNS name and port for getHostURL, getPort and buildHostProperties.
	 */
	private ConnectionKey   m_connectionKey = null;
	/**
	 * Holds the line IaTa, lock ID and state; this class has no copy of them, so every read and
	 * write of those values goes through the token.
	 */
	private ConnectionToken m_connectionToken = null;

	private String  m_profile = null;
	private String  m_profileKey = null;
	private String  m_cityCode = null;
	private String  m_partition = null;
	private String  m_lbHost = null;
	private int     m_lbCSD = 0;
	private int     m_lbLast = 0;
	/**
	 * Kept as a byte, so larger numbers wrap when stored, as getLBEventNum(Object) shows.
	 */
	private byte    m_lbEventNum = 0;

	private boolean m_segoverride = false;
	private boolean m_endtoendopt = false;
	private boolean m_debugopt = false;

	/**
	 * Starts false, and the shown code can only set it to true.
	 */
	private boolean m_bKeepAliveEnabled = false;

    private short m_bbIndex = 0;
    /**
     * A value of -1 means no BB mode was given; updateSessionHeader adds a BBOption only when the
     * mode is not -1.
     */
    private short m_bbMode = -1;
    private short m_bbCorrelateID = 0;
    private int m_bbAnchor = 0;

	/**
	 * Requires hostProps to be non-null, since every setting is read from it with no null check.
	 * Values fetched with get rather than getProperty may be a Boolean, Integer or String, and the
	 * helper methods below convert each one to its field's type.
	 */
	ConnectionInfo(int               sessionID,
                       boolean           isDefaultHost,
                       ConnectionKey     connKey,
                       ConnectionToken   connToken,
                       Properties        hostProps)
	{
        m_sessionID = sessionID;
        m_isDefaultHost = isDefaultHost;
        m_connectionKey = connKey;
        m_connectionToken = connToken;

        // Set/Get Host Properties
        m_protocol = hostProps.getProperty("protocol");
        m_subProtocol = hostProps.getProperty("subprotocol");
        m_subSubProtocol = hostProps.getProperty("subsubprotocol");

        m_profile = hostProps.getProperty("profile");
        m_profileKey = hostProps.getProperty("profilekey");
        m_cityCode = hostProps.getProperty("citycode");
        m_partition = hostProps.getProperty("partition");

        // A missing key gives null, which the helpers turn into false, 0 or -1; a numeric String
        // that does not parse throws NumberFormatException from the Integer constructor.
        m_segoverride = getSegmentOverride(hostProps.get("segoverride"));
        m_endtoendopt = getEnd2EndOption(hostProps.get("endtoendopt"));

       	// Get Host String from 'lbhexstring' or 'lbhost' & 'lbeventnum'
       	String lbHexByteStr = hostProps.getProperty("lbhexstring");
       	// lbhexstring takes priority: when present, both host and event number come from it, and
       	// the lbhost and lbeventnum keys are ignored.
       	if (null != lbHexByteStr)
       	{
            m_lbHost = LoadBalancingOption.getHost(lbHexByteStr);
            m_lbEventNum = LoadBalancingOption.getEventNum(lbHexByteStr);
       	} 
        else
        {
    		m_lbHost = hostProps.getProperty("lbhost");
            if (m_lbHost == null || m_lbHost.equals("")) // an empty host counts as unset
            {
                m_lbHost = null;
            }
            m_lbEventNum = getLBEventNum(hostProps.get("lbeventnum"));
       	}
        // lbcsd and lblast are read whichever branch above supplied the host.
        m_lbCSD = getLBCSD(hostProps.get("lbcsd"));
        m_lbLast = getLBLast(hostProps.get("lblast"));

        m_debugopt = getDebugOption(hostProps.get("debug"));

        // BB host properties
        m_bbMode = getBBMode(hostProps.get("bbmode"));
        m_bbIndex = getBBIndex(hostProps.get("bbindex"));
        m_bbAnchor = getBBAnchor(hostProps.get("bbanchor"));
        m_bbCorrelateID = getBBCorrelateID(hostProps.get("bbcorrelateid"));
	}
	
    boolean isDefaultHost()
    {
    	return m_isDefaultHost;
    }
	
    ConnectionKey getConnectionKey()
    {
        return m_connectionKey;
    }
    
	String getHostURL()
	{
		StringBuffer url = new StringBuffer();
	    url.append(m_protocol);
	    url.append(':');
	    url.append(m_subProtocol);
	    url.append(':');
	    if (m_subSubProtocol != null)
	    {
		    url.append(m_subSubProtocol);
		    url.append(':');
	    }
	    url.append("//");
	    url.append(getHostDNSName());
	    
		return url.toString();
	}

	String getProtocol()
	{
		return m_protocol;
	}

	String getSubProtocol()
	{
		return m_subProtocol;
	}

	String getSubSubProtocol()
	{
		return m_subSubProtocol;
	}

	String getHostDNSName()
	{
		return m_connectionKey.getHostDNSName();
	}
	
	int getPort()
	{
		return m_connectionKey.getPort();
	}
	String getPortAsString()
	{
		return Integer.toString(getPort());
	}
	
	LineIaTa getLineIaTa()
	{
	    return m_connectionToken.getLineIaTa();
	}
	void setLineIaTa(LineIaTa lineIaTa)
	{
        m_connectionToken.setLineIaTa(lineIaTa);
	}
	/**
	 * Returns null when the token has no line IaTa, which makes buildHostProperties skip the
	 * lniata key.
	 */
	String getLineIaTaAsString()
	{
        String lniataStr = null;
        if (getLineIaTa() != null) 
        {
        	lniataStr = getLineIaTa().toString();
        }
        return lniataStr;
	}
	
	int getLockID()
	{
		return m_connectionToken.getLockID();
	}
	/**
	 * Returns null for lock ID 0, so no lockid key is written. Otherwise the ID becomes lowercase
	 * hex before SessionManager.sanitizeLockId; 255 becomes "ff".
	 */
	String getLockIDAsString()
	{
        String lockIDStr = null;
        if (getLockID() != 0) 
        {
        	lockIDStr = SessionManager.sanitizeLockId(Integer.toHexString(getLockID()));
        }
        return lockIDStr;
	}

	int getState()
	{
		return m_connectionToken.getState();
	}
	
	/**
	 * Both paths give the decimal text of the state, so the result is never null or empty, and
	 * buildHostProperties always writes the state key when it writes state at all.
	 */
	String getStateAsString()
	{
		String stateStr = "0";
        if (getState() != 0)
        {
		    stateStr = Integer.toString(getState());
        }
		return stateStr;
		
	}
	
	boolean getSegmentOverride()
	{
	    return m_segoverride;
	}

	boolean getSegmentationOverride()
	{
	    return m_segoverride;
	}

	void setSegmentationOverride(boolean segoverride)
	{
	    m_segoverride = segoverride;
	}

	String getSegmentOverrideFlagAsString()
	{
	   return new Boolean(getSegmentOverride()).toString();
	}

	/**
	 * Only a Boolean or a String counts. The Boolean(String) constructor gives true only for
	 * "true", ignoring case, so "yes" or "1" becomes false, and any other type also becomes false.
	 */
	boolean getDebugOption(Object oDebugOpt)
	{
		Boolean isDebug = Boolean.FALSE;
		if (null != oDebugOpt)
		{
			if (oDebugOpt instanceof Boolean)
			{
				isDebug = (Boolean) oDebugOpt;
			}
			else if (oDebugOpt instanceof String)
			{
				isDebug = new Boolean((String) oDebugOpt);
			}
		}
		return isDebug.booleanValue();
	}
	
	boolean getDebugOption()
	{
	    return m_debugopt;
	}

	String getDebugOptionFlagAsString()
	{
	   return new Boolean(getDebugOption()).toString();
	}
	
	boolean getEnd2EndOption()
	{
		return m_endtoendopt;
	}

	String getEnd2EndOptionFlagAsString()
	{
	   return new Boolean(getEnd2EndOption()).toString();
	}
	
	String getProfileName()
	{
		return m_profile;
	}

	String getProfileKey()
	{
		return m_profileKey;
	}
	
	String getCityCode()
	{
		return m_cityCode;
	}
	
	String getPartition()
	{
		return m_partition;
	}
	
	String getLBHost()
	{
		return m_lbHost;
	}
	
	/**
	 * Accepts an Integer or a numeric String and gives 0 for null or any other type; a non-numeric
	 * String throws NumberFormatException.
	 */
	int getLBCSD(Object oLBCSCD)
	{
		Integer lbCSD = new Integer(0);
		if (null != oLBCSCD)
		{
			if (oLBCSCD instanceof Integer)
			{
				lbCSD = (Integer) oLBCSCD;
			}
			else if (oLBCSCD instanceof String)
			{
				lbCSD = new Integer((String) oLBCSCD);
			}
		}
		return lbCSD.intValue();
	}
	
	int getLBCSD()
	{
		return m_lbCSD;
	}
	
	String getLBCSDAsString()
	{
	    return Integer.toString(getLBCSD());
	}

	/**
	 * Parses like getLBCSD(Object) and then narrows to a byte, keeping the low 8 bits: 300 becomes
	 * 44, and 200 becomes -56, which getLBEventNumAsString writes as "-56".
	 */
	byte getLBEventNum(Object oLBEventNum)
	{
		Integer lbEventNum = new Integer(0);
		if (null != oLBEventNum)
		{
			if (oLBEventNum instanceof Integer)
			{
				lbEventNum = (Integer) oLBEventNum;
			}
			else if (oLBEventNum instanceof String)
			{
				lbEventNum = new Integer((String) oLBEventNum);
			}
		}
		return (byte)lbEventNum.intValue();
	}

	byte getLBEventNum()
	{
		return m_lbEventNum;
	}

	String getLBEventNumAsString()
	{
	    return Integer.toString(getLBEventNum());
	}

	/**
	 * Same conversion rules as getLBCSD(Object): Integer or numeric String, otherwise 0.
	 */
	int getLBLast(Object oLBLast)
	{
		Integer lbLast = new Integer(0);
		if (null != oLBLast)
		{
			if (oLBLast instanceof Integer)
			{
				lbLast = (Integer) oLBLast;
			}
			else if (oLBLast instanceof String)
			{
				lbLast = new Integer((String) oLBLast);
			}
		}
		return lbLast.intValue();
	}
	
	int getLBLast()
	{
		return m_lbLast;
	}
	
	String getLBLastAsString()
	{
	    return Integer.toString(getLBLast());
	}

	boolean isClosed()
	{
		return m_connectionToken.isClosed();
	}

	void setKeepAliveEnabled()
	{
		m_bKeepAliveEnabled = true;
	}

	boolean isKeepAliveEnabled()
	{
		return m_bKeepAliveEnabled;
	}

    /**
     * Unlike the other BB parsers, this one also accepts a Short. Its default is -1, not 0, so a
     * missing key leaves the BB option off. An Integer is narrowed to its low 16 bits, so 70000
     * becomes 4464.
     */
    short getBBMode(Object oBBMode)
    {
        short bbMode = -1;
        if (null != oBBMode)
        {
            if (oBBMode instanceof Short)
            {
                bbMode = ((Short) oBBMode).shortValue();
            }
            else if (oBBMode instanceof Integer)
            {
                bbMode = ((Integer) oBBMode).shortValue();
            }
            else if (oBBMode instanceof String)
            {
                bbMode = new Integer((String) oBBMode).shortValue();
            }
        }
        return bbMode;
    }
    
    short getBBMode()
    {
        return m_bbMode;
    }
    
    String getBBModeAsString()
    {
        return Integer.toString(getBBMode());
    }

    /**
     * Accepts an Integer or numeric String only, with its value narrowed to a short; a Short
     * object falls through to the default 0.
     */
    short getBBIndex(Object oBBIndex)
    {
        short bbIndex = 0;
        if (null != oBBIndex)
        {
            if (oBBIndex instanceof Integer)
            {
                bbIndex = ((Integer) oBBIndex).shortValue();
            }
            else if (oBBIndex instanceof String)
            {
                bbIndex = new Integer((String) oBBIndex).shortValue();
            }
        }
        return bbIndex;
    }

    short getBBIndex()
    {
        return m_bbIndex;
    }

    String getBBIndexAsString()
    {
        return Integer.toString(getBBIndex());
    }

    /**
     * Same rules as getBBIndex(Object): Integer or numeric String narrowed to a short, otherwise
     * 0.
     */
    short getBBCorrelateID(Object oBBCorrelateID)
    {
        short bbCorrelateID = 0;
        if (null != oBBCorrelateID)
        {
            if (oBBCorrelateID instanceof Integer)
            {
                bbCorrelateID = ((Integer) oBBCorrelateID).shortValue();
            }
            else if (oBBCorrelateID instanceof String)
            {
                bbCorrelateID = new Integer((String) oBBCorrelateID).shortValue();
            }
        }
        return bbCorrelateID;
    }

    short getBBCorrelateID()
    {
        return m_bbCorrelateID;
    }
 
    String getBBCorrelateIDAsString()
    {
        return Integer.toString(getBBCorrelateID());
    }

    /**
     * Accepts an Integer or numeric String, with no narrowing since the field is an int, and gives
     * 0 otherwise.
     */
    int getBBAnchor(Object oBBAnchor)
    {
        Integer bbAnchor = new Integer(0);
        if (null != oBBAnchor)
        {
            if (oBBAnchor instanceof Integer)
            {
                bbAnchor = (Integer) oBBAnchor;
            }
            else if (oBBAnchor instanceof String)
            {
                bbAnchor = new Integer((String) oBBAnchor);
            }
        }
        return bbAnchor.intValue();
    }

    int getBBAnchor()
    {
        return m_bbAnchor;
    }
    
    String getBBAnchorAsString()
    {
        return Integer.toString(getBBAnchor());
    }

	/**
	 * Fills the outgoing header from this connection. Options already in the header's list are
	 * left as they are, so calling this again does not add duplicates. The resource ID,
	 * default-session flag, state, segmentation flag and option list are then written back to the
	 * header.
	 */
	void updateSessionHeader(SessionHeader header)
	throws SABREException
	{
		// Get the pool type first
		int poolType = HSSPDriver.getPoolTypeFromSubSubProtocol(getSubSubProtocol());

		OptionList  optList = header.getOptions();
		Option      option = null;
		ResourceID  resourceID = header.getResourceID();

		// Get the lineIaTa and lockID first from the connectionToken (which is already set)
		LineIaTa lineIaTa = getLineIaTa();
		int      lockID   = getLockID();
		int      state    = getState();
		boolean  isDefaultHost = isDefaultHost();
		
		header.setSessionID(getSessionID());

		// Each pool type has its own rule. UII_HOST adds a pool-type option built from the
		// profile, profile key, city code and partition. UII_AGENCY adds a profile option.
		// UII_CLIENT, UII_AGENCY and LMT_CLIENT create a lock ID when none is set.
		switch(poolType)
		{
			case HSSPDriver.UII_HOST:
                option = optList.getOption(PoolTypeOption.OPTION_TYPE);
                if (option == null)
                {
                    option = new PoolTypeOption(getProfileName(), getProfileKey(), getCityCode(), getPartition());
                    optList.addOption(option);
                }
				break;
			case HSSPDriver.UII_CLIENT:
                if (lockID == 0)
                {
                    lockID = SessionManager.generateLockID();
                    // The new lock ID is stored in the token so later calls reuse it instead of
                    // making a fresh one, and the local copy is what goes into the resource ID
                    // below.
                    m_connectionToken.setLockID(lockID);
                }
				break;
			case HSSPDriver.UII_AGENCY:
                if (lockID == 0)
                {
                    lockID = SessionManager.generateLockID();
                    m_connectionToken.setLockID(lockID);
                }
                option = optList.getOption(ProfileOption.OPTION_TYPE);
                if (option == null)
                {
                    option = new ProfileOption(getProfileName(), getProfileKey());
                    optList.addOption(option);
                }
				break;
			case HSSPDriver.LMT_CLIENT:
                if (lockID == 0)
                {
                    lockID = SessionManager.generateLockID();
                    m_connectionToken.setLockID(lockID);
                }
				break;
			default:
				break;
		}

	    option = optList.getOption(LoadBalancingOption.OPTION_TYPE); // Load Balancing Option if needed
	    // Added only when a load-balancing host is known; a null or empty lbhost was turned into
	    // null in the constructor, so it adds nothing here.
	    if (option == null && getLBHost() != null)
	    {
	    	option = new LoadBalancingOption(getLBHost(), getLBCSD(), getLBLast(), getLBEventNum());
	    	optList.addOption(option);
	    }

        option = optList.getOption(EndToEndPerformanceOption.OPTION_TYPE);
	    if (option == null && getEnd2EndOption())
	    {
	    	option = new EndToEndPerformanceOption();
	    	((EndToEndPerformanceOption)option).setClnOutTime ((int)(System.currentTimeMillis() & 0xFFFFFFFFL));
	    	optList.addOption(option);
	    }

	    option = optList.getOption(DebugOption.OPTION_TYPE);
	    if (option == null && getDebugOption())
	    {
	    	option = new DebugOption((short) 1);
	    	optList.addOption(option);
	    }
	    
	    option = optList.getOption(BBOption.OPTION_TYPE);
	    // The BB option is added only when a BB mode other than -1 was configured or learned from
	    // an earlier reply header.
	    if (option == null && getBBMode() != -1) 
	    {
	        option = new BBOption(getBBIndex(), getBBMode(), getBBCorrelateID(), getBBAnchor());
	        optList.addOption(option);
	    }
	    
	    // This step depends on the switch above: the lock ID in the resource ID is the possibly
	    // newly created one.
	    resourceID.setLineIaTa(lineIaTa);
	    resourceID.setLockID(lockID);
	    
	    header.setResourceID(resourceID);
	    header.setDefaultSession(isDefaultHost);
	    header.setState(state);
	    header.setSegmentationOverride(getSegmentOverride());
	    header.setOptions(optList);
	}
	
	/**
	 * Copies a returned header back into this connection, the reverse of updateSessionHeader. The
	 * token always gets a line IaTa, lock ID and state from this call. Load-balancing and BB
	 * fields change only when the header carries those options; otherwise they keep their old
	 * values.
	 */
	void updateConnectionInfo(SessionHeader header)
	{
		// Get the pool type first
		int poolType = HSSPDriver.getPoolTypeFromSubSubProtocol(getSubSubProtocol());

		OptionList  optList = header.getOptions();
		ResourceID  resourceID = header.getResourceID();

		// Get the lineIaTa and lockID first from the header's resource ID
		LineIaTa lineIaTa = resourceID.getLineIaTa();
		int      lockID   = resourceID.getLockID();
		int      state    = header.getState();

		// For pool types 0 and 2: state 0 clears the line IaTa and lock ID. For state 1, if the
		// header lacks either value, all three values, including the state, are taken back from
		// the token. Any other state, or any other pool type, stores the header's values
		// unchanged.
		switch(state)
		{
		    case 0:
			    if (poolType == 0 || poolType == 2) 
			    {
			    	// Clear out the lineIaTa and lockID
			    	lineIaTa = null;
			    	lockID   = 0;
			    }
		    	break;

		    case 1:
			    if (poolType == 0 || poolType == 2) 
			    {
				    if (lineIaTa == null || lockID == 0)
				    {
				    	// Header carries none yet; keep the values from the connectionToken
				    	lineIaTa = m_connectionToken.getLineIaTa();
				        lockID   = m_connectionToken.getLockID();
				        // The state is replaced too, so the token's earlier state wins over the
				        // header's 1 in this case.
				        state    = m_connectionToken.getState();
				    }
			    }
		    	break;

		    default:
	    		break;
		}
			        
		m_connectionToken.setLineIaTa(lineIaTa);
		m_connectionToken.setLockID(lockID);
		m_connectionToken.setState(state);

	    Option option = optList.getOption(LoadBalancingOption.OPTION_TYPE); // Load Balancing Option if needed
	    if (option != null)
	    {
	    	m_lbHost = ((LoadBalancingOption)option).getHost();
            // As in the constructor, an empty host is stored as null, so the next
            // updateSessionHeader adds no load-balancing option.
            if (m_lbHost == null || m_lbHost.equals("")) // an empty host counts as unset
            {
                m_lbHost = null;
            }
	    	m_lbCSD = ((LoadBalancingOption)option).getCSD();
	    	m_lbLast = ((LoadBalancingOption)option).getLast();
	    	m_lbEventNum = ((LoadBalancingOption)option).getEventNum();
	    }

        // get BB specific option
        option = optList.getOption(BBOption.OPTION_TYPE); 
        if (option != null)
        {
            m_bbIndex = ((BBOption)option).getBBIndex();
            m_bbMode = ((BBOption)option).getBBMode();
            m_bbCorrelateID = ((BBOption)option).getBBCorrelateID();
            m_bbAnchor = ((BBOption)option).getBBAnchor();
        }
	}
	
	/**
	 * Writes the settings into sessionProps, each key prefixed with ccid, and skips any null or
	 * empty value. With isBasePropsOnly true, it leaves out state, load-balancing and BB keys. It
	 * also leaves out lniata and lockid unless the pool type is 1 or 3.
	 */
	void	buildHostProperties(String ccid, Properties sessionProps, boolean isBasePropsOnly)
	{
		int poolType = HSSPDriver.getPoolTypeFromSubSubProtocol(getSubSubProtocol());

		String protocol = getProtocol();
		if (protocol != null && !protocol.equals(""))
		    sessionProps.put(ccid+"protocol", protocol);

		String subProtocol = getSubProtocol();
		if (subProtocol != null && !subProtocol.equals(""))
		    sessionProps.put(ccid+"subprotocol",subProtocol);

		String subSubProtocol = getSubSubProtocol();
		if (subSubProtocol != null && !subSubProtocol.equals(""))
		    sessionProps.put(ccid+"subsubprotocol",subSubProtocol);

		String hostName = getHostDNSName();
		if (hostName != null && !hostName.equals(""))
		    sessionProps.put(ccid+"hostname", hostName);

		String port = getPortAsString();
		if (port != null && !port.equals(""))
		    sessionProps.put(ccid+"port", port);

		// Pool types 1 and 3 keep their line IaTa and lock ID even in the base set; state is
		// written only for the full set.
		if (!isBasePropsOnly || poolType == 1 || poolType == 3)
		{
		    String lnIaTa = getLineIaTaAsString();
		    if (lnIaTa != null && !lnIaTa.equals(""))
		        sessionProps.put(ccid+"lniata",lnIaTa);

		    String lockID = getLockIDAsString();
		    if (lockID != null && !lockID.equals(""))
		        sessionProps.put(ccid+"lockid",lockID);

		    if (!isBasePropsOnly)
		    {
		    	String state = getStateAsString();
		    	if (state != null && !state.equals(""))
		    		sessionProps.put(ccid+"state",state);
		    }
		}

		String profileName = getProfileName();
		if (profileName != null && !profileName.equals(""))
		    sessionProps.put(ccid+"profile",profileName);

		String profileKey = getProfileKey();
		if (profileKey != null && !profileKey.equals(""))
		    sessionProps.put(ccid+"profilekey",profileKey);

		String cityCode = getCityCode();
		if (cityCode != null && !cityCode.equals(""))
		    sessionProps.put(ccid+"citycode", cityCode);

		String partition = getPartition();
		if (partition != null && !partition.equals(""))
		    sessionProps.put(ccid+"partition", partition);

		// The Boolean flags always turn into "true" or "false", so segoverride, endtoendopt and
		// debug are always written.
		String segOvrd = getSegmentOverrideFlagAsString();
		if (segOvrd != null && !segOvrd.equals(""))
		    sessionProps.put(ccid+"segoverride", segOvrd);

		String e2eOpt = getEnd2EndOptionFlagAsString();
		if (e2eOpt != null && !e2eOpt.equals(""))
		    sessionProps.put(ccid+"endtoendopt", e2eOpt);

		// These keys match the ones the constructor reads. With no lbhexstring key, a map built
		// here can be passed back to rebuild the load-balancing and BB settings.
		if (!isBasePropsOnly)
		{
		    String lbHost = getLBHost();
		    if (lbHost != null && !lbHost.equals(""))
		        sessionProps.put(ccid+"lbhost", lbHost);

		    // Numbers always produce non-empty text, so the lbcsd, lblast, lbeventnum and all four
		    // BB keys are always written in the full set; only lbhost can be skipped. bbmode is
		    // written as "-1" when unset, which the constructor reads back as unset.
		    String lbCSD = getLBCSDAsString();
		    if (lbCSD != null && !lbCSD.equals(""))
		        sessionProps.put(ccid+"lbcsd", lbCSD);

		    String lbLast = getLBLastAsString();
		    if (lbLast != null && !lbLast.equals(""))
		        sessionProps.put(ccid+"lblast", lbLast);

		    String lbEventNum = getLBEventNumAsString();
		    if (lbEventNum != null && !lbEventNum.equals(""))
		        sessionProps.put(ccid+"lbeventnum", lbEventNum);

		    String bbIndex = getBBIndexAsString();
		    if (null != bbIndex && ! "".equalsIgnoreCase(bbIndex))
		    {
		    	sessionProps.put(ccid+"bbindex", bbIndex);
		    }
		    String bbMode = getBBModeAsString();
		    if (null != bbMode && ! "".equalsIgnoreCase(bbMode))
		    {
		        sessionProps.put(ccid+"bbmode", bbMode);
		    }
		    String bbCorrelateID = getBBCorrelateIDAsString();
		    if (null != bbCorrelateID && ! "".equalsIgnoreCase(bbCorrelateID))
		    {
		        sessionProps.put(ccid+"bbcorrelateid", bbCorrelateID);
		    }
		    String bbAnchor = getBBAnchorAsString();
		    if (null != bbAnchor && ! "".equalsIgnoreCase(bbAnchor))
		    {
		        sessionProps.put(ccid+"bbanchor", bbAnchor);
		    }
		}

		String debug = getDebugOptionFlagAsString();
		if (debug != null && !debug.equals(""))
		    sessionProps.put(ccid+"debug", debug);
	}

	/**
	 * Lists the fields in a fixed order with the session ID in uppercase hex, followed by the key
	 * and token's own text.
	 */
	public String toString()
	{
        Properties props = new Properties();
        buildHostProperties("", props, true);

		return ("ConnectionInfo" +
			    "[" +
			    "m_sessionID=0x" + Integer.toHexString(m_sessionID).toUpperCase() + "," +
			    "m_isDefaultHost=" + m_isDefaultHost + "," +
			    "m_protocol=" + m_protocol + "," +
			    "m_subProtocol=" + m_subProtocol + "," +
			    "m_subSubProtocol=" + m_subSubProtocol + "," +
			    "m_hostDNSNameKey=" + m_hostDNSNameKey + "," +
			    "m_profile=" + m_profile + "," +
			    "m_cityCode=" + m_cityCode + "," +
			    "m_partition=" + m_partition + "," +
			    "m_lbHost=" + m_lbHost + "," +
			    "m_lbCSD=" + m_lbCSD + "," +
			    "m_lbLast=" + m_lbLast + "," +
		        "m_segoverride=" + m_segoverride + "," +
                "m_endtoendopt=" + m_endtoendopt + "," +
			    "m_debugopt=" + m_debugopt + "," +
                "m_bKeepAliveEnabled=" + m_bKeepAliveEnabled + "," +
                "m_bbAnchor=" + m_bbAnchor + "," +
                "m_bbMode=" + m_bbMode + "," +
                "m_bbIndex=" + m_bbIndex + "," +
                "m_bbCorrelateID=" + m_bbCorrelateID + "," +
                m_connectionKey + "," +
                m_connectionToken + "]");
	    
	}
	
	/**
	 * Read only by updateSessionHeader, which copies the value into the header.
	 */
	private int getSessionID()
	{
	   return m_sessionID;
	}

	/**
	 * Same rules as getDebugOption(Object): only a Boolean or a "true" String, ignoring case,
	 * gives true.
	 */
	private boolean getEnd2EndOption(Object oEnd2EndOpt)
	{
		Boolean isEndToEndOpt = Boolean.FALSE;
		if (null != oEnd2EndOpt)
		{
			if (oEnd2EndOpt instanceof Boolean)
			{
				isEndToEndOpt = (Boolean) oEnd2EndOpt;
			}
			else if (oEnd2EndOpt instanceof String)
			{
				isEndToEndOpt = new Boolean((String) oEnd2EndOpt);
			}
		}
		return isEndToEndOpt.booleanValue();
	}
	
	/**
	 * Same conversion as getEnd2EndOption(Object); anything that is not a Boolean or a String
	 * counts as false.
	 */
	private boolean getSegmentOverride(Object oSegOverride)
	{
		Boolean isSegOverride = Boolean.FALSE;
		if (null != oSegOverride)
		{
			if (oSegOverride instanceof Boolean)
			{
				isSegOverride = (Boolean) oSegOverride;
			}
			else if (oSegOverride instanceof String)
			{
				isSegOverride = new Boolean((String) oSegOverride);
			}
		}
		return isSegOverride.booleanValue();
	}

}
