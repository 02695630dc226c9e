/*
 * Supplies the English message texts for the OFEP classes as a ListResourceBundle, keyed by short
 * names such as INV_PACKET_FMT and WRONG_VERSION that OFEPPacket and the customizer look up
 * through OFEPDriver.resource. Texts holding {0} or {1} are MessageFormat patterns that callers
 * fill in; for example, OFEPPacket.write formats WRONG_VERSION with the received version byte, so
 * a byte of 3 yields "Wrong version: 3".
 */
package com.zendanix.jsapi.ofep;

import java.util.ListResourceBundle;

/**
 * This is the resources file for messages used throughout OFEP classes.
 *
 */

public class TextResource extends ListResourceBundle
{
  /**
   * Each row is a key and its text, and lookup goes by key, so row order does not matter. The "+"
   * pieces are joined literals, so READ_FAIL reads "I/O failure: cannot read packet from OFEP.".
   * In INVALID_PROPERTY_VALUE the doubled quotes make MessageFormat print single quotes around the
   * property name.
   */
  static final Object[][] contents =
  {
    {"CANT_CONNECT_HOST_PORT", "Cannot connect to host {0} on port {1}"},
    {"FALLBACKURL", "Secondary URL:"},
    {"HOSTNAME_MUST_BE_SUPPLIED", "Host name must be supplied."},
    {"ILLEGAL_CALL_SERVICE", "Illegal to call service()" + " on an asynchronous connection."},
    {"INVALID_PROPERTY_VALUE", "Invalid value for property ''{0}'': {1}"},
    {"INV_PACKET_FMT", "Invalid packet format."},
    {"LB_CONN_FAIL_EXCEPT", "I/O failure: cannot contact" + " load balancer.\nNested exception: {0}"},
    {"LB_CONN_FAIL", "Cannot contact load balancer."},
    {"LB_CONTACT", "Load balancer ({0}) contacted on port" + " {1}."},
    {"LNIATA", "Line Address:"},
    {"NESTED_EXCEPT", "Nested exception: {0}"},
    {"OFEP_CONNECT_FAIL", "I/O failure: cannot contact OFEP."},
    {"OFEP_CONTACT", "OFEP ({0}) contacted on port {1}."},
    {"OFEP_ERROR", "Error from OFEP: {0}"},
    {"OFEP_PACKET_FULL", "The OFEPPacket is full"},
    {"PERIPHERAL_ADDR", "Peripheral Address"},
    {"READ_FAIL", "I/O failure: cannot read packet from" + " OFEP."},
    {"READ_FAIL_EOF", "An EOF occurred while reading a" + " response from the OFEP."},
    {"READ_FAIL_ERROR", "An error occurred while receiving from the OFEP."},
    {"READ_FAIL_RUNTIME", "A runtime error occurred while receiving from the OFEP."},
    {"RECV_ERR", "An error occurred while receiving from" + " the host: {0}"},
    {"REMOTE_HOST_ADDR1", "Remote Host Address 1"},
    {"REMOTE_HOST_ADDR2", "Remote Host Address 2"},
    {"SABRECLASS", "SABRE Class:"},
    {"SEND_FAIL", "I/O failure: cannot send packet to OFEP."},
    {"SENT_DATA_TO_OFEP", "Sent Data to OFEP on Line/IA/TA {0}."},
    {"RECVD_DATA_FROM_OFEP", "Received Data from OFEP on Line/IA/TA {0}."},
    {"SESS_CLOSED", "The session is closed."},
    {"SESS_DISC_CLOSE", "Session disconnected due to a close() call."},
    {"SESS_DISC_EXCEPT", "Session disconnected due to a SABREException ({0})."},
    {"SESS_DISC_NOT_ALIVE", "Session disconnected due to a keep-alive timeout."},
    {"SESS_REOPENED", "The session has been re-opened"},
    {"SESS_ESTABLISH", "Session established with Line/IA/TA {0}."},
    {"TOO_MANY_ARGS", "Too many arguments."},
    {"UNK_HOST_LB", "Unknown host: cannot contact load balancer at {0}."},
    {"UNKNOWN_HOST", "Unknown host: cannot contact OFEP at {0}"},
    {"URL", "URL:"},
    {"USE_CLASS_OR_LNIATA", "Must specify either 'Class' or 'Line/IA/TA'."},
    {"WRONG_PACKET_TYPE", "Expected CONFIG from OFEP, received packet type: {0}"},
    {"WRONG_VERSION", "Wrong version: {0}"}
  };

  /**
   * ListResourceBundle calls this to build its key lookup the first time the bundle is used.
   */
  public Object[][] getContents()
  {
    // The static array itself is returned, not a copy.
    return contents;
  }
}
