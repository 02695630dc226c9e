package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.hssp.options.SequenceHandleOption;
import com.zendanix.jsapi.printer.PrinterMessageFilter;
import com.zendanix.jsapi.printer.PrinterPrintFilter;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * <CODE>MessageFilter</CODE> implementation for Printer Print Messages
 */
public class HSSPPrinterPrintFilter extends PrinterPrintFilter {

    /**
     * The request swaps in currentSeqNum; a response is accepted only with that number, and
     * previousSeqNum and prevSegOverride are then restored.
     */
    private byte previousSeqNum;
    private byte currentSeqNum;
    private boolean prevSegOverride;

  /**
   * Method processRequestImpl is used to process a printer print request.
   * The method checks if a printer is designated for the host. If so, the
   * request is forwarded to the host with a new sequence number. Otherwise
   * an error response is redirected to the session that sent the request.
   */
  public ByteBuffer processRequestImpl(Session session, String imageName,
                                       ByteBuffer payload)
  {
    if (Log.isInfoEnabled())
    {
      try
      {
        Log.info(session.getLineIaTa() +
                 " Processing Printer Print request");
      }
      catch (com.zendanix.jsapi.SABREException ex)
      {
      }
    }

    ByteBuffer returnValue = new ByteBuffer();

    if (containsPrinterPerHost(imageName)) // is printer defined?
    {
      // After the three leading bytes are dropped, a remainder of one byte or less is answered
      // with the invalid action code.
      payload.delete(0,3);

      if (payload.length() > 1) // invalid request?
      {

        createHeader(payload);
        createFooter(session);
        // Stays true until a valid response with the matching sequence number arrives.
        isPtrPrintInProgress = true;

        HSSPSession genSess = (HSSPSession)session;
        ConnectionContext cc = genSess.getConnectionContext();
        // get previous sequence number (3 = sequence handle option)
        SequenceHandleOption opt =
          (SequenceHandleOption)cc.getSessionHeader().getOptions().getOption(SequenceHandleOption.OPTION_TYPE);
        previousSeqNum = opt.getSequenceNumber();
        // grab a valid sequence number
        currentSeqNum = genSess.getSequenceNumberGenerator().getNextNumber();
        // A fresh sequence number lets the response be matched to this request; the old one is
        // kept for restoring.
        opt.setSequenceNumber(currentSeqNum);
        cc.getSessionHeader().getOptions().addOption(opt);

        // Saved here and restored in processResponseImpl once the matching response is handled.
        prevSegOverride = cc.getConnectionInfo().getSegmentationOverride();
      }
      else
      { // is invalid action code
        returnValue.append(PrinterMessageFilter.EBCDIC_INVALID_ACTION_CODE);
        redirectResponse(session, returnValue);
        payload = null;
      }
    }
    else
    { // printer is not defined
      returnValue.append(PrinterMessageFilter.EBCDIC_PRINTER_NOT_DESIGNATED);

      redirectResponse(session, returnValue);
      payload = null;
    }

    return payload;
  }

  /**
   * Method processResponseImpl processes an incoming response by printing
   * its data on the printer designated for the host, if the response
   * matches the sequence number of the request.
   */
  public ByteBuffer processResponseImpl(Session session, String imageName,
                                        ByteBuffer inBuf)
  {
    if (Log.isInfoEnabled())
    {
      try
      {
        Log.info(session.getLineIaTa() +
                 " Processing Printer Print response");
      }
      catch (com.zendanix.jsapi.SABREException ex)
      {
      }
    }

    HSSPSession genSess = (HSSPSession)session;

    ConnectionContext cc = genSess.getConnectionContext();
    // Kept so the caller always gets the original bytes back, whatever isValidResponse or
    // printData do to inBuf.
    ByteBuffer data = new ByteBuffer(inBuf.toByteArray());//save incoming buf

    // 3 = sequence handle option
    SequenceHandleOption opt =
        (SequenceHandleOption)cc.getSessionHeader().getOptions().getOption(SequenceHandleOption.OPTION_TYPE);

    // On a mismatch nothing is restored and the print stays in progress.
    if (currentSeqNum == opt.getSequenceNumber())
    { // good response - now try to extract data from response
      if (isValidResponse(inBuf))
      {
        // A nonzero header error skips printing, but the sequence number and segmentation override
        // are still restored below.
        if (cc.getSessionHeader().getError() == 0) // not the printer error?
        {
          PrinterMessageFilter.Printer printer = getPrinterPerHost(imageName);
          if (null != printer)
          {
            printData(session, printer, inBuf, data);
          }
          else
          {
            try
            {
              Log.error(session.getLineIaTa()
                     + " Cannot process Printer Print response: Printer name not found");
            }
            catch (SABREException ex)
            {
              // do nothing
            }
          }
        }

        // restore previous sequence number - the one that came in with request
        opt.setSequenceNumber(previousSeqNum);
        cc.getSessionHeader().getOptions().addOption(opt);
        cc.getConnectionInfo().setSegmentationOverride(prevSegOverride);
        // some action from host is allowed now
        isPtrPrintInProgress = false;
      }
      else
      { //keep printer locked until response with data is recd
          // The swapped sequence number and the print-in-progress flag stay as they are, so a
          // later response can still complete the print.
          try
          {
              Log.warn(session.getLineIaTa() +
                       " Incoming response is unsolicited " +
                       "therefore printer print is still in " +
                       "progress");
          }
          catch (com.zendanix.jsapi.SABREException ex)
          {
          }
      }
    }
    else
    { //ignore incoming, it has wrong sequence number
        try
        {
            Log.warn(session.getLineIaTa() +
                     " Ignoring incoming response: sequence number [" +
                     opt.getSequenceNumber() +
                     "] does not match the expected value [" +
                     currentSeqNum + "]");
        }
        catch (com.zendanix.jsapi.SABREException ex)
        {
        }
    }

    // Puts the saved copy back into inBuf.
    inBuf.delete(0, inBuf.length());
    // put the saved incoming data back
    inBuf.append(data.toByteArray());
    return inBuf;
  }
}
