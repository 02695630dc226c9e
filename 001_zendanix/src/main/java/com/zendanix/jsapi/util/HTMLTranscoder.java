/*
 * Defines the accepted settings for handling embedded HTML-encoded strings and validates a
 * configured value against them.
 */
package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Log;

public abstract class HTMLTranscoder {
  public static final String TRANSCODE = "transcode";
  public static final String IGNORE = "ignore";
  public static final String REMOVE = "remove";
  
  public static String validateConfig(String value) {
  	String retVal = IGNORE;
  	
  	if (REMOVE.equalsIgnoreCase(value)
  			|| IGNORE.equalsIgnoreCase(value)
  			|| TRANSCODE.equalsIgnoreCase(value)) {
  		// The value keeps its own case, so "Remove" stays "Remove"; anything else, null included,
  		// is logged and replaced by IGNORE.
  		retVal = value;
  	} else {
  		Log.warn(new StringBuffer()
  				.append("Invalid embeddedHTMLEncodedStrings: ")
  				.append(value)
  				.append(", replacing with: ")
  				.append(retVal).toString());
  	}
  	
  	return retVal;
  }
}
