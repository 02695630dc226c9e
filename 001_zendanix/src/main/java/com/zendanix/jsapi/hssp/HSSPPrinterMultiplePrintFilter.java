/*
 * Recognises a print request that carries a copy count in its fifth byte and stores that count in
 * the inherited numberOfCopies field. It then removes the count bytes and passes the shorter
 * payload to the single-print filter for the rest of the handling.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * <CODE>MessageFilter</CODE> implementation for multiple Printer Print
 * Messages
 *
 * see PrinterPrintFilter
 */
public class HSSPPrinterMultiplePrintFilter extends HSSPPrinterPrintFilter {

    public boolean isProcessableRequestImpl(ByteBuffer payload)
    {
        // A length above 5 guarantees index 4 exists, and the -15..-7 range keeps the derived copy
        // count between 1 and 9.
        return(    payload.length() > 5
                && payload.byteAt(0) == -41
                && payload.byteAt(1) == -29
                && payload.byteAt(2) == -39
                && payload.byteAt(3) == 91
                && payload.byteAt(4) >= -15
                && payload.byteAt(4) <= -7
              );
    }

    public ByteBuffer processRequestImpl(Session session, String imageName, ByteBuffer pl)
    {
        if (Log.isInfoEnabled())
        {
            // A failure in getLineIaTa only skips the log line; processing of the request
            // continues.
            try
            {
                Log.info(session.getLineIaTa() +
                         " Processing Multiple Printer Print request");
            }
            catch (SABREException ex)
            {
            }
        }

        // EBCDIC digit to number of copies
        numberOfCopies = pl.byteAt(4) - -16;
        // delete the '$' and the number of copies
        pl.delete(3, 5);

        // For example, byte -13 gives -13 - -16 = 3 copies. The parent may redirect an error
        // response and return null.
        return super.processRequestImpl(session, imageName, pl);
    }

}
