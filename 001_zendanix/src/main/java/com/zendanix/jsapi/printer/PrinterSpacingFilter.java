package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.UnsupportedEncodingException;

/**
 * This class extends the PrinterMessageFilter for implementing the necessary customizations
 * for processing a Printer Spacing Designation command arrived from Sabre Application.
 *
 * isProcessableRequestImpl() returns true if the interception mode is "all", the request payload is 6 to 8 bytes long
 * and begins with the EBCDIC control characters xD7E3D9 :: x61, unless they are followed by x5B or by xC5D5C4,
 * where ::  represent a concatenation of hex codes
 *
 * isProcessableResponseImpl() returns always false value: there is no response for Printer Spacing Designation commands
 * processRequestImpl() sets the spacing and sends an EBCDIC Printer Designated as response if the Printer is found
 * otherwise sends EBCDIC Printer Not Designated
 * if the data format is not correct an EBCDIC Format response is sent
 * processResponseImpl() returns null
 */
public class PrinterSpacingFilter extends PrinterMessageFilter {

  public boolean isProcessableRequestImpl(ByteBuffer payload) {
    if (!("all".equals(SABREManager.getPtrInterceptionMode()))) {
      return false;
    }
    // Only commands of 6 to 8 bytes are claimed, so bytes 0..5 always exist for the checks below.
    if (payload.length() < 6 || payload.length() > 8) {
      return false;
    }
    if (payload.byteAt(0) != (byte)0xD7
        || payload.byteAt(1) != (byte)0xE3
        || payload.byteAt(2) != (byte)0xD9
        || payload.byteAt(3) != (byte)0x61) {
      return false;
    }
    // x5B right after xD7E3D961 marks a different command, e.g. xD7E3D9 61 5B, which is not
    // claimed here.
    if (payload.byteAt(0) == (byte)0xD7
        && payload.byteAt(1) == (byte)0xE3
        && payload.byteAt(2) == (byte)0xD9
        && payload.byteAt(3) == (byte)0x61
        && payload.byteAt(4) == (byte)0x5B) {
      return false;
    }
    // Likewise, xC5D5C4 right after the prefix is not claimed.
    if (payload.byteAt(0) == (byte)0xD7
        && payload.byteAt(1) == (byte)0xE3
        && payload.byteAt(2) == (byte)0xD9
        && payload.byteAt(3) == (byte)0x61
        && payload.byteAt(4) == (byte)0xC5
        && payload.byteAt(5) == (byte)0xD5
        && payload.length() > 6
        && payload.byteAt(6) == (byte)0xC4) {
      return false;
    }
    return true;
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
        Log.info(session.getLineIaTa() + " Processing Printer Spacing Designation request");
      } catch (SABREException e) {
        // ignored
      }
    }
    ByteBuffer response = new ByteBuffer();
    // If translation fails this stays at its starting value, and parsing decides the outcome.
    String asciiCommand = "";
    try {
      asciiCommand = Message.translateEBCDICToUnicode(payload.toByteArray());
    } catch (UnsupportedEncodingException e) {
      // ignored
    }
    AreaAndSpacing areaAndSpacing = null;
    // Any exception from parsing, not only a format problem, ends the request with EBCDIC_FORMAT.
    try {
      areaAndSpacing = getAreaAndSpacing(asciiCommand, 6);
    } catch (Exception e) {
      response.append(EBCDIC_FORMAT);
      redirectResponse(session, response);
      return null;
    }
    // Spacing is stored only on a printer already designated for this host. Otherwise nothing
    // changes and not-designated is returned.
    Printer printer = getPrinterPerHost(hostname);
    if (null != printer) {
      printer.setSpacing(areaAndSpacing.getSpacing());
      response.append(EBCDIC_PRINTER_DESIGNATED);
    } else {
      response.append(EBCDIC_PRINTER_NOT_DESIGNATED);
    }
    redirectResponse(session, response);
    // The request is always answered here, and null is returned on every path.
    return null;
  }

  public ByteBuffer processResponseImpl(Session session, String hostname, ByteBuffer payload) {
    return null;
  }

}
