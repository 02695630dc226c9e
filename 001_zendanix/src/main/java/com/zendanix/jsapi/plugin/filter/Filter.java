/*
 * Chains filters: process lets this filter transform a message, then hands the result to the next
 * filter. appendFilter adds new filters at the tail.
 */
package com.zendanix.jsapi.plugin.filter;

public abstract class Filter
{
  private Filter next = null;
  
  protected abstract boolean isProcessableImpl(final String message);
  protected abstract void processImpl(final String message);
  
  protected abstract boolean isComplete();
  protected abstract String getResult();
  
  public final Filter appendFilter(final Filter filter)
  {
    Filter retVal = null;
    
    // Recurses to the tail, so the new filter always goes last; the appended filter is returned,
    // not this one.
    if(next != null)
    {
      retVal = next.appendFilter(filter);
    }
    else
    {
      next = filter;
      retVal = filter;
    }
    
    return retVal;
  }
  
  public final String process(final String message)
  {
    String retVal = null;

    if(isProcessable(message))
    {
      processImpl(message);
      if(isComplete())
      {
        retVal = getResult();
      }
    }
    else
    {
      // A filter that declines passes the message through unchanged; a null message stays null and
      // stops the chain.
      retVal = message;
    }
    
    // A filter that processed but did not complete yields null, which also ends the chain.
    if(next != null && retVal != null)
    {
      retVal = next.process(retVal);
    }
    
    return retVal;
  }
  
  private final boolean isProcessable(final String message)
  {
    boolean retVal = false;
    
    if(message != null)
    {
      retVal = isProcessableImpl(message);
    }
    
    return retVal;
  }
}
