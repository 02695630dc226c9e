/*
 * Converts client-to-host text using replacement pairs read once from a classpath properties
 * resource.
 */
package com.zendanix.jsapi.plugin.filter;

import java.util.Properties;

public class ClientToHostConverterFilter extends ConverterFilter
{
  private static Properties props = loadProperties("/clientToHostConverter.properties");
  
  protected Properties getTranslations()
  {
    return props;
  }
}
