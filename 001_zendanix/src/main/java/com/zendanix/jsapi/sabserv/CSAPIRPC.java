/*
 * Defines the constants of the RPC link: the header size, method dispatch ids, parameter data-type
 * ids, device types and log levels. It also holds two lookup tables built once and shared by every
 * instance. The parameter table maps a dispatch id to a spec string, and getParamCount and
 * getParamTypes parse that string into a count and a list of type ids. The error table maps a
 * 16-bit code to a symbolic name for getCSAPIError. The byte-order helpers reverse the bytes of
 * integers that the marshaller subclass and the parameter classes write and read.
 */
package com.zendanix.jsapi.sabserv;

import java.util.Hashtable;
import java.util.Vector;

/**
 * CS API RPC. 
 */
class CSAPIRPC {
    
    /**
     * sendMethod sends this version as the first int of each packet header.
     */
    protected static final int CSAPIRPC_PROTOCOL_VERSION = 1;
    /**
     * The header is three 4-byte ints (version, total packet length, method id), 4 × 3 = 12.
     * sendMethod starts the packet length at this value and then adds each parameter's typeLength.
     */
    protected static final int CSAPIRPC_PROTOCOL_HEADER_LENGTH = 12;
    
    /**
     * Dispatch ids go in the header's third int and are also the keys of the parameter table
     * below.
     */
    protected static final int DISP_ID_ConnectToHost_REQUEST = 0x01;
    protected static final int DISP_ID_DisconnectFromHost_REQUEST = 0x02;
    protected static final int DISP_ID_SendString_REQUEST = 0x03;

    protected static final int DISP_ID_GetLastProtocolError_REQUEST = 0x04;
    protected static final int DISP_ID_GetLastProtocolError_RESPONSE = 0x05;
    protected static final int DISP_ID_GetLastErrorMessage_REQUEST = 0x06;
    protected static final int DISP_ID_GetLastErrorMessage_RESPONSE = 0x07;
    protected static final int DISP_ID_GetLastProtocolErrorMessage_REQUEST = 0x08;
    protected static final int DISP_ID_GetLastProtocolErrorMessage_RESPONSE = 0x09;
    /**
     * LoopbackMessage_REQUEST has no parameter-table entry, so getParamCount returns -1 and
     * getParamTypes returns null for it. The loopback ids that do have entries are
     * SendLoopback_REQUEST and OnSendLoopback_EVENT.
     */
    protected static final int DISP_ID_LoopbackMessage_REQUEST = 0x0A;
    protected static final int DISP_ID_OnSendLoopback_EVENT = 0x0B;
    protected static final int DISP_ID_AccumulateMessages_REQUEST = 0x0C;
    protected static final int DISP_ID_AccumulateMessages_RESPONSE = 0x0D;
    protected static final int DISP_ID_TranslateMessages_REQUEST = 0x0E;
    protected static final int DISP_ID_TranslateMessages_RESPONSE = 0x0F;
    protected static final int DISP_ID_ChangeSystem_REQUEST = 0x10;
    protected static final int DISP_ID_ChangeSystem_RESPONSE = 0x11;

    protected static final int DISP_ID_DisconnectEndSystem_REQUEST = 0x12;
    protected static final int DISP_ID_DisconnectEndSystem_RESPONSE = 0x13;
    protected static final int DISP_ID_MonitorConnection_REQUEST = 0x14;
    protected static final int DISP_ID_MonitorConnection_RESPONSE = 0x15;
    protected static final int DISP_ID_ReleaseWaitingMessages_REQUEST = 0x16;
    protected static final int DISP_ID_ReleaseWaitingMessages_RESPONSE = 0x17;
    /**
     * The SetDefaultEndSystem and GetDefaultEndSystem ids, 0x18 through 0x1B, have no
     * parameter-table entry either, so lookups for them give -1 and null.
     */
    protected static final int DISP_ID_SetDefaultEndSystem_REQUEST = 0x18;
    protected static final int DISP_ID_SetDefaultEndSystem_RESPONSE = 0x19;
    protected static final int DISP_ID_GetDefaultEndSystem_REQUEST = 0x1A;
    protected static final int DISP_ID_GetDefaultEndSystemResponse = 0x1B;

    /**
     * Numbering jumps from 0x1B to 0x24; no ids in between are defined here.
     */
    protected static final int DISP_ID_GetStatusPROPERTY_REQUEST = 0x24;
    protected static final int DISP_ID_GetStatusPROPERTY_RESPONSE = 0x25;

    /**
     * In the table, most events carry "2 6 3", a bool and an unsigned short. OnReceive and
     * OnSITAReceive carry "2 1 3", a string and an unsigned short.
     */
    protected static final int DISP_ID_OnConnect_EVENT = 0x26;
    protected static final int DISP_ID_OnDisconnect_EVENT = 0x27;
    protected static final int DISP_ID_OnSend_EVENT = 0x28;
    protected static final int DISP_ID_OnReceive_EVENT = 0x29;

    protected static final int DISP_ID_OnSITAReceive_EVENT = 0x2A;
    protected static final int DISP_ID_OnSABREAvailable_EVENT = 0x2B;
    protected static final int DISP_ID_OnResource_EVENT = 0x2C;
    /**
     * Lock and Unlock each pair a parameterless REQUEST with an EVENT carrying a bool and an
     * unsigned short.
     */
    protected static final int DISP_ID_Lock_REQUEST = 0x2D;
    protected static final int DISP_ID_Lock_EVENT = 0x2E;
    protected static final int DISP_ID_Unlock_REQUEST = 0x2F;
    protected static final int DISP_ID_Unlock_EVENT = 0x30;
    protected static final int DISP_ID_SendLoopback_REQUEST = 0x31;
    /**
     * 0x32 is skipped between SendLoopback_REQUEST and EnableBinaryMode_REQUEST.
     */
    protected static final int DISP_ID_EnableBinaryMode_REQUEST = 0x33;
    protected static final int DISP_ID_EnableBinaryMode_RESPONSE = 0x34;

    /**
     * The log request takes a long and then a string ("2 4 1"); 0x35 and 0x36 are not defined
     * here.
     */
    protected static final int DISP_ID_LOG_REQUEST = 0x37;    

    /**
     * Terminal type 
     */
    protected static final short TERMINALTYPE = 1;
    
    /**
     * Printer type 
     */
    protected static final short PRINTERTYPE = 2;

    /**
     * AsyncMini type 
     */
    protected static final short ASYNCMINITYPE = 3;

    /**
     * DEGAS type 
     */
    protected static final short DEGASTYPE = 4;

    /**
     * Each getParamTypes call puts a new Vector here, fills it and returns it.
     */
    private Vector paramType = new Vector();

    /*** CSAPI RPC DATA TYPES ** ** ** ** */

    /**
     * TypeId for a string datatype. 
     */
    protected static final int CSAPI_RPC_STRING = 1;

    /**
     * Short datatype 
     */
    protected static final int CSAPI_RPC_SHORT = 2;

    /**
     * unsigned short datatype 
     */
    protected static final int CSAPI_RPC_USHORT = 3;

    /**
     * long datatype 
     */
    protected static final int CSAPI_RPC_LONG = 4;

    /**
     * unsigned long datatype 
     */
    protected static final int CSAPI_RPC_ULONG = 5;

    /**
     * boolean datatype 
     */
    protected static final int CSAPI_RPC_BOOL = 6;

    /**
     * blob datatype 
     */
    protected static final int CSAPI_RPC_BLOB = 7;

    //---------------------------------------------------------------
    // Maximum number of parameters used with an RPC call.
    //--------------------------------------------------------------
    static final int MAX_PARAMS = 5;

    protected static final int SABSERV_PORT = 1001;

    /**
     * General log levels
     */
    public static final int logLevelALL = 0x80000000;

    /**
     * TRACE level 
     */
    public static final int logLevelTRACE = 0x00001388;

    /**
     * DEBUG level 
     */
    public static final int logLevelDEBUG = 0x00002710;

    /**
     * INFO level
     */
    public static final int logLevelINFO = 0x00004e20;

    /**
     * WARN level
     */
    public static final int logLevelWARN = 0x00007530;

    /**
     * ERROR level  
     */
    public static final int logLevelERROR = 0x00009c40;

    /**
     * FATAL level  
     */
    public static final int logLevelFATAL = 0x0000c350;

    /**
     * OFF level 
     */
    public static final int logLevelOFF = 0x7fffffff;

    /**
     * This inner class holds the hashtables that are shared by all
     * instances of the CSAPIRPC class.  The single instance is created
     * when the holder class is first used, not when CSAPIRPC is loaded.
     */
    private static class CSAPIRPCHolder {

        // Hashtables used to keep the Parameter count and type for a given
        // method
        private Hashtable params = new Hashtable();
        
        /**
         * Keys are Short objects. Hashtable matches keys with equals, and a Short never equals an
         * Integer of the same value, so lookups must box the code as a Short.
         */
        private Hashtable csapiErrors = new Hashtable();
        
        // singleton instance 
        private static final CSAPIRPCHolder INSTANCE = new CSAPIRPCHolder();

        /**
         * This constructor initializes the hashtables as soon as this class
         * is loaded.
         */
        private CSAPIRPCHolder() {
            // Each spec is "count t1 t2 ...", with single characters separated by spaces and type
            // ids taken from the CSAPI_RPC_* constants. "2 6 3" means two parameters: a bool (6),
            // then an unsigned short (3).
            params.put(new Integer(CSAPIRPC.DISP_ID_OnConnect_EVENT), "2 6 3");    
            // OnResource carries three parameters: a bool, a string and an unsigned short.
            params.put(new Integer(CSAPIRPC.DISP_ID_OnResource_EVENT), "3 6 1 3"); 
            params.put(new Integer(CSAPIRPC.DISP_ID_OnSend_EVENT), "2 6 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_OnReceive_EVENT), "2 1 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_TranslateMessages_REQUEST), "1 6");
            params.put(new Integer(CSAPIRPC.DISP_ID_TranslateMessages_RESPONSE), "2 6 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_AccumulateMessages_REQUEST), "1 6");
            params.put(new Integer(CSAPIRPC.DISP_ID_AccumulateMessages_RESPONSE), "2 6 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_OnDisconnect_EVENT), "2 6 3");
            // A "0" spec gives a count of 0, so getParamTypes returns an empty Vector rather than
            // null.
            params.put(new Integer(CSAPIRPC.DISP_ID_Lock_REQUEST), "0"); 
            params.put(new Integer(CSAPIRPC.DISP_ID_Lock_EVENT), "2 6 3"); 
            params.put(new Integer(CSAPIRPC.DISP_ID_Unlock_REQUEST), "0");
            params.put(new Integer(CSAPIRPC.DISP_ID_Unlock_EVENT), "2 6 3"); 
            params.put(new Integer(CSAPIRPC.DISP_ID_MonitorConnection_REQUEST), "1 6");
            params.put(new Integer(CSAPIRPC.DISP_ID_MonitorConnection_RESPONSE), "2 6 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_ReleaseWaitingMessages_REQUEST), "0");
            params.put(new Integer(CSAPIRPC.DISP_ID_ReleaseWaitingMessages_RESPONSE), "2 6 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_GetLastErrorMessage_REQUEST), "0");
            // "1 1" is one string parameter, used by both text-message responses.
            params.put(new Integer(CSAPIRPC.DISP_ID_GetLastErrorMessage_RESPONSE), "1 1");
            params.put(new Integer(CSAPIRPC.DISP_ID_GetLastProtocolError_REQUEST), "0"); 
            // The protocol error code comes back as a single unsigned short.
            params.put(new Integer(CSAPIRPC.DISP_ID_GetLastProtocolError_RESPONSE), "1 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_GetLastProtocolErrorMessage_REQUEST), "0"); 
            params.put(new Integer(CSAPIRPC.DISP_ID_GetLastProtocolErrorMessage_RESPONSE), "1 1");
            params.put(new Integer(CSAPIRPC.DISP_ID_ChangeSystem_REQUEST), "1 1");
            params.put(new Integer(CSAPIRPC.DISP_ID_ChangeSystem_RESPONSE), "2 6 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_DisconnectEndSystem_REQUEST), "1 1");
            params.put(new Integer(CSAPIRPC.DISP_ID_DisconnectEndSystem_RESPONSE), "2 6 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_OnSABREAvailable_EVENT), "2 6 3");
            // ConnectToHost takes four parameters: two strings, a bool, then a signed short (2).
            params.put(new Integer(CSAPIRPC.DISP_ID_ConnectToHost_REQUEST), "4 1 1 6 2");
            params.put(new Integer(CSAPIRPC.DISP_ID_SendString_REQUEST), "1 1");
            params.put(new Integer(CSAPIRPC.DISP_ID_DisconnectFromHost_REQUEST), "0");
            params.put(new Integer(CSAPIRPC.DISP_ID_SendLoopback_REQUEST), "1 1");
            params.put(new Integer(CSAPIRPC.DISP_ID_OnSendLoopback_EVENT), "2 6 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_OnSITAReceive_EVENT), "2 1 3");
            params.put(new Integer(CSAPIRPC.DISP_ID_GetStatusPROPERTY_REQUEST), "0");
            // The status response is a single signed short (2), unlike the unsigned shorts used by
            // most responses.
            params.put(new Integer(CSAPIRPC.DISP_ID_GetStatusPROPERTY_RESPONSE), "1 2");
            // The binary-mode request takes one bool, and its response has the common bool plus
            // unsigned short shape.
            params.put(new Integer(CSAPIRPC.DISP_ID_EnableBinaryMode_REQUEST), "1 6");
            params.put(new Integer(CSAPIRPC.DISP_ID_EnableBinaryMode_RESPONSE), "2 6 3");
            // The log request's spec lists a long (4) and then a string (1).
            params.put(new Integer(CSAPIRPC.DISP_ID_LOG_REQUEST), "2 4 1");

            // Here we hold a list of the possible SabServ api errors. 
            
            // API Configuration Errors
            csapiErrors.put(new Short((short)0x01), "DEV_CONFIG_ERROR");
            csapiErrors.put(new Short((short)0x02), "DEV_CONFIG_ENTRY_NOT_FOUND");
            csapiErrors.put(new Short((short)0x03), "DEV_CONFIG_BAD_PARAMETER");
            
            // API Errors
            csapiErrors.put(new Short((short)0x04), "DEV_APPNAME_INVALID");
            csapiErrors.put(new Short((short)0x05), "DEV_SESSION_INVALID");
            csapiErrors.put(new Short((short)0x06), "DEV_ENDSYSTEM_INVALID");
            csapiErrors.put(new Short((short)0x07), "DEV_NO_APPNAME");
            csapiErrors.put(new Short((short)0x08), "DEV_NO_DEFAULT_SESSION");
            csapiErrors.put(new Short((short)0x09), "DEV_NO_ROUTE");
            csapiErrors.put(new Short((short)0x0a), "DEV_NO_DEFAULT_ENDSYSTEM");
            csapiErrors.put(new Short((short)0x0b), "DEV_ERR_CREATING_OBJECT");
            
            // Connection Status Errors
            csapiErrors.put(new Short((short)0x0c), "DEV_DISCONNECTED");
            csapiErrors.put(new Short((short)0x0d), "DEV_LINE_DOWN");
            csapiErrors.put(new Short((short)0x0e), "DEV_NO_CONNECTION");
            csapiErrors.put(new Short((short)0x0f), "DEV_CONN_TIMED_OUT");
            csapiErrors.put(new Short((short)0x10), "DEV_ALREADY_CONNECTED");
            
            // Data Errors
            csapiErrors.put(new Short((short)0x11), "DEV_NO_DATA");
            csapiErrors.put(new Short((short)0x12), "DEV_ERR_GETTING_DATA");
            
            // Generic Errors
            csapiErrors.put(new Short((short)0x13), "DEV_MORE");
            csapiErrors.put(new Short((short)0x14), "DEV_CONNECT_IN_PROGRESS");
            csapiErrors.put(new Short((short)0x15), "DEV_DISCONNECT_IN_PROGRESS");
            csapiErrors.put(new Short((short)0x16), "DEV_NOT_READY");
            csapiErrors.put(new Short((short)0x17), "DEV_NOT_LOCKED");
            csapiErrors.put(new Short((short)0x18), "DEV_SINGLE_CONNECTION_ONLY");
            // DEV_SUCCESS is also an entry, so getCSAPIError returns a name for success as well as
            // for failures.
            csapiErrors.put(new Short((short)0x19), "DEV_SUCCESS");
            csapiErrors.put(new Short((short)0x1a), "DEV_FAILED");
            csapiErrors.put(new Short((short)0x1b), "DEV_UNKNOWN_ERROR");
            csapiErrors.put(new Short((short)0x1c), "DEV_SYSTEM_UNAVAILABLE");
            csapiErrors.put(new Short((short)0x1d), "DEV_SOCKET_CREATE_FAIL");
            csapiErrors.put(new Short((short)0x1e), "DEV_SOCKET_CONNECT_FAIL");
            csapiErrors.put(new Short((short)0x1f), "DEV_SOCKET_ERROR");
            csapiErrors.put(new Short((short)0x20), "DEV_SOCKET_CLOSE");
            csapiErrors.put(new Short((short)0x21), "DEV_LOCK_FAIL");
            csapiErrors.put(new Short((short)0x22), "DEV_UNLOCK_FAIL");
            csapiErrors.put(new Short((short)0x23), "DEV_MONITOR_FAIL");
            csapiErrors.put(new Short((short)0x24), "DEV_NOT_TERMINALTYPE");
            csapiErrors.put(new Short((short)0x25), "DEV_ACCUMULATE-FAIL");
            csapiErrors.put(new Short((short)0x26), "DEV_TRANSLATE_FAIL");
            csapiErrors.put(new Short((short)0x27), "DEV_NETWORK_DOWN");
            csapiErrors.put(new Short((short)0x28), "DEV_RELEASE_MESSAGE_QUEUE_FAIL");
            csapiErrors.put(new Short((short)0x29), "DEV_ERR_SENDING");
            csapiErrors.put(new Short((short)0x2a), "DEV_SETDEVICETYPE_FAIL");
            csapiErrors.put(new Short((short)0x2b), "DEV_BINARYMODE_FAIL");
            csapiErrors.put(new Short((short)0x2c), "DEV_SBT_APPHEADER_FAIL");
            // DEV codes run without gaps from 0x01 to 0x2d, and the SABSERV codes continue at 0x2e
            // and 0x2f.
            csapiErrors.put(new Short((short)0x2d), "DEV_NOT_IMPLEMENTED");

            // SABSERV ERRORS
            csapiErrors.put(new Short((short)0x002e), "SABSERV_SHARED_ACCESS_DENIED");
            csapiErrors.put(new Short((short)0x002f), "SABSERV_UNSHARED_ACCESS_DENIED");
            
            // CSA ERRORS
            csapiErrors.put(new Short((short)0x03e9), "CSA_TIMEOUT");
            // CSA codes run without gaps from 0x03e9 to 0x0403. Codes between 0x0030 and 0x03e8
            // have no entry, so getCSAPIError returns null for them.
            csapiErrors.put(new Short((short)0x03ea), "CSA_SPLOST");
            csapiErrors.put(new Short((short)0x03eb), "CSA_HOSTLOST");
            csapiErrors.put(new Short((short)0x03ec), "CSA_BUFFERFUL");
            csapiErrors.put(new Short((short)0x03ed), "CSA_BAD_OPTION");
            csapiErrors.put(new Short((short)0x03ee), "CSA_NO_CONNECT");
            csapiErrors.put(new Short((short)0x03ef), "CSA_CONNECT_REFUSED");
            csapiErrors.put(new Short((short)0x03f0), "CSA_NOT_IMPLEMENTED");
            csapiErrors.put(new Short((short)0x03f1), "CSA_WAITING");
            csapiErrors.put(new Short((short)0x03f2), "CSA_INVALID_CONFIG");
            csapiErrors.put(new Short((short)0x03f3), "CSA_NOT_DATA");
            csapiErrors.put(new Short((short)0x03f4), "CSA_UKNOWN");
            csapiErrors.put(new Short((short)0x03f5), "CSA_NO_HOST_AVAILABLE");
            csapiErrors.put(new Short((short)0x03f6), "CSA_HOST_INTERNAL_ERROR");
            csapiErrors.put(new Short((short)0x03f7), "CSA_HOST_INVALID_RESOURCE");
            csapiErrors.put(new Short((short)0x03f8), "CSA_HOST_NO_RESOURCE_AVAILABLE");
            csapiErrors.put(new Short((short)0x03f9), "CSA_HOST_RESOURCE_IN_USE");
            csapiErrors.put(new Short((short)0x03fa), "CSA_HOST_TERMINATED_BY_SYSADMIN");
            csapiErrors.put(new Short((short)0x03fb), "CSA_HOST_TERMINATED_SESSION");
            csapiErrors.put(new Short((short)0x03fc), "CSA_HOST_TERMINATED_SESSION_INACTIVITY");
            csapiErrors.put(new Short((short)0x03fd), "CSA_HOST_TERMINATED_SESSION_RESOURCES");
            csapiErrors.put(new Short((short)0x03fe), "CSA_HOST_WAITING_ON_CONNECTION");
            csapiErrors.put(new Short((short)0x03ff), "CSA_HOST_INPUT_LIMIT_EXCEEDED");
            csapiErrors.put(new Short((short)0x0400), "CSA_HOST_UNABLE_TO_REGISTER");
            csapiErrors.put(new Short((short)0x0401), "CSA_HOST_UNKNOWN_ERROR");
            csapiErrors.put(new Short((short)0x0402), "CSA_COMM_ERROR_RETRY");
            csapiErrors.put(new Short((short)0x0403), "CSA_COMM_ERROR_RECONNECT");        
            
        }

    }


    /**
     * This method is used by other classes to get the number of parameters to 
     * allocate for a given method call.  It returns the number of parameters
     * associated with the passed methodId, or -1 if the methodId is unknown. 
     */
    protected static Integer getParamCount(int methodId) {
        Integer count;
        // methodId is boxed as an Integer to match the Integer keys used when the table was
        // filled.
        String countString = (String)CSAPIRPCHolder.INSTANCE.params.get(new Integer(methodId));
        // An unknown id yields -1 instead of null, so callers test the sign, as getParamTypes
        // does.
        if(countString == null) {
            count = new Integer(-1);
        } else {
            // Only the first character is parsed as the count; for "4 1 1 6 2" this gives 4.
            count = new Integer(countString.substring(0,1));
        }
        return count;
    }
    
    protected static String getCSAPIError(short errorID) {
        // Returns null when errorID has no entry, for example 0x0030.
        return (String) CSAPIRPCHolder.INSTANCE.csapiErrors.get(new Short(errorID));
    }

    /**
     * This method is used to look up the parameter types that
     * are associated with each of the RPC methods.
     */
    protected Vector getParamTypes(int methodId) {
        Integer numParams = getParamCount(methodId);
        // A negative count means no table entry, so null is returned and paramType is left
        // unchanged.
        if(numParams.intValue() < 0) {
            return null;
        }
        
        String paramString = (String)CSAPIRPCHolder.INSTANCE.params.get(new Integer(methodId));
        if(paramString == null) {
            return null;
        }

        
        // Type ids start at index 2, past the count digit and its space, and each later id sits
        // two characters further on.
        int j = 2;
        // A fresh Vector is made on each call, so a Vector returned earlier is not altered by a
        // later lookup.
        paramType = new Vector();
        for(int i=0;i < numParams.intValue();i++) {
            // For "4 1 1 6 2", indexes 2, 4, 6 and 8 read 1, 1, 6 and 2, giving the Vector [1, 1,
            // 6, 2].
            String pType = paramString.substring(j, j+1);
            paramType.addElement(new Integer(pType));
            j+=2;
        }
        // For a "0" spec the loop never runs, so the returned Vector is empty.
        return paramType;
    }

    /**
     * Host <-> Network byte order handling methods.   
     */
    static synchronized int htonl(int code) {
        // Splits code into bytes from lowest (b4) to highest (b1) and reassembles them in reverse,
        // so 0x01020304 becomes 0x04030201. The reversal happens whatever the platform's byte
        // order, and applying it twice gives back the original value.
        int hostCode = 0;
        byte b4 = (byte) (code & 0xff);
        byte b3 = (byte) ((code >>> 8) & 0xff);
        byte b2 = (byte) ((code >>> 16) & 0xff);
        byte b1 = (byte) ((code >>> 24) & 0xff);
        // Each "& 0xff" undoes sign extension when a byte widens back to int. Without it, a byte
        // 0x80 would become 0xFFFFFF80 and its high bits would overwrite the bytes already placed
        // by the OR.
        hostCode = b4 & 0xff;
        hostCode = (hostCode << 8) | (b3 & 0xff);
        hostCode = (hostCode << 8) | (b2 & 0xff);
        hostCode = (hostCode << 8) | (b1 & 0xff);
        return hostCode;
    }

    /**
     * Host <-> network byte order handling methods.
     */
    static synchronized int ntohl(int code) {
        // Performs the same reversal as htonl, so the two return equal results. The parameter
        // classes call htonl after reading a value and ntohl before appending one.
        int networkCode = 0;
        byte b4 = (byte) (code & 0xff);
        byte b3 = (byte) ((code >>> 8) & 0xff);
        byte b2 = (byte) ((code >>> 16) & 0xff);
        byte b1 = (byte) ((code >>> 24) & 0xff);
        // The masks again keep the widened bytes to their low 8 bits so the ORs don't pick up sign
        // bits.
        networkCode = b4 & 0xff;
        networkCode = (networkCode << 8) | (b3 & 0xff);
        networkCode = (networkCode << 8) | (b2 & 0xff);
        networkCode = (networkCode << 8) | (b1 & 0xff);
        return networkCode;
    }

    /**
     * Host <-> network byte order handling methods.
     */
    static synchronized short htons(short code) {
        // Swaps the two bytes of a short, so 0x0102 becomes 0x0201; applying it twice restores the
        // input.
        short hostCode = 0;
        byte b2 = (byte) (code & 0xff);
        byte b1 = (byte) ((code >>> 8) & 0xff);
        hostCode = (short) (b2 & 0xff);
        // The shift and OR happen in int arithmetic, and the cast keeps only the low 16 bits. The
        // result's sign therefore comes from the former low byte: 0x0080 becomes (short) 0x8000,
        // which is negative.
        hostCode = (short) (hostCode << 8 | (b1 & 0xff));
        return hostCode;
    }

    /**
     * Host <-> network byte order handling methods.
     */
    static synchronized short ntohs(short code) {
        // Swaps the two bytes in the same way as htons; the parameter classes pass their type id
        // through it before appending it to the buffer.
        short networkCode = 0;
        byte b2 = (byte) (code & 0xff);
        byte b1 = (byte) ((code >>> 8) & 0xff);
        networkCode = (short) (b2 & 0xff);
        // As in htons, the cast back to short drops bits above 16, so the former low byte decides
        // the sign of the result.
        networkCode = (short) (networkCode << 8 | (b1 & 0xff));
        return networkCode;
    }
}
