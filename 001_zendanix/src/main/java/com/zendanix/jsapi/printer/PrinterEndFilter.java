/*
 * Handles a request whose first seven bytes match a fixed signature, but only while the
 * interception mode is "all". It removes the printer designation stored for the request's host in
 * the static map that every PrinterMessageFilter shares, then answers the terminal through
 * redirectResponse. If the host has no designation, it answers with the not-designated reply
 * instead. Responses are never processed here.
 */
package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

public class PrinterEndFilter extends PrinterMessageFilter
{
	/**
	 * Implementation of MessageFilter.isProcessableRequestImpl(ByteBuffer)
	 */
	public boolean isProcessableRequestImpl(ByteBuffer payload)
	{
		// The length check comes before the byteAt calls, so a payload shorter than seven bytes
		// fails before position 6 is read.
		return ("all".equals(SABREManager.getPtrInterceptionMode()) &&
				payload.length() >= 7 &&
				payload.byteAt(0) == (byte) 0xD7 &&
				payload.byteAt(1) == (byte) 0xE3 &&
				payload.byteAt(2) == (byte) 0xD9 &&
				payload.byteAt(3) == 0x61 &&
				payload.byteAt(4) == (byte) 0xC5 &&
				payload.byteAt(5) == (byte) 0xD5 &&
				payload.byteAt(6) == (byte) 0xC4);
	}

	/**
	 * Implementation of MessageFilter.isProcessableResponseImpl(ByteBuffer)
	 */
	public boolean isProcessableResponseImpl(ByteBuffer payload)
	{
		return false;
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
				Log.info(new StringBuffer().append(session.getLineIaTa()).append(" Processing Printer End request").toString());
			}
			catch (SABREException e)
			{
				// Ignored
			}
		}
		
		ByteBuffer response = new ByteBuffer();
		if (containsPrinterPerHost(hostname))
		{
			Printer printer = removePrinterPerHost(hostname);
			response.append(EBCDIC_PRINTER_UNDESIGNATED);
			if (Log.isInfoEnabled())
			{
				try
				{
					Log.info(new StringBuffer().append(session.getLineIaTa()).append(" The printer ").append(printer.getName()).append(" has been undesignated from host ").append(hostname).toString());
				}
				catch (SABREException e)
				{
					// Ignored
				}
			}
		}
		else
		{
			response.append(EBCDIC_PRINTER_NOT_DESIGNATED);
		}
		
		redirectResponse(session, response);
		
		// Null is handed down the chain, and later filters see null as not processable, so the
		// request itself is not forwarded.
		return null;
	}

	/**
	 * Implementation of MessageFilter.processResponseImpl(Session, String, ByteBuffer)
	 */
	public ByteBuffer processResponseImpl(Session session, String hostname, ByteBuffer payload)
	{
		return null;
	}

	/**
	 * Implementation of MessageFilter.resetImpl()
	 */
	public void resetImpl() { }
}
