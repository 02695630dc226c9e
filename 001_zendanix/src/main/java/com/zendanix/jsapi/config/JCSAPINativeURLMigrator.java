/*
 * Command-line tool that builds a JSabServ URL for a fixed emulator application and session name
 * and writes it into a properties file under a property named on the command line. main reads the
 * file name and property name, plus an optional calling application name and version. It passes
 * these to JSabServUtil.getUrl, loads the existing file, sets the one property and saves the file
 * back. The outcome is both logged and printed to standard output.
 */
package com.zendanix.jsapi.config;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.sabserv.JSabServUtil;
import com.zendanix.jsapi.util.JCSAPIUtilities;

import java.util.Properties;

/**
 * Writes a JSabServ emulator URL for the default emulator session into a
 * property of a properties file.
 * 
 * @see com.zendanix.jsapi.sabserv.JSabServUtil
 */
public class JCSAPINativeURLMigrator
{
    public static final String APPLICATION_NAME = "SABRE Emulator";

    public static final String APPLICATION_SESSION_NAME = "Default Emulator Session";

    /**
     * Creates a migrator
     */
    public JCSAPINativeURLMigrator()
    {
    }

    /**
     * The utility's entry point. It builds a JSabServ URL for the default
     * emulator session and stores it in the given property of the given
     * properties file.
     * 
     * @param args
     *            The command line arguments for the program.
     */
    public static void main(String[] args)
    {
        // Only two or four arguments are accepted, so the application name and version must be
        // given together; three arguments, such as a file, a property and a name, print the usage
        // text and exit with status 1.
        if (args.length != 2 && args.length != 4)
        {
            System.err.println("JCSAPINativeURLMigrator: Invalid number of arguments\n");
            System.err
                    .println("Usage:        java JCSAPINativeMigrator propertyfile propertyname\n"
                            + "              [application version]\n\n"
                            + "propertyfile  The name of the property file where the property called\n"
                            + "              propertyname will be written to.\n\n"
                            + "propertyname  The name of the property which will be written to\n"
                            + "              propertyfile, this property will store a JCSAPI URL.\n\n"
                            + "application   An optional value to add as an \"applicationname\"\n"
                            + "              property in the propertyname property.  This parameter\n"
                            + "              requires that the version parameter also be present.\n\n"
                            + "version       An optional value to add as an \"applicationversion\"\n"
                            + "              property in the propertyname property.  This parameter\n"
                            + "              requires that the application parameter also be present.");
            System.exit(1);
        }

        String propertiesFileName = args[0];
        String property = args[1];
        // Both optional values stay null when only two arguments are given, and are passed to
        // getUrl as null.
        String callingApplicationName = null;
        if (args.length > 2)
        {
            callingApplicationName = args[2];
        }
        String callingApplicationVersion = null;
        if (args.length > 3)
        {
            callingApplicationVersion = args[3];
        }

        // Build the JSabServ URL for the default emulator session.
        String url = JSabServUtil.getUrl(APPLICATION_NAME, APPLICATION_SESSION_NAME,
                callingApplicationName, callingApplicationVersion);

        // The whole file is loaded first so that its other entries are written back unchanged;
        // only the named property is added or replaced.
        Properties properties = JCSAPIUtilities.loadProperties(propertiesFileName);

        properties.setProperty(property, url);
        // The boolean result of the save selects which message is printed below.
        boolean urlMigrated = JCSAPIUtilities.saveProperties(properties, propertiesFileName, false, false);
        
        Log.info("'" + APPLICATION_NAME + "' URL based on '" + APPLICATION_SESSION_NAME + "' has been Migrated ?" + urlMigrated );
        if (urlMigrated) 
        {
            System.out.println("'" + APPLICATION_NAME + "' URL based on '" + APPLICATION_SESSION_NAME + "' has been migrated. " + url);
        }
        else
        {
            System.out.println("'" + APPLICATION_NAME + "' URL based on '" + APPLICATION_SESSION_NAME + "' has not been migrated.");
        }

        // Status 0 is returned whether or not the save succeeded, so callers can tell the outcome
        // only from the printed message or the log.
        System.exit(0);
    }
}
