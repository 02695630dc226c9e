/*
 * Supplies a fixed table of message texts as a java.util ResourceBundle. The getContents method
 * hands the static contents array to ListResourceBundle, which turns each key and text pair into a
 * lookup entry. Code calling getString with a key such as NO_CONNECTION gets back "No connection
 * to SABSERV". Keys are plain, case-sensitive strings. Texts for the CSA_ and DEV_ keys start with
 * a "SABSERV:" prefix, while the general keys further down mostly do not. Several texts hold
 * numbered slots such as {0} and {1}, in java.text.MessageFormat style, for values filled in when
 * the message is formatted.
 */
package com.zendanix.jsapi.sabserv;

import java.util.ListResourceBundle;

/**
 *  This class implements the list of all the error messages.
 *  These messages will later be retrieved by using their corresponding
 *  message keys.
 *  The list may be internationalized to support different languages.
 */
public class TextResource
	extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this on the first key lookup and builds its key map from the
     * returned rows, so the order of rows has no effect on which text a key finds. If a key is in
     * neither this table nor a parent bundle, ResourceBundle.getString throws
     * MissingResourceException rather than returning null. A locale-specific subclass named after
     * this class, for example TextResource_fr, can supply its own texts for some keys.
     * ResourceBundle.getBundle then falls back to this class for the keys that subclass lacks. The
     * method is public here, although the superclass declares it protected.
     */
    public Object[][] getContents()
    {
    	// Returns the shared static array itself, not a copy, so there is one table for all
    	// instances. A row replaced through this reference would change the text for every later
    	// bundle that loads from it. Bundles that have already built their map keep the texts they
    	// read at load time, because ListResourceBundle reads the rows once.
    	return contents;
    }

    /**
     * Each row must be a two-element array: a String key at index 0 and its message at index 1.
     * ListResourceBundle treats the first element as a String, so a key of any other type would
     * fail when the map is built. Where the same key appears twice, as DEV_NO_APPNAME and
     * DEV_ENDSYSTEM_INVALID do, the bundle keeps a single text for it, so only one of the two
     * wordings can ever be returned. Slots are numbered from zero by argument position. Formatting
     * CANT_CONNECT_HOST_PORT with the strings gw1 and 8080 gives "Cannot connect to host gw1 on
     * port 8080.". Texts without slots come back unchanged.
     */
    static final Object[][] contents =
    {  
    	{ "CANT_CONNECT_HOST_PORT",
		    "Cannot connect to host {0} on port {1}." },

	    { "CANT_FIND_PROPS_FILE",
		    "Cannot find properties file: {0}" },

	    { "CANT_LOAD_PROPS_FILE",
		    "Cannot load properties file: {0}" },

	    { "CMD_TIMED_OUT",
		    "Command timed out, no response from SABSERV" },
		    
		{ "CSA_BAD_OPTION", "SABSERV: Bad option passed" },
		{ "CSA_BUFFERFUL", "SABSERV: Read buffer is fuill" },
		{ "CSA_COMM_ERROR_RECONNECT", "SABSERV: Communication error, re-establish session" },
		{ "CSA_COMM_ERROR_RETRY", "SABSERV: Communication error, retry later" },
		{ "CSA_CONNECT_REFUSED", "SABSERV: Connection refused by service provider" },
		{ "CSA_HOSTLOST", "SABSERV: Connection to host lost" },
		{ "CSA_HOST_INPUT_LIMIT_EXCEEDED", "SABSERV: Input limit for this session exceeded" },
		{ "CSA_HOST_INTERNAL_ERROR", "SABSERV: An unkown error occurred in CSAPI" },
		{ "CSA_HOST_INVALID_RESOURCE", "SABSERV: LNIATA or Class Name is invalid" },
		{ "CSA_HOST_NO_RESOURCE_AVAILABLE", "SABSERV: LNIATA's are unavailable" },
		{ "CSA_HOST_RESOURCE_IN_USE", "SABSERV: LNIATA in use" },
		{ "CSA_HOST_TERMINATED_BY_SYSADMIN", "SABSERV: Sys Admin blocking access to host" },
		{ "CSA_HOST_TERMINATED_SESSION", "SABSERV: Host terminated session" },
		{ "CSA_HOST_TERMINATED_SESSION_INACTIVITY", "SABSERV: Session terminated due to inactivity" },
		{ "CSA_HOST_TERMINATED_SESSION_RESOURCES", "SABSERV: Host terminated dues to insufficient resources" },
		{ "CSA_HOST_UNABLE_TO_REGISTER", "SABSERV: Unable to regsiter with gateway" },
		{ "CSA_HOST_UNKNOWN_ERROR", "SABSERV: Unknown error from host" },
		{ "CSA_HOST_WAITING_ON_CONNECTION", "SABSERV: Service Provider waiting for connection" },
		{ "CSA_INVALID_CONFIG", "SABSERV: CSAPI invalid configuration" },
		{ "CSA_NOT_DATA", "SABSERV: No data received" },
		{ "CSA_NOT_IMPLEMENTED", "SABSERV: Function not implemented" },
		{ "CSA_NO_CONNECT", "SABSERV: No connection created yet" },
		{ "CSA_NO_HOST_AVAILABLE", "SABSERV: CSAPI unable to connect to host" },
		{ "CSA_SPLOST", "SABSERV: Connection to Gateway/FE lost" },
		{ "CSA_TIMEOUT", "SABSERV: Timed out" },
		{ "CSA_UKNOWN", "SABSERV: Unknown error recvd from GW/FE" },
		{ "CSA_WAITING", "SABSERV: CSAPI waiting for response" },

	    { "DEF_PROPS_LOADED",
		    "SABSERV: Default properties file loaded." },
			    
		{ "DEV_ACCUMULATE-FAIL", "SABSERV: Accumulate failed" },
		{ "DEV_ALREADY_CONNECTED", "SABSERV: Device already connected" },
		{ "DEV_APPNAME_INVALID", "SABSERV: Invalid Application name" },
		{ "DEV_BINARYMODE_FAIL", "SABSERV:  Binary Mode failed" },
		{ "DEV_CONFIG_BAD_PARAMETER", "SABSERV: Bad parameter for config" },
		{ "DEV_CONFIG_ENTRY_NOT_FOUND", "SABSERV: Config entry not found" },
		{ "DEV_CONFIG_ERROR", "SABSERV: Configuration Error" },
		{ "DEV_CONNECT_IN_PROGRESS", "SABSERV: Connection in progress" },
		{ "DEV_CONN_TIMED_OUT", "SABSERV: Connection timed out" },
		{ "DEV_DISCONNECTED", "SABSERV: The connection is down" },
		{ "DEV_DISCONNECT_IN_PROGRESS", "SABSERV: A Disconnect in progress" },
		{ "DEV_ENDSYSTEM_INVALID", "SABSERV: End system invlaid for this session" },
		{ "DEV_ENDSYSTEM_INVALID", "SABSERV: Invalid Endsystem name" },
		{ "DEV_ERR_CREATING_OBJECT", "SABSERV: Connection object could not be created" },
		{ "DEV_ERR_GETTING_DATA", "SABSERV: Could not get data from queue" },
		{ "DEV_ERR_SENDING", "SABSERV:  Unable to send data" },
		{ "DEV_FAILED", "SABSERV: Device failed" },
		{ "DEV_LINE_DOWN", "SABSERV: The connection is currently down" },
		{ "DEV_LOCK_FAIL", "SABSERV: Lock failed" },
		{ "DEV_MONITOR_FAIL", "SABSERV: Monitor request failed" },
		{ "DEV_MORE", "SABSERV: There is more data in the queue" },
		{ "DEV_NETWORK_DOWN", "SABSERV: Network failed" },
		{ "DEV_NOT_IMPLEMENTED", "SABSERV:  Device not implemented" },
		{ "DEV_NOT_LOCKED", "SABSERV: The app has not locked the session" },
		{ "DEV_NOT_READY", "SABSERV: Device not ready to send/rec data" },
		{ "DEV_NOT_TERMINALTYPE", "SABSERV: Not Terminal type" },
		{ "DEV_NO_APPNAME", "SABSERV: No Application Name specified" },
		{ "DEV_NO_APPNAME", "SABSERV: No application name was specified" },
		{ "DEV_NO_CONNECTION", "SABSERV: There is not valid connection" },
		{ "DEV_NO_DATA", "SABSERV: No data in receive buffer" },
		{ "DEV_NO_DEFAULT_ENDSYSTEM", "SABSERV: No default end system associated with session" },
		{ "DEV_NO_DEFAULT_SESSION", "SABSERV: No default session associated with app name." },
		{ "DEV_NO_ROUTE", "SABSERV: No route specified under end system" },
		{ "DEV_RELEASE_MESSAGE_QUEUE_FAIL", "SABSERV: Release Message Queue failed" },
		{ "DEV_SBT_APPHEADER_FAIL", "SABSERV:  SBT appheader failed" },
		{ "DEV_SESSION_INVALID", "SABSERV: Invalid Session name" },
		{ "DEV_SETDEVICETYPE_FAIL", "SABSERV:  Set Device Type failed" },
		{ "DEV_SINGLE_CONNECTION_ONLY", "SABSERV: The printer device is allowed 1 connection only" },
		{ "DEV_SOCKET_CLOSE", "SABSERV: Socket closed" },
		{ "DEV_SOCKET_CONNECT_FAIL", "SABSERV: Socket connect failure" },
		{ "DEV_SOCKET_CREATE_FAIL", "SABSERV: Unable to create socket" },
		{ "DEV_SOCKET_ERROR", "SABSERV: Socket error" },
		{ "DEV_SUCCESS", "SABSERV: Device success" },
		{ "DEV_SYSTEM_UNAVAILABLE", "SABSERV: System unavailable" },
		{ "DEV_TRANSLATE_FAIL", "SABSERV: Translate failed" },
		{ "DEV_UNKNOWN_ERROR", "SABSERV: Unknown error" },
		{ "DEV_UNLOCK_FAIL", "SABSERV: UnLock failed" },


	    // Firewall messages

	    { "FW_CONN_FAIL_EXCEPT",
		    "I/O failure: cannot contact firewall" },


	    

	    { "HOSTNAME_MUST_BE_SUPPLIED",
		    "Host name must be supplied." },


	    // General Purpose messages.

	    { "INVALID_PARAMETERS",
		    "Invalid parameters to connect to SABSERV" },

	    { "INVALID_VALUE_FOR_PORT",
		    "Invalid value for port: {0}" },
    
	    { "INV_PACKET_FMT", 
	    	"Invalid packet format from SABSERV" },

	    { "INV_PACKET_FORMAT", 
	    	"Invalid packet format from SABSERV" },

	    { "JNIREG_DLL_MISING",
		    "\"JNIREG.DLL\" is either not present or not in the"
		    + " \"System Path\"." },

	    { "LNIATA_FAILED",
		    "Unable to create LNIATA or resource" },


	    { "NESTED_EXCEPT",
		    "Nested exception: {0}" },

	    { "NO_CONNECTION",
		    "No connection to SABSERV" },

	    { "NOT_IN_LEGACY_MODE",
		    "Not Running in Legacy Mode (No MDBCSAPI key Or "
		    + "Default Session Key not set in the Registry)." },

	    { "OVRD_PROPS_LOADED",
		    "SABSERV : Override properties file loaded." },

	    { "READ_FAIL",
		    "I/O failure: cannot read packet from SABSERV." },

	    { "RECVD_DATA_FROM_OFEP",
		    "Received Data from OFEP on Line/IA/TA {0}." },

	    { "REQ_SP_DOES_NOT_MATCH",
		    "\"requiredProvider\" URL parameter doesn't match with the"
		    + " \"Service Provider\" key value of the current session." },


	    { "SABSERV_CONNECT_FAIL",
		    "I/O failure: cannot contact SABSERV." },

	    { "SABSERV_CONTACT",
		    "SABSERV ({0}) contacted on port {1}." },

	    { "SABSERV_ERROR",
		    "Error from SABSERV: {0}" },

	    { "SABSERV_SHARED_ACCESS_DENIED",
		    "SABSERV: Session was previously created as"
		    + " sharable=false. Unable to honor a request for"
		    + " shared access." },
    
	    { "SABSERV_UNSHARED_ACCESS_DENIED",
		    "SABSERV: Session was previously created. Unable"
		    + " to honor a request for unshared access." },
		    
	    { "SEND_FAIL", 
	    	"I/O failure: cannot send packet to SABSERV." },
	    	
	    { "SEND_LOOPBACK_FAIL", 
	    	"I/O failure: cannot send loopback packet to SABSERV." },

	    { "SENT_DATA_TO_OFEP",
		    "Sent Data to OFEP on Line/IA/TA {0}." },

	    { "SESS_CLOSED",
		    "The session is closed." },

	    { "SESS_DISC_CLOSE",
		    "Session disconnected due to a close() call." },

	    { "SESS_DISC_EXCEPT",
		    "Session disconnected due to a SABREException ({0})." },

	    { "SESS_DISC_NOT_ALIVE",
		    "Session disconnected due to a keep-alive timeout." },

	    { "SESS_ESTABLISH",
		    "Session established with Line/IA/TA {0}." },

	    { "SESS_REOPENED",
		    "The session has been re-opened" },

	    { "SESS_REQUEST_FAILED",
		    "Unable to send connection request to SABSERV" },



	    { "TOO_MANY_ARGS",
		    "Too many arguments." },
    
    	{ "UNABLE_TO_MARSHAL",
    		"Unable to marshal data" },

	    { "UNKNOWN_ERROR",
		    "Received an unkown error code from SABSERV" },

	    { "UNKNOWN_HOST",
		    "Unknown host: cannot contact SABSERV at {0}" },

	    { "UNK_HOST",
		    "Unknown host: cannot contact host at {0}." },

	    { "UNK_HOST_FW",
		    "Unknown Host/Port: cannot contact Firewall" },

	    { "USE_CLASS_OR_LNIATA",
		    "Must specify either 'Class' or 'Line/IA/TA'." },

    	{ "WAIT_INTERRUPTED",
    		"Wait interrupted exception" },

	    { "WRONG_PACKET_TYPE",
		    "Expected CONFIG from OFEP, received packet type: {0}" },

	    { "WRONG_VERSION",
		    "Wrong version: {0}" },
    };
}
