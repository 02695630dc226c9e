package com.zendanix.jsapi.mock;

import com.zendanix.jsapi.util.SessionFactoryImpl;

import java.util.Properties;

/**
 * Session factory for sabre:mock URLs, which SABREManager.createSessionFactory finds by name.
 * Sessions come from the MOCK driver.
 */
public class MOCKSessionFactory extends SessionFactoryImpl {

	public MOCKSessionFactory(String defaultURL, Properties settings) {
		super(defaultURL, settings);
		driver = new MOCKDriver();
	}
}
