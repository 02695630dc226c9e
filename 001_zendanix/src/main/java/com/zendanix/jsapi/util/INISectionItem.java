package com.zendanix.jsapi.util;

/*
 Represents a keyword setting in a Windows initialization(.ini) file.
    
 The format rules for a .ini file are shown below.

 	[profile section] 	// a bracketed string names a profile section. 
 	; commentary comes after a semi-colon									 
 	# commentary comes after the sharp sign
 	keyword=value 		// standard settings are in the form <keyword> = <value> 
*/
public class INISectionItem
{   
	private String m_itemKey = null;
	private String m_itemValue = null;
   
	public INISectionItem(String itemKey, String itemValue) {
		m_itemKey = itemKey; 
		m_itemValue = itemValue;
	}
   
	/**
	 * Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Key and value are trimmed
	 * and may be empty. Returns null when there is no '='.
	 */
	public static INISectionItem parseForSectionItem(String oneLine) {
		INISectionItem sectionItem = null;  	  
		if(oneLine != null) {
			oneLine = oneLine.trim();
			int equalSignIndex = oneLine.indexOf('=');
			if(equalSignIndex != -1) {
				String itemKey = oneLine.substring(0, equalSignIndex).trim();
				String itemValue =  oneLine.substring(equalSignIndex+1).trim();
				if(itemKey != null && itemValue != null) { 
					sectionItem = new INISectionItem(itemKey, itemValue);		
				}
			}
		}
		return sectionItem;
	}
	   
	public String getSectionItemKey() {
      return m_itemKey;	
	}

	public String getSectionItemValue() {
      return m_itemValue;
	}
   
	/**
	 * No spaces around '=', so the output parses back to the same key and value.
	 */
	public String toString() {
		return new StringBuffer().append(m_itemKey).append("=").append(m_itemValue).toString();
	}
   
}
