package com.zendanix.jsapi.version;

import java.util.ListResourceBundle;

/**
 * Contains the version specific resources for the jcsapi jar file.
 * The keys are used by the Version class to format text.
 */

public class TextResource extends ListResourceBundle {

	/**
     * Language specific resources.
     */

  static final Object[][] contents = {
		{"VERSION","JCSAPI Version: {0}, \n{1,date,full}, \n{2}"},
    };

	/**
     * Overrides ListResourceBundle::getContents()
     */
    
	public Object[][] getContents() {
		// Keys: VERSION, a MessageFormat pattern with {0} version, {1} full-style build date, {2}
		// platform.
		return contents;
	}
}
