package com.zendanix.jsapi.config;

import com.zendanix.jsapi.util.JCSAPIUtilities;
import com.zendanix.jsapi.util.URLFormat;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Properties;

/**
 * Converts the internal properties file format for JCSAPI urls from "subprotocol
 * property=ofep" to "subprotocol property=hssp".
 */
public class JCSAPIURLConverter
{
    /**
     * Creates a converter.
     */
    public JCSAPIURLConverter()
    {
    }

    /**
     * The converter's entry point. It converts the internal properties file
     * representation for JCSAPI URLs (created and saved by JCSAPIGUI) by
     * changing the value of the url's "subprotocol" property from OFEP to
     * HSSP.
     * 
     * Note that this process will reset the URL property to an empty string
     * if DELETEONERROR is given and it is determined that the current URL
     * cannot be converted (a pool class configuration, for example).
     * 
     * @param args
     *            The command line arguments for the converter.
     */

    public static void main(String[] args)
    {
        // Four or five arguments are accepted. Any other count exits with code 1.
        if ((args.length < 4) || (args.length > 5))
        {
            System.err.println("JCSAPIURLConverter: Invalid number of arguments\n");
            System.err
                    .println("Usage:        java JCSAPIURLConverter propertyfile propertyname\n"
                            + "              fromprotocol toprotocol deletePropertyOnError\n\n"
                            + "propertyfile  The name of the property file where the property called\n"
                            + "              propertyname would be read from.\n\n"
                            + "propertyname  The name of the property which would be read from\n"
                            + "              propertyfile.\n\n"
                            + "fromprotocol  The protocol of the url which would be converted\n"
                            + "              into the fromprotocol.\n\n"
                            + "toprotocol    The protocol into which the url propertyname\n"
                            + "              would be converted.\n\n"
                            + "DELETEONERROR Used to specify that propertyname will be\n"
                            + "              deleted upon an error (optional).");
            System.exit(1);
        }

        String propertiesFileName = args[0];
        String property = args[1];
        String fromProtocol = args[2];
        String toProtocol = args[3];
        boolean propertyDelete = false;
        if (args.length == 5)
        {
            // The fifth argument must be exactly "DELETEONERROR", matched case-sensitively. Any
            // other value exits with code 2 before the file is read.
            if ("DELETEONERROR".equals(args[4]))
            {
                propertyDelete = true;
            }
            else
            {
                System.err
                        .println("JCSAPIURLConverter: property propertyDelete has invalid value \""
                                + args[4] + '"');
                System.exit(2);
            }
        }

        Properties properties = JCSAPIUtilities.loadProperties(propertiesFileName);

        // Exits with code 3 without printing a message.
        if (0 == properties.size())
        {
            // File is not found or is empty
            System.exit(3);
        }

        String url = properties.getProperty(property);
        if (null == url)
        {
            System.err.println("JCSAPIURLConverter: property \"" + property
                    + "\" not found in the file \n" + '"' + propertiesFileName + '"');
            System.exit(4);
        }

        /*
         * The URLFormat has simple cases which are mainly used to convert the
         * url string property into a properties based representation, and from
         * the properties based representation back into a url string.
         */
        URLFormat urlFormat = new URLFormat();
        // The whole property value is parsed, starting at position 0.
        Properties urlProps = (Properties) urlFormat.parseObject(url, new ParsePosition(0));
        // A URL that cannot be parsed has no lniata, so it ends as "not a fixed LNIATA URL" (5).
        if (null == urlProps) urlProps = new Properties();

        // A URL already on the target subprotocol skips every later check, and fromprotocol is
        // ignored. For hssp, the hostname is still reset and saved (exit 0 or 10). For any other
        // target, it exits 0 unchanged.
        if (toProtocol.equalsIgnoreCase(urlProps.getProperty("subprotocol")))
        {
            if ("hssp".equalsIgnoreCase(toProtocol))
            {
                urlProps = addHSSPProtocol(urlProps);
                
                if (saveProperties(urlProps,properties,propertiesFileName,property))
                {
                    System.err.println("JCSAPIURLConverter: URL\nconverted from \""
                            + fromProtocol + "\" protocol to \"" + toProtocol
                            + "\" protocol and saved.");
                    System.exit(0);
                }
                else
                {
                    System.err.println("JCSAPIURLConverter: changes could not saved.");
                    System.exit(10);
                }
            }
            else
            {
                System.exit(0);
            }
        }

        /*
         * This url can be for any protocol, however must be a fixed lniata, as
         * all pool class configs are not supported within HSSP, and thus are
         * not supported by the converter.
         */
        if ((null == urlProps.getProperty("lniata"))
                || (null != urlProps.getProperty("pool")))
        {
            System.err.println("JCSAPIURLConverter: \nURL " + url
                    + " \nis not a fixed LNIATA URL. Please manually reconfigure"
                    + " to NOFEP pool class.");
            // On every error path from here on, the property is blanked to "" rather than removed,
            // and only when DELETEONERROR was given. Exit codes are 5 (not a fixed lniata), 6 (URL
            // not OFEP), 7 (bad fromprotocol), 8 and 9 (bad toprotocol).
            if (true == propertyDelete)
            {
                properties.setProperty(property, "");
                JCSAPIUtilities.saveProperties(properties, propertiesFileName, false, false);
            }
            System.exit(5);
        }

        // Only OFEP is accepted as the source protocol.
        if ("OFEP".equalsIgnoreCase(fromProtocol.trim()))
        {
            // Null means the URL's own subprotocol is not OFEP, even though fromprotocol named
            // OFEP.
            urlProps = removeOFEPProtocol(urlProps);
            if (null == urlProps)
            {
                System.err.println("JCSAPIURLConverter: fromprotocol " + fromProtocol
                        + " not found in URL");
                if (true == propertyDelete)
                {
                    properties.setProperty(property, "");

                    JCSAPIUtilities.saveProperties(properties, propertiesFileName, false, false);
                }

                System.exit(6);
            }
        }
        else
        {
            System.err.println("JCSAPIURLConverter: Invalid parameter \"fromprotocol\"");
            if (true == propertyDelete)
            {
                properties.setProperty(property, "");
                JCSAPIUtilities.saveProperties(properties, propertiesFileName, false, false);
            }

            System.exit(7);
        }

        // The target is checked only after the OFEP keys were removed, but nothing is saved on
        // this path unless the property is blanked.
        if ("HSSP".equalsIgnoreCase(toProtocol))
        {
            urlProps = addHSSPProtocol(urlProps);
            if (null == urlProps)
            {
                String errStr = "JCSAPIURLConverter: Could not convert the \nURL:"
                        + url + "'s protocol";
                System.err.println(errStr);
                if (true == propertyDelete)
                {
                    properties.setProperty(property, "");
                    JCSAPIUtilities.saveProperties(properties, propertiesFileName, false, false);
                }

                System.exit(8);
            }
        }
        else
        {
            System.err.println("JCSAPIURLConverter: Invalid parameter \"toprotocol\"\n");
            if (true == propertyDelete)
            {
                properties.setProperty(property, "");
                JCSAPIUtilities.saveProperties(properties, propertiesFileName, false, false);
            }

            System.exit(9);
        }
        
        // Exits with 0 on success or 10 when the file could not be written.
        if (saveProperties(urlProps,properties,propertiesFileName,property))
        {
            System.err.println("JCSAPIURLConverter: URL\nconverted from \""
                    + fromProtocol + "\" protocol to \"" + toProtocol
                    + "\" protocol and saved.");
            // A clean exit code since we were successful.
            System.exit(0);
        }
        else
        {
            System.err.println("JCSAPIURLConverter: changes could not saved.");
            System.exit(10);
        }
    }

    /**
     * Converts a properties representation of a JCSAPI url and saves the
     * converted data.
     * 
     * @param urlProps
     * @param properties
     * @param propertiesFileName
     * @param property
     * @return boolean indicating if saving the properties was successful.
     */
    public static boolean saveProperties(Properties urlProps, 
            Properties properties, 
            String propertiesFileName, 
            String property)
    {
        URLFormat urlFormat = new URLFormat();
        StringBuffer newUrl = new StringBuffer();
        // The URL string is rebuilt from the remaining keys.
        newUrl = urlFormat.format(urlProps, newUrl, new FieldPosition(0));

        // The caller's properties map is changed even if the save below fails.
        properties.setProperty(property, newUrl.toString());
        return JCSAPIUtilities.saveProperties(properties, propertiesFileName, false, false);
    }

    /**
     * Removes the OFEP subprotocol, fallback load balancer and hostname from a
     * properties representation of a url.
     * 
     * @param urlProps -
     *            the JCSAPI URL in Properties form.
     * @return Returns the modified properties, or null if the url's
     *         subprotocol is not OFEP.
     */
    public  static Properties removeOFEPProtocol(Properties urlProps)
    {
        // Matched ignoring case. For example, {subprotocol=OFEP, fallbacklb, hostname, lniata}
        // leaves only {lniata}. The map is changed in place.
        if ("ofep".equalsIgnoreCase(urlProps.getProperty("subprotocol")))
        {
            urlProps.remove("subprotocol");
            urlProps.remove("fallbacklb");
            urlProps.remove("hostname");
        }
        else
        {
            // The map is left untouched when null is returned.
            return null;
        }

        return urlProps;
    }

    /**
     * Sets a properties representation of the url's protocol with an explicit
     * "hssp" value and resets the hostname to use the default hssp url host, as
     * the OFEP's "fallbacklb.xyz.xyz" value will not work with HSSP.
     * 
     * @param urlProps -
     *            the converted JCSAPI URL in Properties form. Note that the
     *            keys "protocolprefix","hostname",and port values are not
     *            represented in this instance of the Properties url, as they
     *            cannot be created using the current URLForma and are
     *            reconstructed when the URL is reformatted into the standard
     *            single-string URL representation.
     */
    public static Properties addHSSPProtocol(Properties urlProps)
    {
        // subsubprotocol is set only when the subprotocol changes, so a URL already on hssp keeps
        // its own subsubprotocol.
        if (!"hssp".equalsIgnoreCase(urlProps.getProperty("subprotocol")))
        {
            urlProps.setProperty("subprotocol", "hssp");
            urlProps.setProperty("subsubprotocol", "uii_client");
        }

        // The hostname is always overwritten, even for a URL that was already on hssp.
        urlProps.setProperty("hostname", "access.gds.example");

        return urlProps;
    }
}
