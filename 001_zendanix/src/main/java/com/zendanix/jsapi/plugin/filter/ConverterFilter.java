/*
 * Rewrites a message by replacing each key of a subclass-supplied translation table with its
 * value, as one step of a Filter chain. processImpl stores the result in the message field, which
 * isComplete and getResult then read. loadProperties builds such tables from classpath resources.
 */
package com.zendanix.jsapi.plugin.filter;

import com.zendanix.jsapi.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public abstract class ConverterFilter extends Filter
{
  protected abstract Properties getTranslations();
  
  protected String message = null;

  /**
   * Returns null when the resource is missing; if loading fails partway, the returned table holds
   * whatever was read before the failure.
   */
  protected static Properties loadProperties(final String fileName)
  {
    Properties retVal = null;
    
    InputStream in = ConverterFilter.class.getResourceAsStream(fileName);
    if (in != null)
    {
      try
      {
        retVal = new Properties();
        retVal.load(in);
      }
      catch (final IOException e)
      {
        Log.warn(fileName + " could not be loaded", e);
      }
      finally
      {
        try
        {
          in.close();
        }
        catch (final IOException e)
        {
          Log.warn(fileName + " could not be closed", e);
        }
      }
    }
    else
    {
      Log.warn(fileName + " was not found");
    }
    return retVal;
  }
  
  @Override
  protected boolean isProcessableImpl(final String message)
  {
    // A null table makes this filter decline, so Filter.process passes the message on unchanged.
    return getTranslations() != null;
  }

  @Override
  protected void processImpl(final String message)
  {
    final Enumeration enu = getTranslations().keys();
    String modifiedMessage = message;
    while (enu.hasMoreElements())
    {
      final String key = String.valueOf(enu.nextElement());
      if (modifiedMessage.indexOf(key) != -1)
      {
        // Keys act as regular expressions and values as replacement strings; keys arrive in hash
        // order, and each replacement works on the previous one's output.
        modifiedMessage = modifiedMessage.replaceAll(key, getTranslations().getProperty(key));
      }
    }

    this.message = modifiedMessage;
  }

  @Override
  protected boolean isComplete()
  {
    return message != null;
  }

  @Override
  protected String getResult()
  {
    return message;
  }
}
