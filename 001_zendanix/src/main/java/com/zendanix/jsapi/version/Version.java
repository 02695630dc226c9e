package com.zendanix.jsapi.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * show a version stamp that contains the api version and build date and platform the api was compiled on.
 */
public class Version
{

  /**
   * With the root locale, lookup resolves to the base TextResource class.
   */
  static ResourceBundle resource = ResourceBundle.getBundle("com.zendanix.jsapi.version.TextResource",new Locale("",""));
    
  public static void main(String[] args) throws IOException
  {
    Version v = new Version();
    boolean bShowConsole  = false;
    // Only "-c", in any case, prints to the console; otherwise a dialog is shown.
    if (args.length != 0 && args[0].equalsIgnoreCase("-c"))
      bShowConsole  = true;
    v.showVersion(bShowConsole );
    // Ends the JVM, which a shown Swing dialog would otherwise keep running.
    System.exit(0);    
  }

  /**
   * Version constructor
   */
  public Version()
  {
            
  	resource = ResourceBundle.getBundle("com.zendanix.jsapi.version.TextResource",new Locale("",""));
    	
    versionStamp = null;
    try (InputStream is = getClass().getResourceAsStream("/com/zendanix/jsapi/version/VersionStamp.ser"))
    {
      // Stamp written by VersionStamp.main. If the resource is absent or cannot be read,
      // versionStamp stays null and the default stamp below is used.
      if ( is!=null)
      {
        // VM may be out of sync with jcsapi.jar. 
        // check for null if deserialization fails
        ObjectInputStream ois = new ObjectInputStream(is);
        if ( ois != null) 
    	      versionStamp = (VersionStamp)ois.readObject();                     
      }
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }

    // VM may be out of sync with JCSAPI.jar
    // use another default version if de-serialization failed
    if ( versionStamp == null)
    	versionStamp = new VersionStamp();    	
  }


  public VersionStamp versionStamp;
	
  /**
   * Show the version in a dialog or on the console
   * @param bShowConsole  is true, print the version to the console only
   */

  public void showVersion(boolean bShowConsole )
  {
    if (bShowConsole )
    {
      System.out.println(getVersionString());
    }
    else
    {
      JOptionPane.showMessageDialog(null,getVersionString(),"JCSAPI Version",JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * get the version information formatted with the resource bundle
   */
  public String getVersionString()
  {
    // Order must match {0}, {1}, {2} in the VERSION pattern.
    Object[] args = {versionStamp.getVersionString(),versionStamp.getBuildDate(),versionStamp.getPlatform()};
    return MessageFormat.format(resource.getString("VERSION"),args);
  }

  public String getShortVersionString()
  {
    return versionStamp.getVersionString();
  }

}
