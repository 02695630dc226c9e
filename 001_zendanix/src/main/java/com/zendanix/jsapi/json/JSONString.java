package com.zendanix.jsapi.json;

/**
  * Implemented by objects that produce their own JSON text.
  */
public interface JSONString {
	/**
	  * The toJSONString method allows a class to produce its
	  * own JSON serialization.
	  */
	public String toJSONString();
}
