package com.zendanix.jsapi.ofep;

import com.zendanix.jsapi.util.SessionFactoryImpl;

import java.util.Properties;

/**
 * Session factory that creates SABRESession objects using the OFEP driver.
 */
public class OFEPSessionFactory extends SessionFactoryImpl
{
  /**
   * Fixed so that serialized factories stay readable after the class is recompiled.
   */
  static final long serialVersionUID = -8891264093766756356L;

  /**
   * Class Constructor
   * @param defaultURL the default SABRE URL
   * @param settings the session settings
   */
  public OFEPSessionFactory(String defaultURL, Properties settings)
  {
    super(defaultURL, settings);
    // Sessions created by this factory use the OFEP driver.
    driver = new OFEPDriver();
  }
}
