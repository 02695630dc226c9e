package com.zendanix.jsapi.util;

import java.util.Vector;

/**
 * A class that implements a blocking queue.
 * The methods are synchronized to provide thread safety.
 */
public class Queue
{
	/** Contains items. */
	private Vector list = new Vector();

	/**
	 * Get an item from the queue waiting for something to be there if necessary.
	 *
	 * @param timeout if no item is available block for up to timeout milliseconds
	 * @param fNoWait don't wait at all if true
	 * 
	 * @return an item or null
	 */
	public synchronized Object get( long timeout , boolean fNoWait)
	{
	    Object rval = null;
	    long now = 0;
	    long endTime = 0;

	    // Set up ending time.
	    if (!fNoWait && timeout > 0) 
	    {
	        now = System.currentTimeMillis();
	        endTime = now + timeout;
	    }
	    
	    // loop around waiting if list is empty and we should wait more
		while ( list.isEmpty() && ! fNoWait && now < endTime ) 
		{
		    // Calculate delay.
		    long delay = endTime - now;
			try 
			{
				wait( delay );
			}
			catch( InterruptedException ie) 
			{ 
			}
			if (list.isEmpty() && timeout > 0) 
			{
			    // We haven't gotten in so we need new time.
			    now = System.currentTimeMillis();
			}
		}
		
		// if we have anything now, get it.
		if (!list.isEmpty()) 
		{
			rval = list.firstElement();
			list.removeElementAt( 0 );
		}

		return rval;
	}

	/**
	 * Wrapper for the normal isEmpty method.
	 *
	 * @return true if empty
	 */
	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	/**
	 * Put an item into the queue.
	 *
	 * @param obj the item to add
	 */
	public synchronized void put( Object obj )
	{
		if( list.isEmpty() ) {
			notify();
		}
		list.addElement( obj );
	}
}
