package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.CommonTranslationTables;
import com.zendanix.jsapi.Driver;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.SABREPropertyInfo;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.hssp.registry.HSSPSessionRegistry;
import com.zendanix.jsapi.plugin.regex.Matcher;
import com.zendanix.jsapi.plugin.regex.Pattern;
import com.zendanix.jsapi.scvpn.JCSAPILogger;
import com.zendanix.jsapi.util.BBRGGenerator;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.JCSAPIUtilities;
import com.zendanix.jsapi.util.Masker;
import com.zendanix.jsapi.util.URLFormat;
import com.zendanix.scvpn.ISCVPNSocketFactory;
import com.zendanix.scvpn.ISCVPNTokenManager;
import com.zendanix.scvpn.ISCVPNTokenManagerConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents the HSSP Driver.
 * 
 */

public class HSSPDriver implements Driver, Serializable {

	/**
	 * Resource properties
	 */
	public static ResourceBundle resource =
		ResourceBundle.getBundle("com.zendanix.jsapi.hssp.TextResource", new Locale("", ""));
	

	static final int INVALID_POOL_TYPE = -1;
	static final int UII_HOST = 0;
	static final int UII_CLIENT = 1;
	static final int UII_AGENCY = 2;
	static final int LMT_CLIENT = 3;

	static final int INVALID_PORT = -1;
	static final int UII_HOST_POOLED_PORT = 30030;
	static final int UII_CLIENT_POOLED_PORT = 30031;
	static final int UII_AGENCY_POOLED_PORT = 30032;
	static final int LMT_CLIENT_POOLED_PORT = 30051;

	private static boolean m_isInitialized = false;
	
	private static String m_defaultURL = "sabre:hssp:uii_host://access.provider.example/profile=XXX;async=true";
	private static boolean m_mtRegistry = false;
	private static String m_registryURL = "rmi://localhost/HSSP_SESSION_REGISTRY";
	private static String m_registryFileName = null;
	private static long m_registryWriteLatency = 0;
	private static long m_registrySessionTimeToLive = 0;
	private static long m_registryPurgeThreadTimeToSleep = 0;

	private static boolean m_reviveSession = true;
	private static boolean m_reviveIgnoreLockID = true;
	private static boolean m_expandedUrl = false;
	private static boolean m_clearReferencesOnCloseConnection = false;
	private static boolean m_embeddedEOMs = true;
	private static boolean m_svrSocketInsurance = false;
	private static long m_socketInsuranceInterval = 60000;
	private static long m_socketInsuranceDuration = 0;
	private static boolean m_closeIdleSockets = true;
	private static String m_ldapUseServer = "true";
	private static String m_ldapUseFile = "true";
	private static String m_ldapDNSName = "hsspconfig.provider.example";
	private static String m_ldapPort = "389";
	private static String m_ldapDataDir = null;
	private static String m_ldapOrg         = "provider.example";
	private static String m_ldapOrgUnit     = "HSSP";
	private static String m_ldapCommonName  = "TNMapping";
	private static String m_ldapObjectClass = "hssp-mapping";
	private static String m_ldapConnectTimeout = "1000";
	private static String m_ldapReadTimeout = "3000";
	private static boolean m_ldapthroughSCVPN = false;

	static final long serialVersionUID = -2571220663656936666L;
	private static Thread m_asyncKeepAliveThread = null;
	private static Vector m_keepAliveSessions = new Vector();
	private static boolean m_bRunKeepAliveThread = false;
	private static String m_key = null;
	private static String m_application = null;
	private static String m_applicationVersion = null;
	private static boolean m_clearResponseMessageQueue = true;
	private static boolean m_removeSABREListeners = true;
	private static boolean m_connectOnMaintain = true;
	private static boolean m_disableBBRGforPTRs = false;
	private static boolean m_disableBBRGforCRTs = false;
	private static boolean m_disableBBRGforChangeChangeCRTs = false;
	private static boolean m_enableSocketPools = false;
	private static int m_maxNumberOfSockets = 1;
	private static int m_maxSessionsPerSocket = 0;
	private static int m_sessionsPerSocketWarningThreshold = 80;
	private static int m_loadBalancingFrequency = 0;
	private static boolean m_startDNSMappingThread = false;
	private static int m_configureAndWatchDNSFrequency = 60;
	private static int m_numberOfIterationsToWipeBadHostsList = 1;
	private static String m_defaultBlackListOfHostsForBBRG ="DECS\\.PROVIDER\\.EXAMPLE,TDEC\\.PROVIDER\\.EXAMPLE,TSTS\\.PROVIDER\\.EXAMPLE,FOS\\.PROVIDER\\.EXAMPLE,CERT\\.PROVIDER\\.EXAMPLE,RES\\.PROVIDER\\.EXAMPLE,F4T\\.PROVIDER\\.EXAMPLE,.*PARTNER\\.EXAMPLE,.*VPARS\\.PROVIDER.EXAMPLE,.*HOST\\.PROVIDER\\.EXAMPLE";
	private static String m_blackListOfHostsForBBRG;
	private static String m_whiteListOfHostsForBBRG;
	private static List m_blackListOfHostsForBBRG_CompiledPatterns = new ArrayList();
	private static List m_whiteListOfHostsForBBRG_CompiledPatterns = new ArrayList();

	// Common translation tables
	public static final char[] sabre2ascii = CommonTranslationTables.sabre2ascii;
	public static final char[] ascii2sabre = CommonTranslationTables.ascii2sabre;

	static {
		initializeDriver();
	}
	
	static void registerForKeepAlive(HSSPSession session) {
		synchronized (m_keepAliveSessions) {
			m_bRunKeepAliveThread = true;

			if (m_asyncKeepAliveThread == null
				|| m_asyncKeepAliveThread.isAlive() == false) {
				m_keepAliveSessions.clear();
				m_keepAliveSessions.add(session);

				m_asyncKeepAliveThread = new SessionKeepAliveThread();
				m_asyncKeepAliveThread.start();
			} else {
				if (m_keepAliveSessions.contains(session) == false)
					m_keepAliveSessions.add(session);
			}
		}
	}

	static void deregisterForKeepAlive(HSSPSession session) {
		synchronized (m_keepAliveSessions) {
			m_keepAliveSessions.remove(session);
			if (m_keepAliveSessions.size() == 0) {
				m_bRunKeepAliveThread = false;
				m_asyncKeepAliveThread = null;
			}
		}
	}
	
	private static class SessionKeepAliveThread extends Thread {
		SessionKeepAliveThread() {
		}
	
		public void run() {
			if(Log.isInfoEnabled()) {
				Log.info(getResourceString("DRIVER_SESSION_KEEP_ALIVE_THREAD_STARTED"));
			}
	
			while (m_bRunKeepAliveThread) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) {/* ignore */
				}
	
				synchronized (m_keepAliveSessions) {
					if (m_asyncKeepAliveThread != this) break;
					int size = m_keepAliveSessions.size();
					if (size != 0) {
						HSSPSession session = null;
						for (int i = 0; i < size; i++) {
							session = (HSSPSession) m_keepAliveSessions.get(i);
							session.sendKeepAlive();
						}
					} else
						m_bRunKeepAliveThread = false;
				}
			}
			if(Log.isInfoEnabled())
				Log.info(getResourceString("DRIVER_SESSION_KEEP_ALIVE_THREAD_STOPPED"));
		}
	}
	
	
	/**
	 * Loads the configuration and registers the driver with the SABREManager, once.
	 */
	public static void initializeDriver() {
		if (m_isInitialized) {
			return;
		}
		
		m_isInitialized = true;
		
		if (Log.isInfoEnabled())
			Log.info(getResourceString("EXECUTING_STATIC_INIT"));
		
		refreshConfig();
		
		Driver hsspDriver = new HSSPDriver();
		try {
			SABREManager.registerDriver(hsspDriver);
		} catch (SABREException se) { /* Ignore this */
		}
	}
	
	public static void refreshConfig(){
		refreshConfig(null);
	}
	
	//if props is not null then it will be appended to the HSSP config
	public static void refreshConfig(Properties props){
		final String className = "com.zendanix.jsapi.hssp.HSSPDriver"; 

		if(Log.isInfoEnabled())
			Log.info( new StringBuffer( ).append( "HSSPDriver" ).append( ".refreshConfig( Properties props = \"" ).append( props ).append( "\")" ).toString());
		
		String hsspPropsFileName = "hssp.properties";
		InputStream is = null;
		Properties hsspProps = new Properties();
		
		is = ( hsspDriverClass == null ?( hsspDriverClass = classForName(className) ) : hsspDriverClass ).getResourceAsStream( hsspPropsFileName );
		if(is == null){
			Log.warn(getResourceString("CANT_FIND_PROPS_FILE", new Object[] { hsspPropsFileName }));
		}else{
			try{
				hsspProps.load(is);
				is.close();
				if (Log.isInfoEnabled())
					Log.info(getResourceString("DEF_PROPS_LOADED"));
			}catch (Exception e) {
				Log.warn(getResourceString("CANT_LOAD_PROPS_FILE", new Object[] { hsspPropsFileName }), e);
			}finally {
				try { is.close(); } catch (IOException ioe) { /* Ignore this */ }
			}
		}
		
		is = ( hsspDriverClass == null ?( hsspDriverClass = classForName(className) ) : hsspDriverClass ).getResourceAsStream( new StringBuffer().append("/").append( hsspPropsFileName ).toString());
		if(is == null){
			if(Log.isInfoEnabled())
				Log.info(getResourceString("CANT_FIND_PROPS_FILE", new Object[] { new StringBuffer().append("/").append( hsspPropsFileName ).toString() }));
		}else{
			try{
				hsspProps.load(is);
				is.close();
				
				if(Log.isInfoEnabled())
					Log.info(getResourceString("OVRD_PROPS_LOADED"));
			}catch (Exception e) {
				Log.error(getResourceString("CANT_LOAD_PROPS_FILE", new Object[] { new StringBuffer().append("/").append( hsspPropsFileName ).toString() }), e);
			}finally {
				try { is.close(); } catch (IOException ioe) { /* Ignore this */ }
			}
		}
		
		if(null != props)
			hsspProps.putAll(props);
		
		storeHSSPProperties(hsspProps);

		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuffer().append("Default URL: ").append(m_defaultURL).toString());
			Log.debug(new StringBuffer().append("Default Revive Session Property: ").append(m_reviveSession).toString());
			Log.debug(new StringBuffer().append("Default ldap.useserver: ").append(m_ldapUseServer).toString());
			Log.debug(new StringBuffer().append("Default ldap.usefile: ").append(m_ldapUseFile).toString());
			Log.debug(new StringBuffer().append("Default ldap.dns: ").append(m_ldapDNSName).toString());
			Log.debug(new StringBuffer().append("Default ldap.port: ").append(m_ldapPort).toString());
			Log.debug(new StringBuffer().append("Default ldap.datadir: ").append(m_ldapDataDir).toString());
			Log.debug(new StringBuffer().append("Default ldap.o: ").append(m_ldapOrg).toString());
			Log.debug(new StringBuffer().append("Default ldap.ou: ").append(m_ldapOrgUnit).toString());
			Log.debug(new StringBuffer().append("Default ldap.cn: ").append(m_ldapCommonName).toString());
			Log.debug(new StringBuffer().append("Default ldap.objectclass: ").append(m_ldapObjectClass).toString());
			Log.debug(new StringBuffer().append("Default ldap.connecttimeout: ").append(m_ldapConnectTimeout).toString());
			Log.debug(new StringBuffer().append("Default ldap.readtimeout: ").append(m_ldapReadTimeout).toString());
			Log.debug(new StringBuffer().append("Default ldap.scvpn: ").append(m_ldapthroughSCVPN).toString());
			Log.debug(new StringBuffer().append("Default key: ").append(m_key).toString());
			Log.debug(new StringBuffer().append("Default Embedded EOMs: ").append(m_embeddedEOMs).toString());
		}

		if(Log.isInfoEnabled())
		{
			Log.info(new StringBuffer().append("MT Registry Flag: ").append(m_mtRegistry).toString());
			Log.info(new StringBuffer().append("Registry URL: ").append(m_registryURL).toString());
			Log.info(new StringBuffer().append("Registry File Name: ").append(m_registryFileName).toString());
			Log.info(new StringBuffer().append("Registry Write Latency: ").append(m_registryWriteLatency).toString());
			Log.info(new StringBuffer().append("Registry Session Time To Live: ").append(m_registrySessionTimeToLive).toString());
			Log.info(new StringBuffer().append("Registry Purge Thread Time To Sleep: ").append(m_registryPurgeThreadTimeToSleep).toString());
			Log.info(new StringBuffer().append("closeidlesockets: ").append(m_closeIdleSockets).toString());
			Log.info(new StringBuffer().append("Clear Response Message Queue: ").append(m_clearResponseMessageQueue).toString());
			Log.info(new StringBuffer().append("Remove SABRE Listeners: ").append(m_removeSABREListeners).toString());
			Log.info(new StringBuffer().append("Revive Session - Ignore LockID: ").append(m_reviveIgnoreLockID).toString());
			Log.info(new StringBuffer().append("Clear the references on closeConnection: ").append(m_clearReferencesOnCloseConnection).toString());
			Log.info(new StringBuffer().append("Connect on MAINTAIN: ").append(m_connectOnMaintain).toString());
			Log.info(new StringBuffer().append("BBRG for PTRs is disabled: ").append(m_disableBBRGforPTRs).toString());
			Log.info(new StringBuffer().append("BBRG for CRTs is disabled: ").append(m_disableBBRGforCRTs).toString());
			Log.info(new StringBuffer().append("BBRG for CRTs after change change is disabled: ").append(m_disableBBRGforChangeChangeCRTs).toString());
			Log.info(new StringBuffer().append("Enable the socket multiplexing logic: ").append(m_enableSocketPools).toString());
			Log.info(new StringBuffer().append("Maximum number of sockets to create per connKey: ").append(m_maxNumberOfSockets).toString());
			Log.info(new StringBuffer().append("Maximum number of sessions per socket: ").append(m_maxSessionsPerSocket).toString());
			Log.info(new StringBuffer().append("Sessions per socket Warning Threshold: ").append(m_sessionsPerSocketWarningThreshold).toString());
			Log.info(new StringBuffer().append("Load Balancing frequency: ").append(m_loadBalancingFrequency).toString());
			Log.info(new StringBuffer().append("Start DNSMapping Thread: ").append(m_startDNSMappingThread).toString());
			Log.info(new StringBuffer().append("Configure And Watch DNS frequency in seconds: ").append(m_configureAndWatchDNSFrequency).toString());
			Log.info(new StringBuffer().append("Number of Iterations to wipe the badHosts list: ").append(m_numberOfIterationsToWipeBadHostsList).toString());
			Log.info(new StringBuffer().append("Socket keepalive enabled: ").append(m_svrSocketInsurance).toString());
			Log.info(new StringBuffer().append("Socket keepalive interval in milliseconds: ").append(m_socketInsuranceInterval).toString());
			Log.info(new StringBuffer().append("Socket keepalive duration in minutes: ").append(m_socketInsuranceDuration).toString());
			Log.info(new StringBuffer().append("Black List of Hosts for BBRG: ").append(m_blackListOfHostsForBBRG).toString());
			Log.info(new StringBuffer().append("White List of Hosts for BBRG: ").append(m_whiteListOfHostsForBBRG).toString());
			
			Log.info(getResourceString("DRIVER_INITIALIZED"));
		}
		if(Log.isInfoEnabled()){
			Log.info("HSSPDriver.refreshConfig( Properties props ) return");
		}
	}
	
	
	private static void storeHSSPProperties(Properties hsspProps){
		String property = null;

		property = getHSSPProperty( hsspProps, "default.url");
		if (property != null) m_defaultURL = property.trim();

		property = getHSSPProperty( hsspProps, "revivesession");
		if (property != null) m_reviveSession = new Boolean(property).booleanValue();

		property = getHSSPProperty( hsspProps, "expandedurl");
		if (property != null) m_expandedUrl = new Boolean(property).booleanValue();

		property = getHSSPProperty( hsspProps, "mtregistry", "jsapi.hssp.session.mtregistry","false");
		{
			m_mtRegistry = Boolean.valueOf(property).booleanValue();

				property = getHSSPProperty( hsspProps, "mtregistry.url", "jsapi.hssp.session.registry", "rmi://localhost/HSSP_SESSION_REGISTRY");
					m_registryURL = property.trim();

					property = getHSSPProperty( hsspProps, "mtregistry.fileurl", "jsapi.hssp.session.registry.store", null);
					if (property != null) m_registryFileName = property.trim();

					property = getHSSPProperty( hsspProps, "mtregistry.writelatency","jsapi.hssp.session.registry.latency", "0");
					try {
							m_registryWriteLatency = Long.parseLong(property);
							if (m_registryWriteLatency < 0) m_registryWriteLatency = 0;
						} catch (Exception e) {
							// ignore. Use default.
						}

					property = getHSSPProperty( hsspProps, "mtregistry.purgethread.session.timetolive", "jsapi.hssp.session.registry.purgethread.timetolive", "0");
					try {
						m_registrySessionTimeToLive = Long.getLong("timetolive", 0).longValue();
						m_registrySessionTimeToLive = Long.parseLong(property);
						if (m_registrySessionTimeToLive < 0) m_registrySessionTimeToLive = 0;
					} catch (Exception e) {
						// ignore. Use default.
					}

					property = getHSSPProperty( hsspProps, "mtregistry.purgethread.timetosleep","jsapi.hssp.session.registry.purgethread.timetosleep", "0");
					try {
						m_registryPurgeThreadTimeToSleep = Long.getLong("timetosleep", 0).longValue();
						m_registryPurgeThreadTimeToSleep = Long.parseLong(property);
						if (m_registryPurgeThreadTimeToSleep < 0) m_registryPurgeThreadTimeToSleep = 0;
					} catch (Exception e) {
						// ignore. Use default.
					}
		}

		property = getHSSPProperty(hsspProps, "svrsocketinsurance", "false");
		m_svrSocketInsurance = new Boolean(property).booleanValue();
		property = getHSSPProperty(hsspProps, "insuranceinterval", "60000");
		try {
			m_socketInsuranceInterval = Long.parseLong(property);
			if (m_socketInsuranceInterval < 10000) m_socketInsuranceInterval = 10000; // minimum interval
		} catch (Exception e) { /* Ignore this */
		}
		if (m_socketInsuranceInterval == 0) m_socketInsuranceInterval = 60000; // default interval
		property = getHSSPProperty(hsspProps, "insuranceduration", "0");
		try {
			m_socketInsuranceDuration = Long.parseLong(property);
			if (m_socketInsuranceDuration < 0) m_socketInsuranceDuration = 0;
		} catch (Exception e) { /* Ignore this */
		}

		property = getHSSPProperty( hsspProps, "closeidlesockets", "true");
		m_closeIdleSockets = new Boolean(property).booleanValue();

		// These keys are not taken from the properties
		hsspProps.remove("keepalive");
		hsspProps.remove("deferconnect");
		hsspProps.remove("accumulatemsg");

		property = getHSSPProperty( hsspProps, "key");
		if (property != null) m_key = property.trim();

		property = getHSSPProperty( hsspProps, "application");
		if (property != null) m_application = property.trim();

		property = getHSSPProperty( hsspProps, "applicationversion");
		if (property != null) m_applicationVersion = property.trim();

		property = getHSSPProperty( hsspProps, "clearresponsemessagequeue");
		if (property != null) m_clearResponseMessageQueue = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "removesabrelisteners");
		if (property != null) m_removeSABREListeners = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "reviveignorelockid");
		if (property != null) m_reviveIgnoreLockID = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "clearreferencesoncloseconnection");
		if (property != null) m_clearReferencesOnCloseConnection = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "connectonmaintain");
		if (property != null) m_connectOnMaintain = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "disablebbrgforptrs");
		if (property != null) m_disableBBRGforPTRs = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "disablebbrgforcrt");
		if (property != null) m_disableBBRGforCRTs = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "disablebbrgforchangechangecrt");
		if (property != null) m_disableBBRGforChangeChangeCRTs = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "embeddedeoms");
		if (property != null) m_embeddedEOMs = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "socket.enablepool");
		if (property != null) m_enableSocketPools = new Boolean(property.trim()).booleanValue();

		property = getHSSPProperty( hsspProps, "socket.maxnumber");
		if (property != null) {
			try {
				m_maxNumberOfSockets = Integer.parseInt(property);
			} catch(NumberFormatException nfe) {
				//ignore invalid values
			}
		}
		property = getHSSPProperty( hsspProps, "socket.maxsessions");
		if (property != null && m_enableSocketPools) {
			try {
				m_maxSessionsPerSocket = Integer.parseInt(property);
			} catch(NumberFormatException nfe) {
				//ignore invalid values
			}
		}
		property = getHSSPProperty( hsspProps, "socket.warningthreshold");
		if (property != null) {
			try {
				m_sessionsPerSocketWarningThreshold = Integer.parseInt(property);
			} catch(NumberFormatException nfe) {
				//ignore invalid values
			}
		}
		try {
			property = getHSSPProperty( hsspProps, "loadbalancingfrequency");
			if (property != null)
				m_loadBalancingFrequency = Integer.parseInt(property);
		} catch(NumberFormatException nfe) {
			//ignore invalid values
		}
		property = getHSSPProperty( hsspProps, "startdnsmappingthread");
		if (property != null) m_startDNSMappingThread = new Boolean(property.trim()).booleanValue();
		try {
			property = getHSSPProperty( hsspProps, "configureandwatchdnsfrequency");
			if (property != null)
				m_configureAndWatchDNSFrequency = Integer.parseInt(property);
		} catch(NumberFormatException nfe) {
			//ignore invalid values
		}
		try {
			property = getHSSPProperty( hsspProps, "iterationstowipebadhostslist");
			if (property != null)
				m_numberOfIterationsToWipeBadHostsList = Integer.parseInt(property);
				
		} catch(NumberFormatException nfe) {
			//ignore invalid values
		}
		m_blackListOfHostsForBBRG = getHSSPProperty( hsspProps, "bbrg.blacklist");
		property = (null == m_blackListOfHostsForBBRG) ? 
				m_defaultBlackListOfHostsForBBRG : 
				new StringBuffer().append(m_blackListOfHostsForBBRG).append(",").append(m_defaultBlackListOfHostsForBBRG).toString();
		m_blackListOfHostsForBBRG_CompiledPatterns.clear();
		if (null != property) m_blackListOfHostsForBBRG_CompiledPatterns.addAll( getListOfHostsForBBRG( property));
		m_whiteListOfHostsForBBRG =getHSSPProperty( hsspProps, "bbrg.whitelist");
		m_whiteListOfHostsForBBRG_CompiledPatterns.clear();
		if (null != m_whiteListOfHostsForBBRG) m_whiteListOfHostsForBBRG_CompiledPatterns.addAll(getListOfHostsForBBRG(m_whiteListOfHostsForBBRG));

		property = getHSSPProperty( hsspProps, "ldap.useserver","true");
		if (property != null) m_ldapUseServer = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.usefile","true");
		if (property != null) m_ldapUseFile = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.dns", "hsspconfig.provider.example");
		if (property != null) m_ldapDNSName = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.port", "389");
		if (property != null) m_ldapPort = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.datadir");
		if (property != null) m_ldapDataDir = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.o", "provider.example");
		if (property != null) m_ldapOrg = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.ou", "HSSP");
		if (property != null) m_ldapOrgUnit = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.cn", "TNMapping");
		if (property != null) m_ldapCommonName = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.objectclass", "hssp-mapping");
		if (property != null) m_ldapObjectClass = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.connecttimeout", "1000");
		if (property != null) m_ldapConnectTimeout = property.trim();

		property = getHSSPProperty( hsspProps, "ldap.readtimeout", "3000");
		if (property != null) m_ldapReadTimeout = property.trim();

		// This get uses as the default value SABREManager.isSCVPNEnabled()
		property = getHSSPProperty( hsspProps, "ldap.scvpn", String.valueOf(SABREManager.isSCVPNEnabled()));
		if (property != null) m_ldapthroughSCVPN = new Boolean(property.trim()).booleanValue();
	}
	

	private static List getListOfHostsForBBRG(String hosts) {
		List list = new ArrayList();
		StringTokenizer token = new StringTokenizer(hosts, ",");
		while (token.hasMoreTokens()) {
			String regex = token.nextToken();
			try {
				Pattern pattern = (Pattern)JCSAPIUtilities.loadPlugIn("com.zendanix.jsapi.plugin.regex.PatternImpl");
				list.add(pattern.compile( regex));
			} catch (Exception ex) {
				Log.error(new StringBuffer().append("Unable to compile host pattern: ").append(regex).toString(), ex);
			}
		}
		return list;
	}
	
	private static String getHSSPProperty( Properties props, String name){
		return getHSSPProperty(props, name, null, null);
	}

	private static String getHSSPProperty( Properties props, String name, String userDefaultValue){
		return getHSSPProperty(props, name, null, userDefaultValue);
	}
	
	/* Looks up name in props; the default comes from the SABREManager property under the old name, then under "jsapi.hssp." + name. */
	private static String getHSSPProperty( Properties props, String name, String oldName, String userDefaultValue){
		String defaultValue = userDefaultValue;
		if (oldName != null) defaultValue = SABREManager.getProperty(oldName, defaultValue);
		
		defaultValue = SABREManager.getProperty("jsapi.hssp." + name, defaultValue);
		
		return props.getProperty( name, defaultValue);
	}

	static synchronized Properties stripLDAPProperties(Properties hsspSetting){
		String     prop = null;
		Properties ldapProp = new Properties();

		if (hsspSetting == null)
			hsspSetting = new Properties();

		prop = hsspSetting.getProperty("ldap.useserver", isLDAPServerNeedsToBeUsed());
		hsspSetting.remove("ldap.useserver");
		if (prop == null)
			prop = "false";

		ldapProp.setProperty("ldap.useserver", prop);

		prop = hsspSetting.getProperty("ldap.usefile", isLDAPFileDataNeedsToBeUsed());
		hsspSetting.remove("ldap.usefile");
		if (prop == null)
			prop = "false";

		ldapProp.setProperty("ldap.usefile", prop);

		prop = hsspSetting.getProperty("ldap.dns", getLDAPDNSName());
		hsspSetting.remove("ldap.dns");
		if (prop != null)
			ldapProp.setProperty("ldap.dns", prop);

		prop = hsspSetting.getProperty("ldap.port", getLDAPPort());
		hsspSetting.remove("ldap.port");
		if (prop == null)
			prop = "389";

		ldapProp.setProperty("ldap.port", prop);

		prop = hsspSetting.getProperty("ldap.datadir", getLDAPDataDir());
		hsspSetting.remove("ldap.datadir");
		if (prop != null)
			ldapProp.setProperty("ldap.datadir", prop);

		prop = hsspSetting.getProperty("ldap.o", getLDAPOrganization());
		hsspSetting.remove("ldap.o");
		if (prop != null)
			ldapProp.setProperty("ldap.o", prop);

		prop = hsspSetting.getProperty("ldap.ou", getLDAPOrganizationUnit());
		hsspSetting.remove("ldap.ou");
		if (prop != null)
			ldapProp.setProperty("ldap.ou", prop);

		prop = hsspSetting.getProperty("ldap.cn", getLDAPCommonName());
		hsspSetting.remove("ldap.cn");
		if (prop != null)
			ldapProp.setProperty("ldap.cn", prop);

		prop = hsspSetting.getProperty("ldap.objectclass", getLDAPObjectClass());
		hsspSetting.remove("ldap.objectclass");
		if (prop != null)
			ldapProp.setProperty("ldap.objectclass", prop);

		prop = hsspSetting.getProperty("ldap.connecttimeout", getLDAPConnectTimeout());
		hsspSetting.remove("ldap.connecttimeout");
		if (prop != null)
			ldapProp.setProperty("ldap.connecttimeout", prop);

		prop = hsspSetting.getProperty("ldap.readtimeout", getLDAPReadTimeout());
		hsspSetting.remove("ldap.readtimeout");
		if (prop != null)
			ldapProp.setProperty("ldap.readtimeout", prop);

		if(Log.isInfoEnabled()){
			String useServer = ldapProp.getProperty("ldap.useserver");

			if((useServer != null) && (useServer.trim().equalsIgnoreCase("true"))){
				Log.info(new StringBuffer().append("ldap.useserver:").append(ldapProp.getProperty("ldap.useserver")).toString());
				Log.info(new StringBuffer().append("ldap.dns:").append(ldapProp.getProperty("ldap.dns")).toString());
				Log.info(new StringBuffer().append("ldap.port:").append(ldapProp.getProperty("ldap.port")).toString());
				Log.info(new StringBuffer().append("ldap.o:").append(ldapProp.getProperty("ldap.o")).toString());
				Log.info(new StringBuffer().append("ldap.ou:").append(ldapProp.getProperty("ldap.ou")).toString());
				Log.info(new StringBuffer().append("ldap.cn:").append(ldapProp.getProperty("ldap.cn")).toString());
				Log.info(new StringBuffer().append("ldap.objectclass:").append(ldapProp.getProperty("ldap.objectclass")).toString());
				Log.info(new StringBuffer().append("ldap.connecttimeout:").append(ldapProp.getProperty("ldap.connecttimeout")).toString());
				Log.info(new StringBuffer().append("ldap.readtimeout:").append(ldapProp.getProperty("ldap.readtimeout")).toString());
			}

			String useFile = ldapProp.getProperty("ldap.usefile");

			if((useFile != null) && (useFile.trim().equalsIgnoreCase("true"))){
				Log.info(new StringBuffer().append("ldap.usefile:").append(ldapProp.getProperty("ldap.usefile")).toString());
				Log.info(new StringBuffer().append("ldap.datadir:").append(ldapProp.getProperty("ldap.datadir")).toString());
			}
		}
		return ldapProp;
	}

	public static String isLDAPServerNeedsToBeUsed() {
		return m_ldapUseServer;
	}

	public static String isLDAPFileDataNeedsToBeUsed() {
		return m_ldapUseFile;
	}

	public static String getLDAPDNSName() {
		return m_ldapDNSName;
	}

	public static String getLDAPPort() {
		return m_ldapPort;
	}

	public static String getLDAPDataDir() {
		return m_ldapDataDir;
	}

	public static String getLDAPOrganization() {
		return m_ldapOrg;
	}

	public static String getLDAPOrganizationUnit() {
		return m_ldapOrgUnit;
	}

	public static String getLDAPCommonName() {
		return m_ldapCommonName;
	}

	public static String getLDAPObjectClass() {
		return m_ldapObjectClass;
	}

	public static String getLDAPConnectTimeout() {
		return m_ldapConnectTimeout;
	}

	public static String getLDAPReadTimeout() {
		return m_ldapReadTimeout;
	}

	public static boolean connectLDAPThroughSCVPN() {
		return m_ldapthroughSCVPN;
	}

	public static String getRegistryURL() {
		return m_registryURL;
	}

	public static String getRegistryFileName() {
		return m_registryFileName;
	}

	public static long getRegistryWriteLatency() {
		return m_registryWriteLatency;
	}

	public static long getRegistrySessionTimeToLive() {
		return m_registrySessionTimeToLive;
	}

	public static long getRegistryPurgeThreadTimeToSleep() {
		return m_registryPurgeThreadTimeToSleep;
	}

	public static boolean getSVRSocketInsurance() {
		return m_svrSocketInsurance;
	}

	public static long getSocketInsuranceInterval() {
		return m_socketInsuranceInterval;
	}

	public static long getSocketInsuranceDuration() {
		return m_socketInsuranceDuration;
	}
	public static int getMaximumNumberOfSockets(){
		return m_maxNumberOfSockets;
	}
	public static int getMaximumSessionsPerSocket(){
		return m_maxSessionsPerSocket;
	}
	public static int getSessionsPerSocketWarningThreshold(){
		return m_sessionsPerSocketWarningThreshold;
	}
	public static boolean isSocketPoolEnabled(){
		return m_enableSocketPools;
	}
	public static boolean isConnectOnMaintain(){
		return m_connectOnMaintain;
	}
	public static boolean isBBRGDisabledForPTRs(){
		return m_disableBBRGforPTRs;
	}
	public static boolean isBBRGDisabledForCRTs(){
		return m_disableBBRGforCRTs;
	}
	public static boolean isBBRGDisabledForChangeChangeCRTs(){
		return m_disableBBRGforChangeChangeCRTs;
	}

	public static boolean isCloseIdleSocketsSet(){
		return m_closeIdleSockets;
	}
	HSSPDriver() {
		initializeDriver();
	}

	/**
	 * Determines if a desired url is accepted by this driver.
	 *
	 * @param url				The url to be examined to ensure that it is accepted
	 * @param info				Standard Properties object that may contain TCP/IP protocol information.
	 * @return boolean			<b>true</b> means that this url will be accepted for connection
	 *							<b>false</b> means that this url will NOT be accepted for connection.
	 * @throws SABREException	Thrown when this method executes abnormally.
	 *
	 * @see #connect
	 */

	public boolean acceptsURL(String url, Properties info) throws SABREException {
		Properties urlProps = parseURL(url, info);
		return (urlProps != null);
	}

	/**
	 * Convenience method, exactly the same as acceptsURL(String url, Properties info) except that URL properties must be given
	 * via the URL instead of passed in via a Properties object.
	 *
	 * @param url				The url to be examined to ensure that it is accepted
	 * @return boolean			<b>true</b> means that this url will be accepted for connection
	 *							<b>false</b> means that this url will NOT be accepted for connection.
	 * @throws SABREException	Thrown when this method executes abnormally.
	 *
	 * @see #connect
	 *
	 */
	public boolean acceptsURL(String url) throws SABREException {
		return acceptsURL(url, null);
	}

	/**
	 * Opens a connection to a SABRE session, reviving a registered session when allowed.
	 *
	 * @param url						String of connection URL.
	 * @param info						Standard Properties object that may contain TCP/IP protocol information.
	 * @return com.zendanix.jsapi.Session	Represents the connection to SABRE
	 *							
	 * @throws SABREException			Thrown when the connection process fails
	 *
	 * @see #acceptsURL
	 */
	public Session connect(String url, Properties info) throws SABREException {
		
		Properties urlProps, sessLvlProps;
		sessLvlProps = new Properties();
		
		HSSPSession rval = null;

		urlProps = parseURL(url, info);
		if (SABREManager.isSCVPNEnabled() || connectLDAPThroughSCVPN()) {
			String appName = urlProps.getProperty("appname");
			if (null == appName) {
				String temp = urlProps.getProperty("application");
				appName = (null != temp) ? temp : BBRGGenerator.getApplicationClassName();
			}
			startSCVPN( appName);
		}

		// Do not send mtregistry information to the host
		urlProps.remove("mtregistry");

		// Do not send socket insurance information to the host
		urlProps.remove("svrsocketinsurance");
		urlProps.remove("insuranceinterval");
		urlProps.remove("closeidlesockets");
		if (urlProps != null) {
			// First step is query the client for the revive session flag
			Boolean reviveSessionBool;
			boolean reviveSession = m_reviveSession;

			if ((reviveSessionBool = (Boolean)urlProps.get("revivesession")) != null) {
				reviveSession = reviveSessionBool.booleanValue();
				if(Log.isInfoEnabled())
					Log.info(new StringBuffer().append(getResourceString("CLIENT_PASSED_REVIVE_FLAG")).append(reviveSession).toString());					
			} 

			// With the mtregistry, deactivate the revive session feature unless lniata and lockid are given
			if (m_mtRegistry && !hasExpandedProperties(urlProps)) reviveSession = false;

			// Second step is query the client for the expanded session url flag
			Boolean expandedUrlBool;
			boolean expandedUrl = m_expandedUrl;
			

			if ((expandedUrlBool = (Boolean)urlProps.get("expandedurl")) != null) {
				expandedUrl = expandedUrlBool.booleanValue();
				if(Log.isInfoEnabled())	
					Log.info(new StringBuffer().append(getResourceString("CLIENT_PASSED_EXPANDEDURL_FLAG")).append(expandedUrl).toString());					
			}

			String subsubProtocol = urlProps.getProperty("subsubprotocol");
			int poolType = getPoolTypeFromSubSubProtocol(subsubProtocol);
			boolean isPooledSession = ((poolType == UII_HOST) || (poolType == UII_AGENCY)) ? true : false;
			if (isPooledSession) reviveSession = false;

			// Need to flag the pooled and non-pooled sessions with revive flag still there.
			urlProps.put("revivesession", new Boolean(reviveSession));
			if(Log.isInfoEnabled())	
				Log.info(new StringBuffer().append(getResourceString("REVIVE_FLAG_FINAL")).append(reviveSession).toString());					

			// Take out the session level properties so that they wont be considered by the Registry.
			takeoutSessionLevelProperties( urlProps, sessLvlProps);

			// Registry lookup key: lniata, hostname and subsubprotocol only, when all are given.
			Properties basePropsOnly = urlProps;
			Object lineIaTaObj = urlProps.get("lniata");
			String hostName = urlProps.getProperty("hostname");

			if (lineIaTaObj != null && hostName != null && subsubProtocol != null && !hostName.trim().equals("") && !subsubProtocol.trim().equals("")) {
				basePropsOnly = new Properties();
				basePropsOnly.put("lniata", lineIaTaObj);
				basePropsOnly.put("hostname", hostName);
				basePropsOnly.put("subsubprotocol", subsubProtocol);
			}

			// Contact the registry only when the session is to be revived.
			String cachedURL = null;
			if (reviveSession)
				if((cachedURL = HSSPSessionRegistry.takeSessionURL(basePropsOnly)) != null && cachedURL.trim().equals("") == false) {
					try {
						if(Log.isInfoEnabled())	
							Log.info(getResourceString("TRYING_TO_RECOVER_FROM_REGISTRY", new Object[] { cachedURL }));
						
						Properties urlProps2 = parseURL(cachedURL, null);
						if(sessLvlProps.size()!=0){
							putbackSessionLevelProperties( urlProps2, sessLvlProps);
						}

						if (urlProps.containsKey("payload"))
							urlProps2.put("payload", urlProps.get("payload"));

						if (urlProps.containsKey("ebcdicpayload"))
							urlProps2.put("ebcdicpayload", urlProps.get("ebcdicpayload"));

						if (urlProps.containsKey("asciipayload"))
							urlProps2.put("asciipayload", urlProps.get("asciipayload"));

						urlProps2.put("state", new Integer(0));

						rval = SessionManager.createSession(urlProps2);
						if(Log.isInfoEnabled())	
							try {
								Log.info(new StringBuffer().append(rval.getLineIaTa()).append(" ").append(getResourceString("RECOVERY_SUCCESS", new Object[] { cachedURL })).toString());
							} catch (SABREException se) {
							}

					} catch (SABREException se) {
						Log.warn(getResourceString("RECOVERY_FAILED", new Object[] { cachedURL }), se);
						throw se;
					}
				}
			
			if (rval == null) {
				if(sessLvlProps.size()!=0){
					putbackSessionLevelProperties( urlProps, sessLvlProps);
				}

				try {
					if(Log.isInfoEnabled())	
						Log.info(getResourceString("TRYING_TO_CREATE_FROM_URL_PROPS", new Object[] { Masker.mask(urlProps,new String[] {"payload","asciipayload","ebcdicpayload"}) }));

					rval = SessionManager.createSession(urlProps);
					if(Log.isInfoEnabled())
						try {
							Log.info(new StringBuffer().append(rval.getLineIaTa()).append(" ").append(getResourceString("SESS_CREATE_SUCCESS", new Object[] { Masker.mask(urlProps,new String[] {"payload","asciipayload","ebcdicpayload"}) })).toString());
						} catch (SABREException se) {
						}
				} catch (SABREException se) {
					Log.warn(getResourceString("SESS_CREATE_FAILED", new Object[] { Masker.mask(urlProps,new String[] {"payload","asciipayload","ebcdicpayload"}) }), se);
					throw se;
				}
			}
		}
		return rval;
	}

	
	private void startSCVPN(String appName) throws SABREException {
		ISCVPNSocketFactory factory = null;
		ISCVPNTokenManager tokenManager = null;
		ISCVPNTokenManagerConfig tokenManagerConfig = null;
		try {
			factory = (ISCVPNSocketFactory)JCSAPIUtilities.loadPluginAsSingleton("com.zendanix.scvpn.SCVPNSocketFactory");
			tokenManager = (ISCVPNTokenManager)JCSAPIUtilities.loadPlugIn(SABREManager.getSCVPNTokenManager());
			tokenManagerConfig = (ISCVPNTokenManagerConfig)JCSAPIUtilities.loadPlugIn(SABREManager.getSCVPNTokenManagerConfig());

			Properties scvpnConfig = new Properties();
			scvpnConfig.put("appName", appName);
			scvpnConfig.put("scvpnForced", new Boolean(SABREManager.isSCVPNForced()));
			scvpnConfig.put("sslEnabled", new Boolean(SABREManager.isSCVPNSSLEnabled()));
			scvpnConfig.put("failureRetries", new Integer(SABREManager.getSCVPNFailureRetries()));
			scvpnConfig.put("gatewayType", new Integer(SABREManager.getGatewayType()));
			scvpnConfig.put("gatewayHostname", SABREManager.getGatewayHostname());
			scvpnConfig.put("gatewayPort", new Integer(SABREManager.getGatewayPort()));
			//Read timeout is one third of Connections timeout
			scvpnConfig.put("gatewayReadTO", new Integer((int) Math.ceil(SABREManager.getConnectTimeout() / 3.0)));
			scvpnConfig.put("tokenMaxIdleTime", new Integer(SABREManager.getTokenMaxIdleTime()));
			scvpnConfig.put("connectivityTestExpiration", new Integer(SABREManager.getCachedConnectivityTestExpiration()));
			scvpnConfig.put("connectivityTestConnectTimeout", new Integer(SABREManager.getConnectivityTestConnectTimeout()));
			scvpnConfig.put("statusUpdateFrequency", new Integer(SABREManager.getSCVPNStatusUpdateFrequency()));
			scvpnConfig.put("scvpnTimeout", new Integer(SABREManager.getSCVPNTimeout()));
			
			tokenManager.configure(tokenManagerConfig);
			factory.configure(scvpnConfig, new JCSAPILogger(), tokenManager);
			}
		catch (Exception e) {
			throw new SABREException("Couldn't instantiate SCVPN", e);
		}
	}

	private void takeoutSessionLevelProperties(Properties in, Properties out){
		Object obj = null;

		obj= in.remove("revivesession");
		if(obj!=null)
		out.put("revivesession",obj);


		obj= in.remove("expandedurl");
		if(obj!=null)
		out.put("expandedurl",obj);

		obj= in.remove("appname");
		if(obj!=null)
		out.put("appname",obj);
        
        obj= in.remove("application");    
		if(obj!=null)
		out.put("application",obj);

        obj= in.remove("applicationversion");
		if(obj!=null)
		out.put("applicationversion",obj);

        obj= in.remove("accumulatemsg");
		if(obj!=null)
		out.put("accumulatemsg",obj);

        obj= in.remove("throwsabreexceptions");
		if(obj!=null)
		out.put("throwsabreexceptions",obj);

        obj= in.remove("keepalive");
		if(obj!=null)
		out.put("keepalive",obj);

        obj= in.remove("key");
		if(obj!=null)
		out.put("key",obj);

        obj= in.remove("clearresponsemessagequeue");
		if(obj!=null)
		out.put("clearresponsemessagequeue",obj);

        obj= in.remove("removesabrelisteners");
		if(obj!=null)
		out.put("removesabrelisteners",obj);

        obj= in.remove("reviveignorelockid");
		if(obj!=null)
		out.put("reviveignorelockid",obj);

        obj= in.remove("clearreferencesoncloseconnection");
		if(obj!=null)
		out.put("clearreferencesoncloseconnection",obj);

        obj= in.remove("embeddedeoms");
		if(obj!=null)
		out.put("embeddedeoms",obj);

		obj= in.remove("ldap.useserver");
		if (obj != null)
			out.put("ldap.useserver",obj);

		obj= in.remove("ldap.usefile");
		if(obj!=null)
			out.put("ldap.usefile",obj);

		obj= in.remove("ldap.dns");
		if(obj!=null)
			out.put("ldap.dns",obj);

		obj= in.remove("ldap.port");
		if(obj!=null)
			out.put("ldap.port",obj);

		obj= in.remove("ldap.o");
		if (obj != null)
			out.put("ldap.o",obj);

		obj= in.remove("ldap.ou");
		if (obj != null)
			out.put("ldap.ou",obj);

		obj= in.remove("ldap.cn");
		if (obj != null)
			out.put("ldap.cn",obj);

		obj= in.remove("ldap.objectclass");
		if (obj != null)
			out.put("ldap.objectclass",obj);

		obj= in.remove("ldap.datadir");
		if (obj != null)
			out.put("ldap.datadir",obj);

		obj= in.remove("ldap.connecttimeout");
		if(obj!=null)
			out.put("ldap.connecttimeout",obj);

		obj= in.remove("ldap.readtimeout");
		if(obj!=null)
			out.put("ldap.readtimeout",obj);
	}

	private void putbackSessionLevelProperties(Properties in, Properties out){
		Object obj = null;

		obj = out.remove("revivesession");
		if(obj!=null)
			in.put("revivesession",obj);
		else
			in.put("revivesession",new Boolean(m_reviveSession));

		obj = out.remove("expandedurl");
		if(obj!=null)
			in.put("expandedurl",obj);
		else
			in.put("expandedurl",new Boolean(m_expandedUrl));

		obj = out.remove("appname");
		if(obj!=null)
			in.put("appname",obj);
      
        obj = out.remove("application");       
        if(obj!=null)
            in.put("application",obj);
        else if(m_application != null)
            in.put("application",m_application);

        obj = out.remove("applicationversion");        
        if(obj!=null)
            in.put("applicationversion",obj);
        else if(m_applicationVersion != null)
            in.put("applicationversion",m_applicationVersion);

        obj = out.remove("accumulatemsg");        
        if(obj!=null)
            in.put("accumulatemsg",obj);

        obj = out.remove("throwsabreexceptions");        
        if(obj!=null)
            in.put("throwsabreexceptions",obj);

        obj = out.remove("keepalive");        
        if(obj!=null)
            in.put("keepalive",obj);

        obj = out.remove("key");        
        if(obj!=null)
            in.put("key",obj);
        else if(m_key != null)
            in.put("key",m_key);

        obj = out.remove("clearresponsemessagequeue");        
        if(obj!=null)
            in.put("clearresponsemessagequeue",obj);
        else
            in.put("clearresponsemessagequeue",new Boolean(m_clearResponseMessageQueue));

        obj = out.remove("removesabrelisteners");        
        if(obj!=null)
            in.put("removesabrelisteners",obj);
        else
            in.put("removesabrelisteners",new Boolean(m_removeSABREListeners));

        obj = out.remove("reviveignorelockid");        
        if(obj!=null)
            in.put("reviveignorelockid",obj);
        else
            in.put("reviveignorelockid",new Boolean(m_reviveIgnoreLockID));

        obj = out.remove("clearreferencesoncloseconnection");        
        if(obj!=null)
            in.put("clearreferencesoncloseconnection",obj);
        else
            in.put("clearreferencesoncloseconnection",new Boolean(m_clearReferencesOnCloseConnection));

        obj = out.remove("embeddedeoms");        
        if(obj!=null)
            in.put("embeddedeoms",obj);
        else
            in.put("embeddedeoms",new Boolean(m_embeddedEOMs));

		obj = out.remove("ldap.useserver");        
        if(obj != null)
            in.put("ldap.useserver",obj);

		obj = out.remove("ldap.usefile");        
        if(obj != null)
            in.put("ldap.usefile",obj);

		obj = out.remove("ldap.dns");        
        if(obj != null)
            in.put("ldap.dns",obj);

		obj = out.remove("ldap.port");        
        if(obj != null)
            in.put("ldap.port",obj);

		obj = out.remove("ldap.o");        
        if(obj != null)
            in.put("ldap.o",obj);

		obj = out.remove("ldap.ou");        
        if(obj != null)
            in.put("ldap.ou",obj);

		obj = out.remove("ldap.cn");        
        if(obj != null)
            in.put("ldap.cn",obj);

		obj = out.remove("ldap.objectclass");        
        if(obj != null)
            in.put("ldap.objectclass",obj);

		obj = out.remove("ldap.datadir");        
        if(obj != null)
            in.put("ldap.datadir",obj);

		obj = out.remove("ldap.connecttimeout");        
        if(obj != null)
            in.put("ldap.connecttimeout",obj);

		obj = out.remove("ldap.readtimeout");        
        if(obj != null)
            in.put("ldap.readtimeout",obj);
	}

	private boolean hasExpandedProperties(Properties props) {
		boolean hasExpndProps = false;
		Object o1 = props.get("lniata");
		Object o2 = props.get("lockid");

		if (o1 != null && o2 != null)
			hasExpndProps = true;
		return hasExpndProps;
	}


	/**
	 * Returns the major version number for this driver.
	 * @return int	This driver's major version number.
	 */
	public int getMajorVersion() {
		return 4;
	}

	/**
	 * Returns the minor version number for this driver.
	 * @return int	This driver's minor version number.
	 */
	public int getMinorVersion() {
		return 0;
	}

	/**
	 * Returns the name of this SABRE driver.
	 * @return String		HSSP Driver name.
	 */
	public String getName() {
		return getResourceString("DRIVER_NAME");
	}

	/**
	 * Gets information about the driver to assist an application desiring to provide a GUI-based tool
	 * for constructing a valid HSSP URL.
	 *
	 * @param url						String of the URL to inspect for information. May be null, in
	 *									which case the default URL is used.
	 * @param info						Standard Properties object that may contain TCP/IP protocol information.
	 * 
	 * @return SABREPropertyInfo[]		Array of infos containing the URL properties and the
	 *									legal choices for them
	 *
	 * @throws SABREException			Thrown when this method executes abnormally.
	 * @see	SABREPropertyInfo
	 * @see #generateURL
	 */
	public SABREPropertyInfo[] getPropertyInfo(String url, Properties info)	throws SABREException {

		Vector propInfos = new Vector();
		Properties settings = null;
		SABREPropertyInfo pi;

		// If we don't have a URL, sample instead from the default

		if (url != null)
			settings = parseURL(url, info);

		if (settings == null) {
			settings = parseURL(m_defaultURL, info);
			if (settings == null)
				settings = new Properties();
		}

		String subSubProtocol = settings.getProperty("subsubprotocol");
		pi =
			new SABREPropertyInfo(
					"subsubprotocol",
					subSubProtocol,
					getResourceString("PROP_NAME_SUBSUBPROTOCOL"),
					getResourceString("PROP_DESC_SUBSUBPROTOCOL"),
					true,
					new String[]{"uii_host", "uii_client", "uii_agency", "lmt_client"},
					0);
		propInfos.addElement(pi);

		String hostName = settings.getProperty("hostname");
		pi =
			new SABREPropertyInfo(
					"hostname",
					hostName,
					getResourceString("PROP_NAME_HOSTNAME"),
					getResourceString("PROP_DESC_HOSTNAME"),
					true,
					null,
					30);
		propInfos.addElement(pi);

	
		String portStr = null;
		if( settings.get("port") != null )
			portStr = settings.get("port").toString();
		int poolType = UII_HOST;
		int portNumber = 0;
		if( null == portStr || portStr.length() == 0 )
		{
			poolType = getPoolTypeFromSubSubProtocol( subSubProtocol );
			portNumber = getPortFromPoolType( poolType );
		}
		else
		{
			portNumber = Integer.parseInt(portStr);
		}
		pi =
			new SABREPropertyInfo(
					"port",
					Integer.toString(portNumber),
					getResourceString("PROP_NAME_PORT"),
					getResourceString("PROP_DESC_PORT"),
					true,
					null,
					5);
		propInfos.addElement(pi);
		
			
		
		LineIaTa lniata = (LineIaTa)settings.get("lniata");
		String lniataStr = (lniata != null ? lniata.toString() : null);
		boolean fLniataReq =
			"uii_client".equalsIgnoreCase(subSubProtocol)
				|| "uiiclient".equalsIgnoreCase(subSubProtocol)
				|| "lmt_client".equalsIgnoreCase(subSubProtocol)
				|| "lmtclient".equalsIgnoreCase(subSubProtocol)
				;
		pi =
			new SABREPropertyInfo(
					"lniata",
					lniataStr,
					getResourceString("PROP_NAME_LNIATA"),
					getResourceString("PROP_DESC_LNIATA"),
					fLniataReq,
					null,
					6);
		propInfos.addElement(pi);

		String profile = settings.getProperty("profile");
		pi =
			new SABREPropertyInfo(
					"profile",
					profile,
					getResourceString("PROP_NAME_PROFILE"),
					getResourceString("PROP_DESC_PROFILE"),
					true,
					null,
					6);
		propInfos.addElement(pi);

		String profileKey = settings.getProperty("profilekey");
		pi =
			new SABREPropertyInfo(
					"profilekey",
					profileKey,
					getResourceString("PROP_NAME_PROFILEKEY"),
					getResourceString("PROP_DESC_PROFILEKEY"),
					false,
					null,
					8);
		propInfos.addElement(pi);

		String cityCode = settings.getProperty("citycode");
		pi =
			new SABREPropertyInfo(
					"citycode",
					cityCode,
					getResourceString("PROP_NAME_CITYCODE"),
					getResourceString("PROP_DESC_CITYCODE"),
					false,
					null,
					8);
		propInfos.addElement(pi);

		String partition = settings.getProperty("partition");
		pi =
			new SABREPropertyInfo(
					"partition",
					partition,
					getResourceString("PROP_NAME_PARTITION"),
					getResourceString("PROP_DESC_PARTITION"),
					false,
					null,
					8);
		propInfos.addElement(pi);

		Boolean fSegOverride = (Boolean)settings.get("segoverride");
		String segOverride = (fSegOverride != null ? fSegOverride.toString() : "false");
		pi =
			new SABREPropertyInfo(
					"segoverride",
					segOverride,
					getResourceString("PROP_NAME_SEGOVERRIDE"),
					getResourceString("PROP_DESC_SEGOVERRIDE"),
					false,
					new String[]{"true", "false"},
					0);
		propInfos.addElement(pi);

		Boolean fEndToEndOpt = (Boolean)settings.get("endtoendopt");
		String endToEndOpt = (fEndToEndOpt != null ? fEndToEndOpt.toString() : "false");
		pi =
			new SABREPropertyInfo(
					"endtoendopt",
					endToEndOpt,
					getResourceString("PROP_NAME_ENDTOENDOPT"),
					getResourceString("PROP_DESC_ENDTOENDOPT"),
					false,
					new String[]{"true", "false"},
					0);
		propInfos.addElement(pi);

		Short sBBMode = (Short)settings.get("bbmode");
		String bbMode = (sBBMode != null ? sBBMode.toString() : "-1");
		pi =
			new SABREPropertyInfo(
					"bbmode",
					bbMode,
					getResourceString("PROP_NAME_BBMODE"),
					getResourceString("PROP_DESC_BBMODE"),
					false,
					null,
					0);
		propInfos.addElement(pi);

		Boolean embeddedEoms = (Boolean)settings.get("embeddedeoms");
		String sEmbeddedEoms = (embeddedEoms != null ? embeddedEoms.toString() : "true");
		pi =
			new SABREPropertyInfo(
					"embeddedeoms",
					sEmbeddedEoms,
					getResourceString("PROP_NAME_EMBEDDEDEOMS"),
					getResourceString("PROP_DESC_EMBEDDEDEOMS"),
					false,
					new String[]{"true", "false"},
					0);
		propInfos.addElement(pi);

		SABREPropertyInfo[] rval = new SABREPropertyInfo[propInfos.size()];
		propInfos.copyInto(rval);
		return rval;
	}

	/**
	 * Returns a well formed HSSP URL based upon the input.
	 * Properties holding their default values are left out of the URL.
	 *
	 * @param  propInfo			SABREPropertyInfo array, as returned by getPropertyInfo.
	 * @return	String			The HSSP URL
	 * 
	 * @throws SABREException	if a numeric value is not valid.
	 *
	 * @see #getPropertyInfo
	 */
	public String generateURL(SABREPropertyInfo[] propInfo) throws SABREException {
		Properties props = new Properties();
		props.put("protocol", "sabre");
		props.put("subprotocol", "hssp");
		String subSubProtocol = null;
		String port = null;

		for (int i = 0; i < propInfo.length; i++) {
			SABREPropertyInfo pi = propInfo[i];
			String name = pi.getName();
			String value = pi.getValue();
			if (value != null)
				value = value.trim();

			if (value == null || value.length() <= 0) {
				continue;
			}

			if ("subsubprotocol".equals(name)) {
				subSubProtocol = value;
				props.put(name, value);
			} else if ("port".equals(name)) {
				// Only put the port value into the hash if it is
				// not the default value. This is in order to
				// create a URL that is a little more refined.
				port = value;
			} else if ("lniata".equals(name) || "lockid".equals(name)) {
				// Only put a non-zero lniata or lockid valued in the hash
				try {
					long n = Long.parseLong(value, 16);
					if (n != 0)
						props.put(name, value);
				} catch (NumberFormatException nfe) {
					throw new SABREException(
						getResourceString(
							"INVALID_PROPERTY_VALUE",
							new Object[] { String.valueOf(name), String.valueOf(value)}),
						nfe);
				}
			} else if (
				"profile".equals(name)
					|| "profilekey".equals(name)
					|| "citycode".equals(name)
					|| "partition".equals(name)) {
				// Upper case profile, profilekey, CityCode, and partitions
				props.put(name, value.toUpperCase());
			} else if ("async".equals(name)) {
				// Only put the value in if it is false
				boolean f = (Boolean.valueOf(value)).booleanValue();
				if (!f)
					props.put(name, value);
			} else if (
				"deferconnect".equals(name)
					|| "segoverride".equals(name)
					|| "endtoendopt".equals(name)) {
				// Only put the value in if it is true
				boolean f = (Boolean.valueOf(value)).booleanValue();
				if (f)
					props.put(name, value);
			} else if ("lbcsd".equals(name) || "lblast".equals(name)) {
				//Only put value if != 0
				try {
					int n = Integer.parseInt(value);
					if (n != 0)
						props.put(name, value);
				} catch (NumberFormatException nfe) {
					throw new SABREException(
						getResourceString(
							"INVALID_PROPERTY_VALUE",
							new Object[] { String.valueOf(name), String.valueOf(value)}),
						nfe);
				}
			} else if ("bbmode".equals(name)) {
				//Only put value if != -1
				try {
					short s = Short.parseShort(value);
					if (s != -1)
						props.put(name, value);
				} catch (NumberFormatException nfe) {
					throw new SABREException(
						getResourceString(
							"INVALID_PROPERTY_VALUE",
							new Object[] { String.valueOf(name), String.valueOf(value)}),
						nfe);
				}
			/* embeddedeoms defaults to true; only put the value in if it is false */
			} else if ("embeddedeoms".equals(name)) {
				boolean f = (Boolean.valueOf(value)).booleanValue();
				if (!f)
					props.put(name, value);
			} else {
				props.put(name, value);
			}
		}
		// If port is simply the default value for the hssp protocol, don't bother specifying it in the url
		if (port != null) {
			try {
				int portNum = Integer.parseInt(port);
				if (((("uiihost".equals(subSubProtocol)
					|| "uii_host".equals(subSubProtocol))
					&& (portNum == UII_HOST_POOLED_PORT))
					|| ((("uiiclient".equals(subSubProtocol)
					|| "uii_client".equals(subSubProtocol))
					&& (portNum == UII_CLIENT_POOLED_PORT))
					|| ((("uiiagency".equals(subSubProtocol)
					|| "uii_agency".equals(subSubProtocol))
					&& (portNum == UII_AGENCY_POOLED_PORT))
					|| (("lmtclient".equals(subSubProtocol)
						|| "lmt_client".equals(subSubProtocol))
						&& (portNum == LMT_CLIENT_POOLED_PORT))))))
					port = null;

			} catch (NumberFormatException nfe) {
				throw new SABREException(
					getResourceString(
						"INVALID_PROPERTY_VALUE",
						new Object[] { "port", String.valueOf(port)}),
					nfe);
			}

			if (port != null)
				props.put("port", port);
		}

		URLFormat urlf = new URLFormat();
		return urlf.format(props);
	}

	/**
	 * Provides information about the defaults of the driver, not specific to an Url or hostname
	 *
	 * @return  Properties of the default values, or null if the properties file is not found				
	 * @throws  SABREException	Thrown when the properties file can't be loaded
	 */

	public Properties getDriverProperties() throws SABREException {
		String propsFileName = "hssp.properties";
		Properties rval = null;
		InputStream is = getClass().getResourceAsStream(propsFileName);

		if (is != null) {
			try {
				is = new BufferedInputStream(is);
				rval = new Properties();
				rval.load(is);
				is.close();
			} catch (IOException ioe) {
				throw new SABREException(getResourceString("CANT_LOAD_PROPS_FILE", new Object[] { propsFileName }), ioe);
			} finally {
				try { is.close(); } catch (IOException ioe) { /* Ignore this */ }
			}
		}
		return rval;
	}

	/**
	 * Translates a message structure, bound for a SABRE session, into a byte array
	 * for transmission to a SABRE host application. The payload is cleared before the message is written to it.
	 * The C1 and C2 bytes will be prepended to the message based on the fourth parameter.
	 *
	 * @param message 		Input. Actual SABRE message to be processed
	 * @param payLoad		Output. Created if null.
	 * @param codeset		Input. 0 for the SABRE (EBCDIC) codeset, otherwise the SABREManager character encoding is used
	 * @param fIncludeC1C2	if (true) then include C1 & C2, if (false) then exclude C1 & C2.
	 * @return				The payload
	 *
	 * @see #translatePayloadToMessage
	 */
	static ByteBuffer translateMessageToPayload(Message message, ByteBuffer payLoad, int codeset, boolean fIncludeC1C2) {
		
		if (payLoad == null) payLoad = new ByteBuffer(message.length() * 2);
		payLoad.setLength(0);
		
		try{
			if (codeset == 0) {
				// Process message. C1 and C2 go as one byte each, a zero one too (as text a NUL
				// would be dropped and the receiver's C1C2 would eat the first two text characters).
				if (fIncludeC1C2) {
					payLoad.append(message.getC1Byte());
					payLoad.append(message.getC2Byte());
				}
				
				// Translate message into SABRE codeset (EBCDIC)
				payLoad.append(Message.translateUnicodeToEBCDIC(message.getText()));			
			} else {
				if (fIncludeC1C2) {
					payLoad.append((byte)message.getC1());
					payLoad.append((byte)message.getC2());
				}
				payLoad.append(message.getText().getBytes(SABREManager.getCharacterEncoding()));
			}
		} catch (UnsupportedEncodingException uee) {
			Log.error("The message was not translated to EBCDIC", uee);
		}
		
		return payLoad;
	}

	/**
	 * Translates a SABRE payload into a Message structure.
	 *
	 * @param payLoad				Input. Message received from SABRE
	 * @param message				Output. Message translated from the payload
	 * @param fC1C2Suppressed		Input. (true) means the payload has no C1C2.
	 * @param codeset				Input. 0 for the SABRE (EBCDIC) codeset, otherwise the SABREManager character encoding is used
	 *
	 * @see #translateMessageToPayload
	 */
	static Message translatePayloadToMessage(ByteBuffer payLoad, Message message, boolean fC1C2Suppressed, int codeset) {
		if (message == null) message = new Message();

		// Extract C1 and C2 bytes
		if (!fC1C2Suppressed && payLoad.length() >= 2) {
			if (codeset == 0) {
				message.setC1Byte(payLoad.byteAt(0));
				message.setC2Byte(payLoad.byteAt(1));
			} else {
				message.setC1((char)(payLoad.byteAt(0) & 0xFF));
				message.setC2((char)(payLoad.byteAt(1) & 0xFF));
			}
			payLoad.deleteByteAt(0);
			payLoad.deleteByteAt(0);
		} else {
			if (codeset == 0) {
				message.setC1Byte((byte)0);
				message.setC2Byte((byte)0);
			} else {
				message.setC1('\u0000');
				message.setC2('\u0000');
			}
		}

		// Translate message into Unicode		
		try {
			if (codeset == 0)
				message.append(payLoad.toByteArray());
			else
				message.append(payLoad.toString(SABREManager.getCharacterEncoding()));
		} catch (UnsupportedEncodingException uee) {
			Log.error("The message was not translated to Unicode", uee);
		}

		return message;
	}

	/**
	 *	Returns the resource string with the given key.
	 *  @param	key		The resource string key.
	 *	@return			The resource string associated with this key.
	 */
	public static String getResourceString(String key) {
		return resource.getString(key);
	}

	/**
	 * Return the resource string associated with a given 
	 * key and format the string according to the values
	 * found in params.
	 * Do this by first getting the "raw" resource string  format it using the MessageFormat class.
	 *
	 * @param key		The resource string key.
	 * @param params	The parameters to be injected into the string.
	 * @return			The resource string associated with this key with all the params
	 *					injected into the string.
	 */
	public static String getResourceString(String key, Object[] params) {
		String tmpl = getResourceString(key);
		return MessageFormat.format(tmpl, params);
	}

	private boolean canConnect(String hostName, int port) {
	    boolean rval = false;
        SecurityManager securityManager = System.getSecurityManager();

        if (securityManager != null) {
            try {
                securityManager.checkConnect(hostName, port);
                rval = true;
            } catch (Exception ex) {
               // connect not permitted
            }
        } else {
            rval = true;
        }
        
        return rval;
	}

	/**
	 * Helper method for check if input property has to enabled/disabled
	 * based on input choice value.
	 *
	 * <br><br>Return:<br>
	 *	b is null if its not a choice property
	 *	b is true if the property needs to be enabled;
	 *	b is false if the property needs to be disabled
	 *
	 * @param choiceName 	Input
	 * @param choiceValue	Input
	 * @param propertyName	Input
	 * @return b			Null/True/False
	 *
	 */
	public static Boolean getEnableStatus( String choiceName, String choiceValue, String propertyName ) {
		Boolean rval = null;
		if( choiceName != null && choiceValue != null && propertyName != null ) {
			if( choiceName.equals( "subsubprotocol" ) ) {
				if( choiceValue.equals( "uii_host" ) || choiceValue.equals( "uiihost" ) ) {
					if( propertyName.equals( "subsubprotocol" ) || propertyName.equals( "hostname" ) 
							|| propertyName.equals( "profile" ) || propertyName.equals( "profilekey" ) || propertyName.equals( "citycode" ) 
							|| propertyName.equals( "partition" ) || propertyName.equals( "segoverride" ) ) {
						rval = new Boolean( true );
					}
					// disable other uii_host properties values
					else if( propertyName.equals( "lniata" ) || propertyName.equals( "lbhost" ) || propertyName.equals( "lbcsd" )
							|| propertyName.equals( "lblast" ) || propertyName.equals( "lbeventnum" ) ) {
						rval = new Boolean( false );
					}
				}
				else if( choiceValue.equals( "uii_client" ) || choiceValue.equals( "uiiclient" ) ) {
					if( propertyName.equals( "subsubprotocol" ) || propertyName.equals( "hostname" )  || propertyName.equals( "lniata" ) || propertyName.equals( "segoverride" ) ) {
						rval = new Boolean( true );
					}
					// disable other uii_client properties values
					else if( propertyName.equals( "profile" ) || propertyName.equals( "profilekey" ) || propertyName.equals( "citycode" ) || propertyName.equals( "partition" )
							|| propertyName.equals( "lbhost" ) || propertyName.equals( "lbcsd" ) || propertyName.equals( "lblast" ) ) {
								rval = new Boolean( false );
							}
				}
				else if( choiceValue.equals( "uii_agency" ) || choiceValue.equals( "uiiagency" ) ) {
					if( propertyName.equals( "subsubprotocol" ) || propertyName.equals( "profile" ) || propertyName.equals( "profilekey" ) || propertyName.equals( "citycode" ) || propertyName.equals( "partition" ) 
							|| propertyName.equals( "hostname" ) || propertyName.equals( "lbhost" ) || propertyName.equals( "lbcsd" ) || propertyName.equals( "lblast" ) || propertyName.equals( "lbeventnum" ) 
							|| propertyName.equals( "segoverride" ) ) {
								rval = new Boolean( true );
							}
					// disable other uii_agency properties values
					else if( propertyName.equals( "lniata" ) ) {
						rval = new Boolean( false );
					}
				}
				else if( choiceValue.equals( "lmt_client" ) || choiceValue.equals( "lmtclient" ) ) {
					if( propertyName.equals( "subsubprotocol" ) || propertyName.equals( "hostname" ) || propertyName.equals( "lniata" ) || propertyName.equals( "segoverride" ) ) {
						rval = new Boolean( true );
					}
					// disable other lmt_client properties values
					else if( propertyName.equals( "profile" ) || propertyName.equals( "profilekey" ) || propertyName.equals( "citycode" ) || propertyName.equals( "partition" )
							|| propertyName.equals( "lbhost" ) || propertyName.equals( "lbcsd" ) || propertyName.equals( "lblast" )|| propertyName.equals( "lbeventnum" ) ) {
								rval = new Boolean( false );
							}
				}
			}
		}

		return rval;
	}


	private Properties parseURL(String url, Properties overrideProps) throws SABREException {
		URLFormat urlf = new URLFormat();
		Properties rval = null;

		try {
			rval = (Properties)urlf.parseObject(url);
		}
		catch (ParseException pe) {
			throw new SABREException( getResourceString( "SYNTAX_ERROR_URL" ), pe );
		}

		if( rval != null ) {
			String protocol = rval.getProperty( "protocol" );
			String subProtocol = rval.getProperty( "subprotocol" );
			String subSubProtocol = rval.getProperty( "subsubprotocol" );
			String hostName = rval.getProperty( "hostname" );

			if( !"sabre".equalsIgnoreCase(protocol)
				|| !"hssp".equalsIgnoreCase(subProtocol)
				|| subSubProtocol == null
				|| hostName == null
				) {
					throw new SABREException
						(
						getResourceString
						(
							"SESS_CREATE_ERR",
							new Object[] { "protocol", protocol, "subprotocol", subProtocol, "subsubprotocol", subSubProtocol, "hostname", hostName }
						)
					);
				}
			int poolType = getPoolTypeFromSubSubProtocol( subSubProtocol );
			if(poolType == INVALID_POOL_TYPE)
			{
				throw new SABREException
				(
					getResourceString
					(
						"UNRECOGNIZED_HSSP_SUBPROTOCOL",
						new Object[] { String.valueOf(subSubProtocol) }
					)
				);
			}
			if (overrideProps != null) {
				// Expand rval with overrideProps
				Enumeration keys = overrideProps.keys();
				String key;
				Object value;
				while (keys.hasMoreElements()) {
					key = (String)keys.nextElement();
					value = overrideProps.get(key);
					//Overwrite values defined for the property, if present
					rval.put(key.toLowerCase(), value);
				}
				hostName = rval.getProperty( "hostname" );
			}

			int portNum = INVALID_PORT;
			Object port = rval.get("port");
			if (port != null && port instanceof String) {
				try {
					portNum = Integer.parseInt((String)port);

				} catch (NumberFormatException nfe) {
					throw new SABREException(getResourceString("INVALID_PROPERTY_VALUE", new Object[] { "port", port }), nfe);
				}
				rval.put("port", new Integer(portNum));				
			} else if (port != null && port instanceof Integer) {
				// A port given as an Integer is taken as it is
				 portNum = ((Integer)port).intValue();
			} else if (port != null) {
				throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "port", String.valueOf( port ) } ) );
			} else {
				portNum = getPortFromPoolType( poolType );
			}

			// The port must be between 1 and 65535
			if( portNum < 1 || portNum > 65535 ) {
				throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "port", String.valueOf( portNum ) } ) );
			}

			// Check the connect permission with the security manager, if any
			if (!canConnect(hostName, portNum)) {
				String message = getResourceString( "CANT_CONNECT_HOST_PORT", new Object[] { hostName, String.valueOf( portNum ) } );
				SABREException se = new SABREException( message );
				Log.error(message, se);
				throw se;
			}

			Object lineIaTa = rval.get( "lniata" );
			// If its a String, stuff it into a LineIaTa object instead.
			if (lineIaTa != null) {
				if (lineIaTa instanceof String) {
					LineIaTa ta = new LineIaTa((String)lineIaTa);
					rval.put("lniata", ta);
				} else if (!(lineIaTa instanceof LineIaTa)) {
					throw new SABREException(
						getResourceString("INVALID_PROPERTY_VALUE", new Object[] { "lniata", String.valueOf(lineIaTa) }));
				}
			}

			if(	(poolType == UII_CLIENT ||
					 poolType == LMT_CLIENT )
				&& lineIaTa == null )
			{
				throw new SABREException
				(
					getResourceString
					(
						"MUST_SUPPLY_LINEIATA"
					)
				);
			}

			// Validate the lock id as a hex string
            String lockID=rval.getProperty("lockid");
            if(lockID!=null){
                try{
                	long id	= Long.parseLong( lockID, 16 );
                    if( 0L > id || id > 4294967295L ) { 
                        throw new SABREException( new StringBuffer().append( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "lockid", lockID } ) ).append( " Must be between 0 and FFFFFFFF." ).toString() );
					}
					rval.put("lockid", SessionManager.sanitizeLockId(lockID));
                } catch(NumberFormatException nfe){
                    throw new SABREException(getResourceString("INVALID_PROPERTY_VALUE", new Object[] { "lockid", String.valueOf(lockID) }));
                }
            }

            Object oState = rval.get( "state" );
    		
    		if( oState != null) {
    			if( oState instanceof String ) {
    				rval.put( "state", new Integer( JCSAPIUtilities.intFromDecString( (String)oState ) ) );
    			}
    			else if( !( oState instanceof Integer ) ) {
    				throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "state", String.valueOf( oState ) } ) );
    			}
    			
        		int state = ((Integer)rval.get( "state" )).intValue();        		
            	if( !SessionHeader.isValidState( state ) ) {
    				throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "state", String.valueOf( oState ) } ) );
            	}
        	}

			Object o;

			String profile = rval.getProperty("profile");
			if (profile != null) {
				profile = profile.toUpperCase();
				rval.put("profile", profile);
			}

			if ((poolType == UII_HOST || poolType == UII_AGENCY)
				&& (profile == null || profile.trim().length() == 0))
			{
				throw new SABREException
				(
					getResourceString
					(
						"MUST_SUPPLY_PROFILE_NAME"
					)
				);
			}

			String profileKey = rval.getProperty("profilekey");
			if (profileKey != null) {
				profileKey = profileKey.toUpperCase();
				rval.put("profilekey", profileKey);
			}

			String cityCode = rval.getProperty("citycode");
			if(cityCode != null) {
				cityCode = cityCode.toUpperCase();
				rval.put("citycode", cityCode);
			}

			String partition = rval.getProperty( "partition" );
			if(partition != null) {
				partition = partition.toUpperCase();
				rval.put("partition", partition);
			}
			
			if ((o = rval.get("async")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("async", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "async", String.valueOf( o ) } ) );
				}
			}

			if ((o = rval.get("deferconnect")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("deferconnect", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "deferconnect", String.valueOf( o ) } ) );
				}
			}

			
			// Accumulation of the messages when the session is in the
			// ASYNC mode. (Asynchronous).
			if ((o = rval.get("accumulatemsg")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("accumulatemsg", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "accumulatemsg", String.valueOf( o ) } ) );
				}
			}
			
			if ((o = rval.get("throwsabreexceptions")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("throwsabreexceptions", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "throwsabreexceptions", String.valueOf( o ) } ) );
				}
			}

			if ((o = rval.get("segoverride")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("segoverride", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "segoverride", String.valueOf( o ) } ) );
				}
			}

			if ((o = rval.get("endtoendopt")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("endtoendopt", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "endtoendopt", String.valueOf( o ) } ) );
				}
			}

			String lbHost = rval.getProperty("lbhost");
			if (lbHost != null) {
				lbHost = lbHost.toUpperCase();
				rval.put("lbhost", lbHost);
			}
			if ((o = rval.get("lbcsd")) != null) {
				if (o instanceof String) {
					try {
						o = new Integer((String) o);
						rval.put("lbcsd", o);
					} catch (NumberFormatException nfe) {
						throw new SABREException(getResourceString("INVALID_PROPERTY_VALUE", new Object[] { "lbcsd", String.valueOf(o) }));
					}
				}
				else if (!(o instanceof Integer)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "lbcsd", String.valueOf( o ) } ) );
				}
			}
			if((o = rval.get("lblast")) != null) {
				if (o instanceof String) {
					try {
						o = new Integer((String) o);
						rval.put("lblast", o);
					} catch (NumberFormatException nfe) {
						throw new SABREException(getResourceString("INVALID_PROPERTY_VALUE", new Object[] { "lblast", String.valueOf(o) }));
					}
				}
				else if (!(o instanceof Integer)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "lblast", String.valueOf( o ) } ) );
				}
			}
			if((o = rval.get("lbeventnum")) != null) {
				if (o instanceof String) {
					try {
						o = new Integer((String) o);
						rval.put("lbeventnum", o);
					} catch (NumberFormatException nfe) {
						throw new SABREException(getResourceString("INVALID_PROPERTY_VALUE", new Object[] { "lbeventnum", String.valueOf(o) }));
					}
				}
				else if (!(o instanceof Integer)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "lbeventnum", String.valueOf( o ) } ) );
				}
			}			

			if ((o = rval.get("debug")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("debug", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "debug", String.valueOf( o ) } ) );
				}
			}

			if ((o = rval.get("bbmode")) != null) {
				if (o instanceof String) {
					try {
						o = new Short((String) o);
						rval.put("bbmode", o);
					} catch (NumberFormatException nfe) {
						throw new SABREException(getResourceString("INVALID_PROPERTY_VALUE", new Object[] { "bbmode", String.valueOf(o) }));
					}
				}
				else if (!(o instanceof Short)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "bbmode", String.valueOf( o ) } ) );
				}
			}

			// This logic is to handle the revive session property
			if ((o = rval.get("revivesession")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("revivesession", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "revivesession", String.valueOf( o ) } ) );
				}
			}

			// This logic is to handle the expanded url property
			if ((o = rval.get("expandedurl")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("expandedurl", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "expandedurl", String.valueOf( o ) } ) );
				}
			}

			// Always flag the load balancing values as hex strings
			rval.put("islbhexstring", "true");

			// This logic is to handle the keepalive property
			if ((o = rval.get("keepalive")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("keepalive", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "keepAlive", String.valueOf( o ) } ) );
				}
			}

			// This logic is to handle clearresponsemessagequeue property
			if ((o = rval.get("clearresponsemessagequeue")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("clearresponsemessagequeue", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "clearresponsemessagequeue", String.valueOf( o ) } ) );
				}
			}

			// This logic is to handle removesabrelisteners property
			if ((o = rval.get("removesabrelisteners")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("removesabrelisteners", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "removesabrelisteners", String.valueOf( o ) } ) );
				}
			}

			// This logic is to handle reviveignorelockid property
			if ((o = rval.get("reviveignorelockid")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("reviveignorelockid", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "reviveignorelockid", String.valueOf( o ) } ) );
				}
			}

			// This logic is to handle clearreferencesoncloseconnection property
			if ((o = rval.get("clearreferencesoncloseconnection")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("clearreferencesoncloseconnection", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "clearreferencesoncloseconnection", String.valueOf( o ) } ) );
				}
			}

			// This logic is to handle embeddedeoms property
			if ((o = rval.get("embeddedeoms")) != null) {
				if (o instanceof String) {
					o = Boolean.valueOf((String) o);
					rval.put("embeddedeoms", o);
				}
				else if (!(o instanceof Boolean)) {
					throw new SABREException( getResourceString( "INVALID_PROPERTY_VALUE", new Object[] { "embeddedeoms", String.valueOf( o ) } ) );
				}
			}
		}
		return rval;
	}

	public static int getPoolTypeFromSubSubProtocol( String subSubProtocol )
	{
		int poolType = INVALID_POOL_TYPE;
		if("uiiclient".equalsIgnoreCase(subSubProtocol)
			|| "uii_client".equalsIgnoreCase(subSubProtocol) )
		{
			poolType = UII_CLIENT;
		}
		else if( "lmtclient".equalsIgnoreCase(subSubProtocol)
						 || "lmt_client".equalsIgnoreCase(subSubProtocol) )
		{
			poolType = LMT_CLIENT;
		}
		else if( "uiiagency".equalsIgnoreCase(subSubProtocol)
						 || "uii_agency".equalsIgnoreCase(subSubProtocol) )
		{
			poolType = UII_AGENCY;
		}
		else if( "uiihost".equalsIgnoreCase(subSubProtocol) 
						 || "uii_host".equalsIgnoreCase(subSubProtocol) )
		{
			poolType = UII_HOST;
		}
		return poolType;
	}
	
	/**
	 * Determines if a desired HSSP session (defined by an HSSP property set) 
	 * is a pooled session.
	 *
	 * @param props	HSSP session properties.
	 * @return boolean			<b>true</b> means that this session is a pooled session
	 *							<b>false</b> means that this session is NOT a pooled session.
	 *
	 * @see #isPrinterSession
	 */
	public static boolean isPooledSession( Properties props )
	{
		boolean retVal = false;
		String subSubProtocol = props.getProperty( "subsubprotocol" );
		switch( getPoolTypeFromSubSubProtocol( subSubProtocol ) )
		{
			case UII_CLIENT:
				break;
			case LMT_CLIENT:
				break;
			case UII_AGENCY:
			case UII_HOST:
				retVal = true;
				break;
			default:
				break;
		}
		return retVal;
	}

	/**
	 * Determines if a desired HSSP session (defined by an HSSP property set) 
	 * is a printer session.
	 *
	 * @param props	HSSP session properties.
	 * @return boolean			<b>true</b> means that this session is a printer session
	 *							<b>false</b> means that this session is NOT a printer session.
	 *
	 * @see #isPooledSession
	 */
	public static boolean isPrinterSession( Properties props )
	{
		boolean retVal = false;
		String subSubProtocol = props.getProperty( "subsubprotocol" );
		switch( getPoolTypeFromSubSubProtocol( subSubProtocol ) )
		{
			case LMT_CLIENT:
				retVal = true;
				break;
			case UII_CLIENT:
			case UII_HOST:
			case UII_AGENCY:
			default:
				break;
		}
		return retVal;
	}

	public static String getDefaultSubSubProtocolFromPort( int port )
	{
		String subSubProtocol = "";
		if( port == 30031 )
		{
			subSubProtocol = "uii_client";
		}
		else if( port == 30051 )
		{
			subSubProtocol = "lmt_client";
		}
		else if( port == 30032 )
		{
			subSubProtocol = "uii_agency";
		}
		else if( port == 30030 )
		{
			subSubProtocol = "uii_host";
		}
		return subSubProtocol;
	}

	public static int getPortFromPoolType( int poolType )
	{
		int portNum = INVALID_PORT;
		if( poolType == UII_HOST )
		{
			portNum = UII_HOST_POOLED_PORT;
		}
		else if( poolType == UII_CLIENT )
		{
			portNum = UII_CLIENT_POOLED_PORT;
		}
		else if( poolType == UII_AGENCY )
		{
			portNum = UII_AGENCY_POOLED_PORT;
		}
		else if( poolType == LMT_CLIENT )
		{
			portNum = LMT_CLIENT_POOLED_PORT;
		}
		return portNum;
	}
	
	public static void setLoadBalancingFrequency( int frequency ) {
		m_loadBalancingFrequency = frequency;
	}
	public static int getLoadBalancingFrequency() {
		return m_loadBalancingFrequency ;
	}
	public static void setStartDNSMappingThread( boolean value ) {
		m_startDNSMappingThread = value;
	}
	public static boolean isDNSMappingTurnedOn() {
		return m_startDNSMappingThread;
	}
	public static void setConfigureAndWatchDNSFrequency( int frequency ) {
		m_configureAndWatchDNSFrequency = frequency;
	}
	public static int getConfigureAndWatchDNSFrequency() {
		return m_configureAndWatchDNSFrequency;
	}
	
	public static void setNumberOfIterationsToWipeBadHostsList( int number ) {
		m_numberOfIterationsToWipeBadHostsList = number;
	}
	public static int getNumberOfIterationsToWipeBadHostsList() {
		return m_numberOfIterationsToWipeBadHostsList;
	}

	public static boolean isHostInBlackListForBBRG( String dnsName, int port ) {
		String dnsMappedHost = DNSMapping.getHostnameMapping( dnsName, port );
		if ( dnsMappedHost == null ) dnsMappedHost = dnsName; // every mapped host is bad: check the name itself
		boolean retVal = isHostInList( dnsMappedHost.toUpperCase( ), m_blackListOfHostsForBBRG_CompiledPatterns ) 
		                && !isHostInList( dnsMappedHost.toUpperCase( ), m_whiteListOfHostsForBBRG_CompiledPatterns );
		if ( retVal && Log.isDebugEnabled( )){
			Log.debug( new StringBuffer( )
				.append( "Host " )
				.append( dnsMappedHost )
				.append( " is registered in BBRG Blacklist. JCSAPI version " )
				.append( SABREManager.getVersionString( ))
				.toString( ));
		}
		return retVal;
	}
	
	private static boolean isHostInList ( String dnsName, List patterns ) {
		boolean retVal = false;
		
		for ( int i = 0; i < patterns.size( ); i++ ) {
			Pattern pattern = (Pattern)patterns.get( i );
			Matcher matcher = pattern.matcher( dnsName );
			
			if ( retVal = matcher.matches( ))
				break;
		}
		
		return retVal;
	}

	static Class hsspDriverClass;
	static Class classForName(String s) {
		try{
			return Class.forName(s);
		} catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
