package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Log;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * 
 * The purpose of this class is to set up an OutputStream on which one
 * writes a MultiMap that is to be stored in an ini file.
 * 
 */
public class IniFileMultimapOutputStream extends ObjectOutputStream{

private File file;
private PropertiesIterator iterator;
/**
 * 
 * @param file the ini file in which the session key/values are stored
 * @param iterator an instance of a class that implements the PropertiesIterator
 * interface that can be used to iterate over the set of key/value pairs that are to be
 * written out for each session (i.e. section).
 * @throws IOException
 */
public IniFileMultimapOutputStream(File file, PropertiesIterator iterator) throws IOException {
   this.file = file;
   this.iterator = iterator;
}

/**
 * Nothing is buffered, because each writeObject saves the whole file itself.
 */
public void flush() throws IOException{
     //do nothing
}

public void close() throws IOException{
     //do nothing
}

/**
 * Objects that are not a MultiMap are ignored. Each write replaces the whole file: existing
 * sections are cleared, then every element becomes a section named by its SESSIONID. Elements with
 * no SESSIONID or a null parse are skipped, parse failures are logged, and a date comment heads
 * the file.
 */
protected void writeObjectOverride(Object obj) throws IOException{
     if(obj == null || !(obj instanceof MultiMap)) { return; }
      INIFile iniFileObj = INIFile.loadINIFile(file,null, true);
      iniFileObj.removeAllSections(); 
      MultiMap multiMap = (MultiMap) obj;
      Enumeration elems = multiMap.elements();
      URLFormat urlf = new URLFormat();
      while(elems.hasMoreElements()) { 
         Object nextElmt = elems.nextElement();
         try { 
            Object sessionID = getSessionIDFromKeys(multiMap.getKeys(nextElmt));
            Properties urlProps = (Properties)urlf.parseObject(nextElmt.toString());        
            if(sessionID == null || urlProps == null) { 
               continue;
            }
            // Section names are upper-cased, which leaves numeric IDs unchanged. A null item array
            // still creates an empty section header.
            iniFileObj.addToSection(sessionID.toString(), getItemsInTheDesiredOrder(urlProps));
         } catch(ParseException ignored) { 
            Log.warn("ParseException in IniFileMultimapOutputStream.writeObjectOverride:", ignored);
         }   
      }
      iniFileObj.saveAs(file, true);
}

/**
 * Returns the value paired with "SESSIONID" (trimmed, any case) in the first two-element
 * CompoundKey, on either side. Both {"SESSIONID", 3} and {3, "sessionid"} give "3".
 */
private String getSessionIDFromKeys(Object[] keys) { 
   String sessionIDValue = null;
   for(int i=0; keys != null && sessionIDValue == null && i<keys.length; i++) {
      if(keys[i] instanceof CompoundKey) { 
         CompoundKey key = (CompoundKey)keys[i];
         Object[] items = key.getKeys();
         for(int j=0; sessionIDValue == null && items != null && items.length == 2 && j<items.length; j++) {
            if(items[j] != null && items[j] instanceof String) {
               String sessionIDStr = ((String)items[j]).trim().toUpperCase(); 
               if(sessionIDStr.equals("SESSIONID")) {
                  if(j == 0) {
                     sessionIDValue = items[1].toString(); 
                  } else {
                     sessionIDValue = items[0].toString();
                  }
               }
            }
         }
      }
   }
   return sessionIDValue;
}

/**
 * Items come in the iterator's order. Each toString must read "key=value" to survive
 * parseForSectionItem. Returns null when there is no iterator or no items.
 */
private String[] getItemsInTheDesiredOrder(Properties urlProps){   
      String[] retVal = null;
      Vector items = new Vector();
      if (iterator == null)
      {
            return retVal;
      }
      else
      {
            iterator.setProperties(urlProps);
              
            while(iterator.hasNext())
            {
                items.add(iterator.next().toString());
            }      
      }
      if (items.size() > 0) {
            retVal = new String[items.size()];
            items.copyInto(retVal);
      }
      return retVal;
}
}
