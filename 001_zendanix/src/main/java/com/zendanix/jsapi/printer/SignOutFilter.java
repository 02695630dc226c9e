package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * This class extends the PrinterMessageFilter for implementing the necessary customizations
 * for processing a SO (Sign Out) command arrived from Sabre Application.
 *
 * isProcessableRequestImpl() returns true if the request payload is 3 bytes long and begins with xE2D6,
 * or is 4 bytes long and begins with xE2D6 :: x5C,
 * where ::  represent a concatenation of hex codes
 *
 * isProcessableResponseImpl() returns always false value: there is no response for SO command
 * processRequestImpl() removes the Printer designated for the host.
 * processResponseImpl() returns null
 */
public class SignOutFilter extends PrinterMessageFilter {

  /**
   * Unlike the print and spacing filters, this check ignores the interception mode. Byte 2 is
   * unchecked in the 3-byte form. In the 4-byte form byte 2 must be x5C and byte 3 is free.
   */
  public boolean isProcessableRequestImpl(ByteBuffer payload) {
    return (payload.length() == 3
            && payload.byteAt(0) == (byte) 0xE2
            && payload.byteAt(1) == (byte) 0xD6)
        || (payload.length() == 4
            && payload.byteAt(0) == (byte) 0xE2
            && payload.byteAt(1) == (byte) 0xD6
            && payload.byteAt(2) == (byte) 0x5C);
  }

  public boolean isProcessableResponseImpl(ByteBuffer payload) {
    return false;
  }

  public void resetImpl() {
    //no-op
  }

  public ByteBuffer processRequestImpl(Session session, String hostname, ByteBuffer payload) {
    if (Log.isInfoEnabled()) {
      try {
        Log.info(session.getLineIaTa() + " Processing SO request");
      } catch (SABREException e) {
        // ignored
      }
    }
    // Removal happens before any logging and regardless of log level. When the host has no
    // printer, this yields null and nothing else changes.
    Printer printer = removePrinterPerHost(hostname);
    if (null != printer && Log.isDebugEnabled()) {
      try {
        Log.debug(session.getLineIaTa()
                + " The Printer "
                + printer.getName()
                + " has been undesignated from host "
                + hostname);
      } catch (SABREException e) {
        // ignored
      }
    }
    // Unlike the spacing filter, the payload is returned unchanged rather than null.
    return payload;
  }

  /**
   * Returns always null
   */
  public ByteBuffer processResponseImpl(Session session, String hostname, ByteBuffer payload) {
    return null;
  }

}
