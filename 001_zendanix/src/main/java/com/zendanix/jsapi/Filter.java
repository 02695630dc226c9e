package com.zendanix.jsapi;

/**
 * Filter base class
 */
public abstract class Filter {

	// the next guy in the chain
	private Filter next = null;

	/**
	 * This method should return true if the filter is capable of processing
	 * message.
	 * 
	 * @param message
	 *            The message that is to be processed by the filter.
	 * @return <code>true</code> if the filter can process the message;
	 *         <code>false</code> otherwise
	 */
	protected abstract boolean isProcessableImpl(String message);

	/**
	 * This method processes the message
	 * 
	 * @param message
	 *            The message that is to be processed by the filter.
	 */
	protected abstract void processImpl(String message);

	/**
	 * This method returns true if processImpl() has been called previously and
	 * a result is ready to be returned
	 * 
	 * @return True if processImpl() has been called and a result is ready to be
	 *         returned; false otherwise.
	 */
	protected abstract boolean isComplete();

	/**
	 * Get result. This method is not called unless isComplete() returns true.
	 * 
	 * @return The result of the filter's processing
	 */
	protected abstract String getResult();

	/**
	 * Method appendFilter. Appends the filter to the end of the chain.
	 * 
	 * @param filter
	 * @return the appended filter
	 */
	public final Filter appendFilter(Filter filter) {
		// Recurses to the tail, so appending to any member of a chain lands at its end. The
		// appended filter is returned, not this one.
		Filter retVal = null;
		if (next != null)
			retVal = next.appendFilter(filter);
		else {
			next = filter;
			retVal = filter;
		}
		return retVal;
	}

	/**
	 * Method process.
	 * 
	 * @param message
	 *            The message that is to be processed.
	 * @return Processed message
	 */
	public final String process(String message) {
		// A null message returns null without calling any filter. If a filter is processable but
		// not complete, the result is null and the chain stops. An unprocessable message passes to
		// the next filter unchanged.
		String retVal = null;
		// if i process it do it
		if (isProcessable(message)) {
			processImpl(message);
			// if i'm done the chain is done, otherwise the chain needs to
			// continue
			if (isComplete())
				retVal = getResult();
		} else
			// not processable by this 1
			retVal = message;
		// is there anything left?
		if (next != null && retVal != null)
			retVal = next.process(retVal);
		return retVal;
	}

	// ----------------------------------------------------------------
	// the helpers...not meant to be over ridden

	/**
	 * Method isProcessable.
	 * 
	 * @param message
	 * @return boolean
	 */
	private final boolean isProcessable(String message) {
		// isProcessableImpl therefore never receives null.
		boolean retVal = false;
		if (message != null)
			retVal = isProcessableImpl(message);
		return retVal;
	}

}
