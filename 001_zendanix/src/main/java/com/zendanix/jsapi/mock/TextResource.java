/*
 * Message texts for the mock driver and session, looked up by key through MOCKDriver.resource;
 * MessageFormat fills the {n} placeholders, and SESS_CREATE_ERR expects six arguments as three
 * name/value pairs.
 */
package com.zendanix.jsapi.mock;

import java.util.ListResourceBundle;

public class TextResource extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}
	static final Object[][] contents = {
		{ "EXECUTING_STATIC_INIT", "Executing static initializer of MOCKDriver"},
 		{ "CANT_LOAD_PROPS_FILE", "Cannot load properties file: {0}"},
		{ "DRIVER_NAME", "Mock Driver"},
		{ "SYNTAX_ERROR_URL", "Syntax error in URL."},
		{ "SESS_CREATE_FAILED", "Session creation failed using:{0}"},
		{ "SESS_CREATE_SUCCESS", "Session created successfully using:{0}"},
		{ "SESS_CREATE_ERR", "MOCK - error creating new session: {0}={1}, {2}={3}, {4}={5}"},
		{ "DRIVER_INITIALIZED", "MOCK Driver Initialized."}
	};
}
