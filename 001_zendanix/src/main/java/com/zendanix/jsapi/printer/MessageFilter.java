package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * An interface for message filters such as {@link PrinterMessageFilter}.
 * 
 * <br>
 * The responsibilities of a MessageFilter are as follows:
 * <li>Detect messages that are processable by this message filter</li>
 * <li>Allow for modification of the request header in order to perform
 * the required action.</li>
 * <li>Handle queued messages associated with this message filter.</li>
 * <li>Allow for the definition of a filter to be run after this one.</li>
 * 
 *
 */
public interface MessageFilter 
{
	
	/**
	 * Test if a given request message is processable by this filter.
	 * 
	 * @param request  the message to test.
	 * @return true if this filter can process the message, false otherwise.
	 */
	public boolean isProcessableRequest(ByteBuffer request);

	/**
	 * Test if a given response message is processable by this filter.
	 * 
	 * @param response the message to test.
	 * @return true if this filter can process the message, false otherwise.
	 */
	public boolean isProcessableResponse(ByteBuffer response);
	
	/**
	 * Process a given request message.
	 * This assumes that the given message is processable by this
	 * filter, or else the behavior is undefined.
	 * 
	 * @param session casabac session object
	 * @param hostname the hostname to route
	 * @param request the request to process
	 * @return the modified request message, or <code>null</code> if
	 * 	         the message has been queued for later processing.
	 */
	public ByteBuffer processRequest(Session session, String hostname, ByteBuffer request);
	
	/**
	 * Process a response message.
	 * This assumes that the given message is processable by this
	 * filter, or else the behavior is undefined.
	 * 
	 * @param session casabac session object
	 * @param hostname the hostname to route
	 * @param response the response to process
	 * @return the modified response message, or <code>null</code> if
	 * 	         the message has been queued for later processing.
	 */
	public ByteBuffer processResponse(Session session, String hostname, ByteBuffer response);
	
	/**
	 * Add another filter to be executed after this one.
	 * @param next another filter to be executed after this one.
	 * @return the next MessageFilter.
	 */
	public MessageFilter addFilter(MessageFilter next);
	
	/**
	 * Reset the message filter engine.
	 */
	public void reset();
}
