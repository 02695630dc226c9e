/*
 * Holds the settings of one .ini section as an ordered Vector of INISectionItem entries under a
 * normalised name, where an empty name marks the default section. parseForSection turns a
 * bracketed line into a section, and the addSectionItems overloads append items without replacing
 * existing keys. Key lookups ignore case and return the last matching item, and toString writes
 * the section back in .ini form.
 */
package com.zendanix.jsapi.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/*
 Represents a section in a Windows initialization(.ini) file.
    
 The format rules for a .ini file are shown below.

   [profile section]   // a bracketed string names a profile section. 
   ; commentary comes after a semi-colon									 
   # commentary comes after the sharp sign
   keyword=value       // standard settings are in the form <keyword> = <value> 
*/

public class INISection extends Vector
{   
   private String m_sectionName = null;
   
   /**
    * The name is trimmed, upper-cased, then stripped of one enclosing bracket pair and trimmed
    * again, e.g. " [ net ] " becomes "[ NET ]" and then "NET". Names therefore compare
    * case-insensitively as map keys.
    */
   public INISection(String sectionName) {
   	  m_sectionName = sectionName.trim().toUpperCase();
      if(m_sectionName.length() > 0 && m_sectionName.charAt(0) == '[' && m_sectionName.charAt(m_sectionName.length()-1) == ']') {
         m_sectionName = m_sectionName.substring(1, m_sectionName.length()-1).trim();
      }
   }

   public static INISection parseForSection(String oneLine) { 
   	  INISection iniSection = null;  	  
      if(oneLine != null) {
         oneLine = oneLine.trim();
         int secBegIndex = oneLine.indexOf('[');
         int secEndIndex = oneLine.lastIndexOf(']');
         // Uses the first '[' and the last ']', so "[]" gives the default section with an empty
         // name, while a line with no bracket pair gives null.
         if(secBegIndex != -1 && secEndIndex != -1 && secEndIndex > secBegIndex) { 
            iniSection = new INISection(oneLine.substring(secBegIndex+1, secEndIndex).trim());
         } 
      } 
      return iniSection;
   }
   
   public void addSectionItems(Properties sectionItems) {
   	  if(sectionItems != null && sectionItems.size() > 0) { 
         // propertyNames also lists keys from the Properties defaults, and getProperty resolves
         // them, so defaulted entries are added too.
         for(Enumeration propNamesEnum=sectionItems.propertyNames(); propNamesEnum.hasMoreElements();) {
         	String propName = (String)propNamesEnum.nextElement();
         	String propValue = sectionItems.getProperty(propName);
         	add(new INISectionItem(propName, propValue));
      	}
   	  }
   }

   public void addSectionItems(String[] sectionItems) {
   	  if(sectionItems != null && sectionItems.length > 0) { 
         for(int i=0; i<sectionItems.length; i++) {
      	    // Strings without '=' parse to null and are silently dropped.
      	    INISectionItem sectionItem = INISectionItem.parseForSectionItem(sectionItems[i]);
      	    if(sectionItem != null) { add(sectionItem); }
         }
   	  }
   }

   public void removeSectionItems(String[] keysForItemsToBeRemoved){
   	  if(keysForItemsToBeRemoved != null && keysForItemsToBeRemoved.length > 0) {
   	  	 // Matches are gathered first and removed afterwards, so removing does not shift the
   	  	 // indices the scan loop is still walking.
   	  	 Vector itemsToBeRemoved = new Vector();
   	  	 for(int i=0; i < size(); i++) {
         	INISectionItem sectionItem = (INISectionItem)get(i);
         	if(sectionItem != null) { 
            	for(int j=0; j<keysForItemsToBeRemoved.length; j++) {
                  String keyForitemToBeRemoved = keysForItemsToBeRemoved[j].trim();
                  // Each removal key is trimmed and compared ignoring case, and every item with a
                  // matching key is removed, duplicates included.
                  if(keyForitemToBeRemoved.equalsIgnoreCase(sectionItem.getSectionItemKey())) {
              	     itemsToBeRemoved.add(sectionItem);
              	     break;
            	  }
         	   }
         	}
   	  	 }
         if(itemsToBeRemoved.size() > 0) { 
         	Object item = null;
         	for(int k=0; k<itemsToBeRemoved.size(); k++) { 
         		item = itemsToBeRemoved.get(k);
         		remove(item);         		
         	}
         }
      }
   }
   
   public void removeAllSectionItems() { 
   	  clear();
   }
   
   public String getSectionName() {
      return m_sectionName;
   }
   
   public boolean isDefaultSection() {
   	  return m_sectionName.equals("");
   }
   
   public String getSectionItemValue(String itemKey) {
      String itemValue = null;
      INISectionItem sectionItem = null;
      // Scans from the end, so with "A=1" then "a=2" the lookup for "A" returns "2". It returns
      // null when no key matches.
      for(int i=size()-1; i>=0; i--) {
      	 sectionItem = (INISectionItem)get(i);
      	 if(sectionItem != null) { 
      	 	if(itemKey.equalsIgnoreCase(sectionItem.getSectionItemKey()))
      	 	{
         	   itemValue = sectionItem.getSectionItemValue();
                break; // return last occurrence rather than first
      	 	}
      	 }
      }
      return itemValue;
   }
   
   public String toString() {
   	  StringBuffer buffer = new StringBuffer();
   	  INISectionItem sectionItem = null;
   	  if(!isDefaultSection()) {
         // Lines end with CRLF, and the default section gets no header line.
         buffer.append(new StringBuffer().append("[").append(m_sectionName).append("]").append("\r\n").toString());
   	  }
      for(int i=0; i<size(); i++) { 
      	 sectionItem = (INISectionItem)get(i);
      	 if(sectionItem != null) { 
            buffer.append(new StringBuffer().append(sectionItem).append("\r\n").toString());
         }
      }
   	  return buffer.toString();
   } 
   
   public Properties getAsProperteis() { 
   	  Properties props= new Properties();
   	  INISectionItem sectionItem = null;
      for(int i=0; i<size(); i++) { 
      	 sectionItem = (INISectionItem)get(i);
         // Keys keep their stored case, and a later duplicate overwrites an earlier one, which
         // matches the last-wins rule of getSectionItemValue.
         props.put(sectionItem.getSectionItemKey(), sectionItem.getSectionItemValue());
      }
   	  return props;
   }
   
}
