package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * Print request that carries a copy count. The count must be read before delete removes its byte.
 * The rest then goes through the regular print handling.
 */
public class PrinterMultiplePrintFilter extends PrinterPrintFilter
{
	/**
	 * Implementation of MessageFilter.isProcessableRequestImpl(ByteBuffer)
	 */
	public boolean isProcessableRequestImpl(ByteBuffer payload)
	{
		// Bytes are signed, so 0xF1 to 0xF9 compare as -15 to -7 and the range still holds. For
		// example, 0xF3 gives -13 - (-16) = 3 copies.
		return ("all".equals(SABREManager.getPtrInterceptionMode()) &&
				payload.length() > 5 &&
				payload.byteAt(0) == (byte) 0xD7 &&
				payload.byteAt(1) == (byte) 0xE3 &&
				payload.byteAt(2) == (byte) 0xD9 &&
				payload.byteAt(3) == 0x5B &&
				(payload.byteAt(4) >= (byte) 0xF1 && payload.byteAt(4) <= (byte) 0xF9));
	}
	
	/**
	 * Implementation of MessageFilter.processRequestImpl(Session, String, ByteBuffer)
	 */
	public ByteBuffer processRequestImpl(Session session, String hostname, ByteBuffer payload)
	{
		if (Log.isInfoEnabled())
		{
			try
			{
				Log.info(new StringBuffer().append(session.getLineIaTa()).append(" Processing Multiple Printer Print request").toString());
			}
			catch (SABREException e)
			{
				// Ignored
			}
		}
		
		// The number of hardcopies is the integer that we get in the payload
		// but 0xf1 is the starting point, so the value really is 0xf1 - 0xf0 = 1
		numberOfCopies = (payload.byteAt(4) - (byte) 0xF0);
		
		// To reuse the regular print request filter we remove the separator and the number of copies
		payload.delete(3, 5);

		// Let the regular print filter process the remaining request; its null (request already
		// answered) is passed on, so the request is not sent as well.
		return super.processRequestImpl(session, hostname, payload);
	}
}
