package com.zendanix.jsapi.util;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.nativecode.WindowsRegistry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/*
 Parses and represents a Windows initialization(.ini) file.

 The format rules for a .ini file are shown below.

 	[profile section] 	// a bracketed string names a profile section. 
 	; commentary comes after a semi-colon									 
 	# commentary comes after the sharp sign
 	keyword=value 		// standard settings are in the form <keyword> = <value> 
 */
public final class INIFile
{
   /**
    * Maps each section's trimmed, upper-cased name to its INISection. The default section is
    * stored under the empty name.
    */
   private Hashtable    m_sections = new Hashtable();
   /**
    * Items that appear before any bracketed header go here. Parsing "[]" gives the empty name that
    * isDefaultSection tests for.
    */
   private INISection   m_defaultSection = INISection.parseForSection("[]");
   
   private static final char COMMENT_CHAR_1 = ';';
   private static final char COMMENT_CHAR_2 = '#';
   
   /**
    * Searches only on Windows. On any other OS, or with a null or blank name, this returns null
    * instead of throwing. It never creates the file.
    */
   public static INIFile loadINIFile(String iniFileName) throws IOException, SABREException {
      INIFile iniFile = null;  
      String OS = System.getProperty("os.name");
      if(iniFileName != null && !iniFileName.trim().equals("") && OS.regionMatches(true, 0, "Windows", 0, 7)) {
      	 String[] searchPaths = new String[] { 
      	 	WindowsRegistry.getWindowsDirectory(),
      	 	"C:\\Windows\\",
      	 	"C:\\WinNT\\",
      	 	"C:\\"
         };
         iniFile = loadINIFile(new File(iniFileName), searchPaths, false);
      }
      return iniFile;
   }
   
   /**
    * If the file does not exist, its bare name is tried under each non-empty search path in turn,
    * and the first hit wins. With null or empty searchPaths the file is used as given and may be
    * created empty.
    */
   public static INIFile loadINIFile(File file, String[] searchPaths, boolean createIfNotExists) throws IOException {
      INIFile iniFile = null;  
      if(file != null && !file.exists() && searchPaths != null && searchPaths.length > 0) { // try to find the file using the search paths provided
         String iniFileName = file.getName().trim();
         for(int i=0;i<searchPaths.length;i++) {
         	String searchPath = searchPaths[i];
         	if(searchPath == null || searchPath.equals("")) { 
         		continue;
         	} else { 
       	      file = new File(searchPath, iniFileName);
       	      if(file.exists()) {
       	      	break;
       	      } else { 
       	      	 // A miss on every path leaves file null. The check below then throws, even when
       	      	 // createIfNotExists is true.
       	      	 file = null;
       	      }
         	}
         }
      }
      if(file != null) {
      	if(!file.exists() && createIfNotExists) { // create the file 
          FileWriter writer = new FileWriter(file); 
          writer.close();
      	}
      	iniFile = new INIFile(file);
      } else { 
      	throw new IOException("Unable to locate the file in the search paths");
      }
      return iniFile;
   }
   
   private INIFile(File file) throws IOException {
      loadINIFileData(file);   
   }
   
   /**
    * Lines are trimmed, and blank lines or lines starting with ';' or '#' are skipped. The item
    * test runs first, so any line containing '=' is an item even if it also has brackets. Lines
    * with neither are dropped.
    */
   private void loadINIFileData(File file) throws IOException {
      INISection currentINISection = m_defaultSection;
      INISection tempINISection = null;
      INISectionItem iniSectionItem = null;
      String sectionName = null;
      String oneLine = null;
      // initialize the INIFile with the default section
      m_sections.put(m_defaultSection.getSectionName(), m_defaultSection);
      BufferedReader reader = new BufferedReader(new FileReader(file));
      try {
      while((oneLine = reader.readLine()) != null) { 
         oneLine = oneLine.trim();
         if(oneLine.equals("") || oneLine.charAt(0) == COMMENT_CHAR_1 || oneLine.charAt(0) == COMMENT_CHAR_2) { // skip commentary lines, and empty lines
            continue;
         }
         iniSectionItem = INISectionItem.parseForSectionItem(oneLine);
         if(iniSectionItem != null) {
            currentINISection.add(iniSectionItem);
         } else {
            tempINISection = INISection.parseForSection(oneLine);
            if(tempINISection != null) {
               sectionName = tempINISection.getSectionName();
               if(sectionName.equals("")) { // default section
                  currentINISection = m_defaultSection;
               } else { 
                  // A repeated header reopens the existing section, so its items accumulate rather
                  // than replace the earlier ones.
                  currentINISection = (INISection)m_sections.get(sectionName);
                  if(currentINISection == null) {
                     currentINISection = tempINISection;
                     m_sections.put(sectionName, currentINISection);
                  }
               } 
            }
         }
      }
      } finally {
         reader.close();
      }
   }
   
   /**
    * Overwrites the file. Sections after the default one follow Hashtable enumeration order, not
    * the order they were read in. Comments from the source file are not kept.
    */
   public void saveAs(File file, boolean bWriteDateOnTop) throws IOException {
   	  if(file != null) { 
   	  	 BufferedWriter writer = new BufferedWriter(new FileWriter(file));
   	  	 try {
   	  	 if(bWriteDateOnTop) { 
   	  	 	writer.write(";Config Creation Date: ");
   	  	 	writer.write(new Date().toString());
   	  	 	writer.newLine();
   	  	 }
	  	 writer.write(toString());
   	  	 } finally {
	  	 writer.close();
   	  	 }
   	  }
   }
   
   public void close() {
      
   }

   /**
    * Creates the section if missing. Items are appended, so a key already present is duplicated,
    * not replaced.
    */
   public void addToSection(String sectionName, Properties sectionItems) { 
   	  INISection section = getSection(sectionName, true);
   	  if(section != null) {  
         section.addSectionItems(sectionItems);
   	  }
   }
   
   public void addToSection(String sectionName, String[] sectionItems) { 
   	  INISection section = getSection(sectionName, true);
   	  if(section != null) { 
         section.addSectionItems(sectionItems);
   	  }
   }

   public void removeSection(String sectionName) {
   	  INISection section = getSection(sectionName, false);
      if(section != null) {
      	 section.removeAllSectionItems();
      	 m_sections.remove(section.getSectionName());
      }
   } 
   
   /**
    * The m_defaultSection field keeps its items, so toString still writes them after this.
    */
   public void removeAllSections() { 
   	  m_sections.clear();
   }
    
   /**
    * The name is normalised as INISection does it (trimmed, upper-cased, enclosing brackets
    * dropped), so lookups are case-insensitive and "[X]" finds section X. A null name returns null
    * even when createIfNotExists is true.
    */
   private INISection getSection(String sectionName, boolean createIfNotExists) { 
   	  INISection section = null;
   	  if(sectionName != null) { 
   	  	 sectionName = new INISection(sectionName).getSectionName();
         section = (INISection)m_sections.get(sectionName);
         if(section == null && createIfNotExists) {
   	  	 	section = new INISection(sectionName);
   	  	 	if(section != null) {m_sections.put(section.getSectionName(), section);}
   	  	 }
   	  }
   	  return section;
   }

   // retrieves the names of all sections defined in the .ini file
   public String[] getPrivateProfileSectionNames() { 
   	  String[] sectionNames = null;
   	  Vector secNameVec = new Vector();
   	  INISection section = null;
   	  Enumeration e = m_sections.elements();
      while(e.hasMoreElements()) {
      	section = (INISection)e.nextElement();
      	if(section != null && !section.isDefaultSection()) { 
      		secNameVec.add(section.getSectionName());
      	}
      }
      sectionNames = new String[secNameVec.size()];
      secNameVec.copyInto(sectionNames);
      return sectionNames;  	  
   }
   
   // retrieves all of the settings in a section of the .ini file. 
   public INISectionItem[] getPrivateProfileSection(String sectionName) {
   	  INISectionItem[] secItems = null; 
   	  Vector secItemsVec = new Vector(); 
   	  INISection section = getSection(sectionName, false);
   	  if(section != null) { 
   	  	secItemsVec = section; 
   	  }
      // Copying into a new array keeps callers from changing the section through the result.
      secItems = new INISectionItem[secItemsVec.size()];
      secItemsVec.copyInto(secItems);
      return secItems;  	  
   }
   
   // retrieves all of the settings in the default section of the .ini file. 
   public INISectionItem[] getDefaultPrivateProfileSection() {
   	  return getPrivateProfileSection(""); 
   }
   
   /**
    * Returns defaultValue when the section or the key is missing. With duplicate keys the last one
    * wins.
    */
   private String getRawSectionItemValueString(String sectionName, String itemKey, String defaultValue) {  
      String value = defaultValue;
      INISection section = getSection(sectionName, false);
      if(section != null) { 
   	  	 value = section.getSectionItemValue(itemKey);
   	  }
      if(value == null) {  // item was not found in the given section; default value is returned
   	  	value = defaultValue;
   	  }
      return value;
   }
    
   // retrieves the int value associated with a key in the appropriate section. 
   public int getPrivateProfileInt(String sectionName, String itemKey, int defaultValue) { 
   	  int valueInt = 0; 
   	  String numValStr = null;
   	  String valueStr = getRawSectionItemValueString(sectionName, itemKey, String.valueOf(defaultValue));
   	  valueStr.trim();	  
      try { 
          // The length check sends a bare "0x" to the octal branch, where it fails and yields
          // defaultValue.
          if(valueStr.length() > 2 && valueStr.regionMatches(true, 0, "0X", 0, 2)) { // Hex value
             numValStr = valueStr.substring(2);
             valueInt = Integer.valueOf(numValStr, 16);
          } else if(valueStr.length() > 1 && valueStr.regionMatches(true, 0, "0", 0, 1)) {  // Oct value
             numValStr = valueStr.substring(1);
             valueInt = Integer.valueOf(numValStr, 8);
          } else { // Decimal value
             valueInt = Integer.valueOf(valueStr, 10);
          }
      } catch(NumberFormatException nfe) { 
         valueInt  = defaultValue;
      }
      return valueInt;
   }
   
   public int getDefaultPrivateProfileInt(String itemKey, int defaultValue) {
      return getPrivateProfileInt("", itemKey, defaultValue);	
   }
   
   // retrieves a string from the specified section in an initialization file.  
   public String getPrivateProfileString(String sectionName, String itemKey, String defaultValue) {  
      return getRawSectionItemValueString(sectionName, itemKey, defaultValue); 
   }
   
   /**
    * The default section is written first and without a header, so its items stay ahead of any
    * bracket when read back.
    */
   public String toString() { 
   	  StringBuffer buffer = new StringBuffer();
   	  INISection section = null;
   	  buffer.append(m_defaultSection);
      Enumeration e = m_sections.elements();
      while(e.hasMoreElements()) {
      	section = (INISection)e.nextElement();
      	// the default section has already been written above
      	if(!section.isDefaultSection()) {
      	   buffer.append(section);
      	}
      }
   	  return buffer.toString();
   }
   
   public Properties getSectionAsProperteis(String sectionName) { 
   	  Properties props= new Properties();
   	  if(sectionName != null) { 
	   	  INISection section = getSection(sectionName, false);
	   	  if(section != null) { 
	   	  	 props = section.getAsProperteis();
	   	  }
   	  }
   	  return props;
   }
   
   public Properties getDefaultSectionAsProperteis() { 
   	  return getSectionAsProperteis(""); 
   }
   
}
