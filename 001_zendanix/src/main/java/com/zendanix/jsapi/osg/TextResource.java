/*
 * Supplies the OSG driver's user-visible message texts as a Java ListResourceBundle, keyed by
 * short string identifiers. Driver code reads them through a bundle lookup, as OSGPacket does when
 * it fetches "RECV_FAIL" through OSGDriver.resource for its receive-failure exception. Texts
 * containing {0} or {1} are patterns whose arguments the caller must fill in.
 */
package com.zendanix.jsapi.osg;

import java.util.ListResourceBundle;

/**
 * Text resources for the OSG driver.
 */
public class TextResource extends ListResourceBundle 
{
    /**
     * Each row is a key and its text. Callers depend on the key spelling, because
     * ResourceBundle.getString throws MissingResourceException for a key it cannot find. Keys such
     * as "HOSTNAME" and "HOSTNAME_MUST_BE_SUPPLIED" are separate entries, so renaming one does not
     * affect the other.
     */
    static final Object [][] contents =
    {
        {"CANT_CONNECT_HOST_PORT", "Cannot connect to host {0} on port {1}."},
        {"CLOSING",                "Closing input stream and socket."},
        {"CONNECT_FAIL",           "OSG - cannot connect to gateway: {0}"},
        {"CSM_CLOSED_SOCKET",      "The Gateway lost its connection."},
        {"ERR_PACKET_RCVD",        "Error packet received from OSG."},
        {"EXCEPTION",              "Exception occurred."},
        {"GATEWAY_DOWN",           "The Gateway has gone down."},
        {"HOSTNAME",               "Host Name {0}"},
        {"HOSTNAME_MUST_BE_SUPPLIED",  "Host name must be supplied."},
        {"INV_HOST_OR_LNIATA",         "Invalid hostname or LineIaTa."},
        {"INVALID_VALUE_ASYNC",        "Invalid value for async: {0}"},
        {"INVALID_VALUE_AUTORECONNECT","Invalid value for autoreconnect: {0}"},
        {"INVALID_VALUE_FOR_PORT",     "Invalid value for port: {0}"},
        {"INVALID_VALUE_LNIATA",       "Invalid value for lniata: {0}"},
        {"INVALID_VALUE_MSGACCUM",     "Invalid value for msgaccum: {0}"},
        {"INVALID_VALUE_USEPARS",      "Invalid value for usepars: {0}"},
        {"IOEXCEPT_CONNECT",      "IOException: cannot connect to OSG gateway {0}"},
        {"IOEXCEPT_SEND",         "IOException while trying to send data packet to SABRE."},
        {"IOEXCEPTION",           "IOException occurred."},
        {"LNIATA",                "Line Address:"},
        {"NESTED_EXCEPT",         "Nested exception: {0}"},
        {"NOT_IMPLEMENTED",       "Not implemented yet."},
        {"PERIPHERAL_ADDR",       "Peripheral Address"},
        {"READ_HDR_FAIL",         "I/O failure: Cannot read OSG header packet from gateway"},
        {"RECV_FAIL",             "I/O failure: cannot receive data packet from OSG."},
        {"REMOTE_HOST_ADDR1",     "Remote Host Address 1"},
        {"SEND_FAIL_MSG",         "OSG - cannot send packet to gateway: {0}"},
        {"SEND_IO_FAIL",          "I/O failure: cannot send data packet to OSG."},
        {"SESS_CLOSED",           "The session is closed."},
        {"SESS_REOPENED",         "The session has been re-opened"},
        {"UNKNOWN_HOST",          "UnknownHost: cannot connect to OSG gateway {0}."},
        {"URL",                   "URL:"},
        {"USE_LNIATA",            "Must use Line/IA/TA."},
        {"VALID_LNIATA",          "Must have a valid Line/IA/TA."}
    };
    /**
     * Method to get the contents of the resource bundle.  
     * @return Two dimensional array of key-value pairs with user visible strings.
     */

    public Object [][] getContents()
    {
		// Returns the static array itself rather than a copy, so every bundle instance answers
		// from the same rows.
		return contents;
	}
}
