package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.UnsupportedEncodingException;

/**
 * This class extends the PrinterBasePrintFilter for implementing the necessary customizations
 * for processing a Printer Print command.
 * <p/>
 * isProcessableRequestImpl() returns true when the interception mode is "all" and the request payload begins
 * with the EBCDIC Printer Print control characters (xD7E3D9), unless they are followed by x61, by x5B and a digit
 * from xF1 to xF9, or by xD7E3D9 again.
 * <p/>
 * isProcessableResponseImpl() processes the payload of the response and returns a true value if the content of isPtrPrintInProgress is true.
 * <p/>
 * processRequestImpl() discards the control characters corresponding to the Printer Print command and, if a Printer
 * is designated for the host, constructs the HEADER and the FOOTER; otherwise an EBCDIC error response is sent back.
 * <p/>
 * processResponseImpl() sends the data of a valid response to the Printer designated for the host
 * and replaces the payload with the resulting response.
 */
public class PrinterPrintFilter extends PrinterBasePrintFilter {

  /**
   * Set when a print request is accepted. While it is true, every response is claimed. A valid
   * response or resetImpl clears it.
   */
  protected boolean isPtrPrintInProgress = false;

  public boolean isProcessableRequestImpl(ByteBuffer payload) {
    if (!("all".equals(SABREManager.getPtrInterceptionMode()))) {
      return false;
    }
    // Requests shorter than three bytes, or not starting with xD7E3D9, are never claimed.
    if (payload.length() < 3 ||
        !(payload.byteAt(0) == (byte) 0xD7
          && payload.byteAt(1) == (byte) 0xE3
          && payload.byteAt(2) == (byte) 0xD9)) {
      return false;
    }
    // The checks below turn away longer commands that share the xD7E3D9 prefix. Each one tests its
    // own minimum length first, so byteAt stays within the payload.
    if ((payload.length() >= 4)
        && (payload.byteAt(0) == (byte) 0xD7
            && payload.byteAt(1) == (byte) 0xE3
            && payload.byteAt(2) == (byte) 0xD9
            && payload.byteAt(3) == (byte) 0x61)) {
      return false;
    }
    // The bytes are signed, so xF1..xF9 are -15..-7 and the signed range test covers exactly those
    // nine values. For example, xD7E3D9 5B F3 is rejected, but x5B followed by xC1 is still
    // claimed.
    if ((payload.length() >= 5)
        && (payload.byteAt(0) == (byte) 0xD7
            && payload.byteAt(1) == (byte) 0xE3
            && payload.byteAt(2) == (byte) 0xD9
            && payload.byteAt(3) == (byte) 0x5B)
        && (payload.byteAt(4) >= (byte) 0xF1 && payload.byteAt(4) <= (byte) 0xF9)) {
      // 0XF1 <-> 1 0XF2 <-> 2 ... 0XF9 <-> 9
      return false;
    }
    if ((payload.length() >= 6)
        && (payload.byteAt(0) == (byte) 0xD7
            && payload.byteAt(1) == (byte) 0xE3
            && payload.byteAt(2) == (byte) 0xD9
            && payload.byteAt(3) == (byte) 0xD7
            && payload.byteAt(4) == (byte) 0xE3
            && payload.byteAt(5) == (byte) 0xD9
            )) {
      return false;
    }
    return true;
  }

  public boolean isProcessableResponseImpl(ByteBuffer payload) {
    return isPtrPrintInProgress;
  }

  public void resetImpl() {
    isPtrPrintInProgress = false;
  }

  public ByteBuffer processRequestImpl(Session session, String hostname, ByteBuffer payload) {
    if (Log.isInfoEnabled()) {
      try {
        Log.info(session.getLineIaTa() + " Processing Printer Print request");
      } catch (SABREException e) {
        // ignored
      }
    }
    ByteBuffer response = new ByteBuffer();

    if (containsPrinterPerHost(hostname)) {
      // The three-byte prefix is removed in place, and this same buffer is what the method returns
      // on success.
      payload.delete(0, 3);
      // After the prefix, one byte or none counts as no print data. That case is answered with the
      // invalid-action-code error instead.
      if (payload.length() > 1) {
        createHeader(payload);
        createFooter(session);
        isPtrPrintInProgress = true;
      } else {
        response.append(PrinterMessageFilter.EBCDIC_INVALID_ACTION_CODE);
        redirectResponse(session, response);
        // The error response has already gone back through redirectResponse, so this path returns
        // null.
        payload = null;
      }
    } else {
      response.append(PrinterMessageFilter.EBCDIC_PRINTER_NOT_DESIGNATED);
      redirectResponse(session, response);
      // As above, the not-designated answer has been sent and null is returned.
      payload = null;
    }

    return payload;

  }


  /**
   * Process the payload of the Printer Print response:
   * if the response is valid, the data is sent to the Printer designated for the host and
   * the payload is replaced by the resulting response; otherwise the printing stays in progress.
   */
  public ByteBuffer processResponseImpl(Session session, String hostname, ByteBuffer payload) {
    if (Log.isInfoEnabled()) {
      try {
        Log.info(session.getLineIaTa() + " Processing Printer Print response");
      } catch (SABREException e) {
        // ignored
      }
    }
    // The response starts with the same bytes as the payload. Whatever printData leaves in it then
    // replaces the payload's contents.
    ByteBuffer response = new ByteBuffer(payload.toByteArray());

    if (isValidResponse(payload)) {
      PrinterMessageFilter.Printer printer = getPrinterPerHost(hostname);
      if (null != printer) {
        printData(session, printer, payload, response);
        // The payload is cleared and refilled rather than replaced, so the returned object is the
        // one passed in.
        payload.delete(0, payload.length());
        payload.append(response.toByteArray());
      } else {
        try {
          Log.error(session.getLineIaTa() + " Cannot process Printer Print response: Printer name not found");
        } catch (SABREException e) {
          // ignored
        }
      }
      // Any valid response ends the print, even when no printer was found, so later responses are
      // no longer claimed.
      isPtrPrintInProgress = false;
    } else {
      try {
        Log.warn(session.getLineIaTa() + " Incoming response is unsolicited therefore printer print is still in progress");
      } catch (SABREException e) {
        // ignored
      }
    }

    return payload;
  }

  protected void createHeader(ByteBuffer payload) {
    if (SABREManager.isPtrInterceptionHeaderEnabled()) {
      try {
        header = Message.translateEBCDICToUnicode(payload.toByteArray());
        // Drops the final translated character. If translation fails, the header keeps its
        // previous value.
        header = header.substring(0, header.length() - 1);
      } catch (UnsupportedEncodingException e) {
        // ignored
      }
    }
  }

  /**
   * Returns a copy of the payload without its first two bytes.
   */
  protected ByteBuffer preFormatDataToPrint(ByteBuffer payload) {
    ByteBuffer newPayload = new ByteBuffer(payload.toByteArray());
    // Example: bytes [a,b,c,d] become [c,d] in the returned buffer.
    newPayload.delete(0, 2);
    return newPayload;
  }

  /**
   * Check the condition:
   * in case we find in payload SIGN IN [AREA] no data should be sent to Printer Print
   * in case data is an error because it is enclosed by cross lorraine characters OR the data is empty
   * then no data should be sent to Printer Print
   */
  protected boolean isPrintable(String payloadStr) {
    // The empty test must stay first, because charAt(0) on an empty string throws. "SIGN IN "
    // followed by A to F (e.g. "SIGN IN C") is suppressed. So is text that starts with a cross
    // lorraine and has another one among its last three characters.
    boolean notPrintable = payloadStr.length() == 0
            || (payloadStr.startsWith("SIGN IN ") && payloadStr.length() > 8 && (payloadStr.charAt(8) >= 'A' && payloadStr.charAt(8) <= 'F'))
            || (payloadStr.charAt(0) == Message.ASCII_CROSS_LORRAINE && (
            payloadStr.charAt(payloadStr.length() - 1) == Message.ASCII_CROSS_LORRAINE
                    || payloadStr.charAt(payloadStr.length() - 2) == Message.ASCII_CROSS_LORRAINE
                    || payloadStr.charAt(payloadStr.length() - 3) == Message.ASCII_CROSS_LORRAINE));
    if (notPrintable && Log.isDebugEnabled()) {
      Log.debug("The arrived response is either an error, SIGN IN [AREA] or empty therefore the response is not being sent to the Printer");
    }
    return !(notPrintable);
  }

}
