package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Log;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * 
 * The purpose of this class is set up a stream on which one can call "readObject"
 * and receive a MultiMap that is build on top of a session ini file.
 * 
 */
public class IniFileMultimapInputStream extends ObjectInputStream{

private File iniFile;

/**
 * 
 * @param iniFile is the ini file on which one wants to build a MultiMap
 * @throws IOException
 */
public IniFileMultimapInputStream(File iniFile) throws IOException {
   this.iniFile = iniFile;
}

public void close() throws IOException{
   
}

/**
 * Loads without search paths and creates a missing file empty, which then yields an empty
 * MultiMap. Each non-default section that has items becomes one entry. Its keys are (name, value)
 * pairs plus ("SESSIONID", section name as Integer), and its value is the section formatted by
 * URLFormat.
 */
protected Object readObjectOverride() throws IOException
{
   MultiMap multiMap = new MultiMap();
   INIFile iniFileObj = INIFile.loadINIFile(iniFile,null, true);
   String[] sessionIDs = iniFileObj.getPrivateProfileSectionNames();
   if(sessionIDs != null && sessionIDs.length > 0) { 
      Properties sessionProps = null;
      for(int i=0; i<sessionIDs.length; i++) { 
         Vector keyList = new Vector();
         sessionProps = iniFileObj.getSectionAsProperteis(sessionIDs[i]);
         if(sessionProps != null && sessionProps.size() > 0) {
            for(Enumeration propNames = sessionProps.propertyNames(); propNames.hasMoreElements();) { 
               String propName = (String)propNames.nextElement();
               // Upper-casing affects only the lookup keys, not the formatted value that gets
               // stored.
               Object propValue = sessionProps.get(propName).toString().toUpperCase();
               Object[] pair = {propName, propValue};
               keyList.addElement(new CompoundKey(pair));
            }
            try { 
               // A section name that is not a decimal int throws here, and that section is logged
               // and skipped.
               Object sessID = new CompoundKey(new Object[] { "SESSIONID", new Integer(sessionIDs[i]) } );
               keyList.addElement(sessID);
               Object[] keys = new Object[keyList.size()];
               keyList.copyInto(keys);
               URLFormat urlFormat = new URLFormat();
               multiMap.put(keys, urlFormat.format(sessionProps));
            } catch(NumberFormatException ignored) { 
               Log.warn("NumberFormatException in IniFileMultimapInptputStream.readObjectOverride:", ignored);
            }
         }
      }
   }  

   return multiMap;
}

}
