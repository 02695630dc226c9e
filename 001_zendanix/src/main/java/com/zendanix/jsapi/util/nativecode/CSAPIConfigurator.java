/*
 * Configures a Windows host for an HSSP2 connection by writing an INI file and local-machine
 * registry keys through WindowsRegistry. configureHSSP2 reads the current LineIaTa from the INI
 * file and resolves the target LineIaTa, pool name and port from the given Properties. It fills
 * each other route setting from the properties, then from the current route key in the registry,
 * then from a default, and writes them under the route key of the target LineIaTa. configureRest
 * then updates the INI LineIaTa, keeps a backup of the old one, writes the application and session
 * keys, and removes the old keys when the LineIaTa changed. Two small public methods each set a
 * single INI value.
 */
package com.zendanix.jsapi.util.nativecode;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.SABREException;

import java.util.Properties;

public class CSAPIConfigurator
{
    //make constructor private to disallow instantiation of this class
    private CSAPIConfigurator() { }

    /**
     * Base paths under the local-machine root; the three subkey paths end in a backslash so
     * appending a LineIaTa such as "00AB05" yields that LineIaTa's own child key.
     */
    public static final String CSAPI_CONFIG_REGISTRY_LOCATION = "SOFTWARE\\The SABRE Group\\Common SABRE API\\";
    public static final String CSAPI_CONFIG_MDBCSAPI_SUBKEY_REGISTRY_LOCATION = "SOFTWARE\\The SABRE Group\\Common SABRE API\\Applications\\MDBCSAPI\\";
    public static final String CSAPI_CONFIG_ROUTES_SUBKEY_REGISTRY_LOCATION = "SOFTWARE\\The SABRE Group\\Common SABRE API\\ROUTES\\";
    public static final String CSAPI_CONFIG_SESSIONS_SUBKEY_REGISTRY_LOCATION = "SOFTWARE\\The SABRE Group\\Common SABRE API\\Sessions\\";

    /**
     * Host type codes that configureRest writes as the "Host Type" INI value; within this class
     * only HSSP2_HOST_TYPE is passed.
     */
    public static final String OSG_HOST_TYPE = "0";
    public static final String NLM_HOST_TYPE = "1";
    public static final String OFEP_HOST_TYPE = "2";
    public static final String MATIP_HOST_TYPE = "3";
    public static final String ISG_HOST_TYPE = "4";
    public static final String MUX_HOST_TYPE = "5";
    public static final String HSSP_HOST_TYPE = "6";
    public static final String HSSP2_HOST_TYPE = "61";
    public static final String EVOYA_HOST_TYPE = "7";
    public static final String PORTAL_HOST_TYPE = "8";

    /**
     * Requires exactly one of "LNIATA" or "PooledTA Code" in hsspProps, or neither when the INI
     * file already holds a LineIaTa; otherwise, and on null hsspProps, it throws before any write.
     */
    public static void configureHSSP2(Properties hsspProps) throws SABREException
    {
        if (hsspProps == null) {
            throw new SABREException("Null Configuration Properties Object.");
        }

        // Current LineIaTa from the INI LINE, IA and TA values, or null when any of them is
        // missing or all are empty.
        String curr_lineIaTa = getLineIaTaFromConfigFile("LINE", "IA", "TA");
        String lineIaTa = hsspProps.getProperty("LNIATA", "");
        String poolName = hsspProps.getProperty("PooledTA Code", "");
        String tempPort = "30031";

        // Treat blank values as not configured
        if (lineIaTa.trim().equals("")) lineIaTa = null;
        if (poolName.trim().equals("")) poolName = null;
        if (curr_lineIaTa != null && curr_lineIaTa.trim().equals("")) curr_lineIaTa = null;

        // A fixed LineIaTa and a pool name exclude each other, so both set is rejected.
        if (lineIaTa != null && poolName != null) {
            throw new SABREException("Both LineIaTa And The Pool Name Are Configured.");
        }

        // With nothing in the INI file and nothing in the properties there is no route to
        // configure.
        if (curr_lineIaTa == null && lineIaTa == null && poolName == null) {
            throw new SABREException("Neither The LineIaTa Nor The Pool Name Is Configured.");
        }

        // Default to "000000" where no LineIaTa is known.
        // The dynamic or static TA option is taken from the registry by default,
        // unless it is already provided by the user in the configuration as parameter.
        if (curr_lineIaTa == null) {
            // Example: empty INI file and LNIATA "ab1234" gives curr "000000" and target "AB1234",
            // so configureRest later deletes the "000000" keys because the two differ.
            curr_lineIaTa = "000000";
            if (lineIaTa == null) {
                lineIaTa = "000000";
            } else {
                tempPort = "30031";
            }
        } else if (lineIaTa == null) {
            // Example: INI holds "00AB05" and no properties are set, so the target stays "00AB05"
            // and the same route key is rewritten in place.
            if (poolName == null) { // keep the current LineIaTa
                lineIaTa = curr_lineIaTa;
            } else {
                // A pool name with a known current LineIaTa still moves the target to "000000", so
                // the old keys of the current LineIaTa are removed later.
                lineIaTa = "000000";
            }
        } else {
            tempPort = "30031";
        }
        // Uppercasing makes the new registry key names and the INI hex digits consistent
        // regardless of how the caller typed the LineIaTa.
        lineIaTa = lineIaTa.toUpperCase();

        // Settings are read from the route key of the current LineIaTa, so values already stored
        // there carry over to the new key when the LineIaTa changes.
        String currRegLoc = CSAPI_CONFIG_ROUTES_SUBKEY_REGISTRY_LOCATION + curr_lineIaTa;

        // Read before the port choice because the port for the "000000" case depends on it.
        String dynamicTA = getConfigValue(currRegLoc, hsspProps, "DynamicTA Option", "0");
        // Only the "000000" target picks its port from the TA option: "1" gives 30030, anything
        // else gives 30032; a real LineIaTa keeps 30031.
        if (lineIaTa == null || lineIaTa.equals("000000")) {
            if ("1".equals(dynamicTA)) {
                tempPort = "30030";         // Dynamic HSSP2
            } else {
                tempPort = "30032";         // Static HSSP2
            }

        }
        // An explicit non-blank "Remote Port" property overrides the port chosen above.
        String port = hsspProps.getProperty("Remote Port");
        if (port == null || port.trim().equals("")) {
            port = tempPort;
        }

        String hostName = getConfigValue(currRegLoc, hsspProps, "Remote IP Address", "ACCESS.SABRE.COM");
        String devType = getConfigValue(currRegLoc, hsspProps, "Device", "TERMINAL");
        String kaEnabled = getConfigValue(currRegLoc, hsspProps, "KA Enable", "0");
        String kaIdleTime = getConfigValue(currRegLoc, hsspProps, "KA Idle Timeout", "0");
        String kaResponseTime = getConfigValue(currRegLoc, hsspProps, "KA Response Timeout", "0");
        String traceActive = getConfigValue(currRegLoc, hsspProps, "Tracing Active", "0");
        String traceFile = getConfigValue(currRegLoc, hsspProps, "Trace File Name", "c:\\csapi.log");
        String serviceProvider = "HSSP2";

        // The route key is built from the resolved target LineIaTa, not the current one, so a
        // changed LineIaTa gets a fresh key.
        String newRegLoc = CSAPI_CONFIG_ROUTES_SUBKEY_REGISTRY_LOCATION + lineIaTa;
        // Every value passed here is non-null except poolName, which is null unless a pool was
        // configured, so its registry value is then not written.
        internalConfigureHSSP2(newRegLoc, hostName, port, lineIaTa,
                               poolName, dynamicTA, devType, kaEnabled,
                               kaIdleTime, kaResponseTime, traceActive,
                               traceFile, serviceProvider);

        // Must run after the route key is written, since it may delete the old route key and
        // updates the INI file to point at the new LineIaTa.
        configureRest(curr_lineIaTa, lineIaTa, HSSP2_HOST_TYPE);
        return;
    }

    /**
     * Writes "1" or "0" as the TerminalServer value in the LNIATA section of the INI file.
     */
    public static void configureTerminalServer(boolean setTermServer) {
        if(setTermServer) {
            WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "TerminalServer", "1");
        }
        else {
            WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "TerminalServer", "0");
        }
    }

    public static void configureSabServPort(int port) {
        // The int is written as decimal text with no range check, so a negative or out-of-range
        // port is stored as given.
        String portStr = "" + port;
        WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "Port", portStr);
    }

    /**
     * Looks up propKey in props first, then in the registry at cuurRegLoc, then falls back to
     * defPropVal; a blank value at either source counts as absent, so the result is never null.
     */
    private static String getConfigValue(String cuurRegLoc, Properties props,
                                         String propKey,
                                         String defPropVal) throws SABREException
    {
        // All four arguments come from fixed callers, so a null here is treated as a coding error
        // rather than bad user input.
        if (cuurRegLoc == null || props == null || propKey == null || defPropVal == null) {
            throw new SABREException("Configuration Property Cannot Be Null. Coding Error");
        }

        String retString = props.getProperty(propKey);
        if (retString == null || retString.trim().equals("")) {
            retString = WindowsRegistry.getKeyValue(WindowsRegistry.RegistryRoot.LocalMachine, cuurRegLoc, propKey);
            if (retString == null || retString.trim().equals("")) {
                retString = defPropVal;
            }
        }
        return retString;
    }

    /**
     * Writes each non-null setting as a named value under the route key loc; port, TA option,
     * keep-alive and tracing values are stored with REG_DWORD type, the rest as REG_SZ.
     */
    private static void internalConfigureHSSP2(String loc, String hostName, String port,
                                               String lineIaTa,
                                               String poolName,
                                               String dynamicTA,
                                               String devType,
                                               String kaEnabled,
                                               String kaIdleTime,
                                               String kaResponseTime,
                                               String traceActive,
                                               String traceFile,
                                               String serviceProvider)
    {
        if (hostName != null)        WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "Remote IP Address", hostName, WindowsRegistry.RegistryKeyValueType.REG_SZ);
        if (port != null)            WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "Remote Port", port, WindowsRegistry.RegistryKeyValueType.REG_DWORD);
        if (lineIaTa != null)        WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "LNIATA", lineIaTa, WindowsRegistry.RegistryKeyValueType.REG_SZ);
        if (poolName != null)        WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "PooledTA Code", poolName, WindowsRegistry.RegistryKeyValueType.REG_SZ);
        if (dynamicTA != null)       WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "DynamicTA Option", dynamicTA, WindowsRegistry.RegistryKeyValueType.REG_DWORD);
        if (devType != null)         WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "Device", devType, WindowsRegistry.RegistryKeyValueType.REG_SZ);
        if (kaEnabled != null)       WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "KA Enable", kaEnabled, WindowsRegistry.RegistryKeyValueType.REG_DWORD);
        if (kaIdleTime != null)      WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "KA Idle Timeout", kaIdleTime, WindowsRegistry.RegistryKeyValueType.REG_DWORD);
        if (kaResponseTime != null)  WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "KA Response Timeout", kaResponseTime, WindowsRegistry.RegistryKeyValueType.REG_DWORD);
        if (traceActive != null)    WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "Tracing Active", traceActive, WindowsRegistry.RegistryKeyValueType.REG_DWORD);
        if (traceFile != null)       WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "Trace File Name", traceFile, WindowsRegistry.RegistryKeyValueType.REG_SZ);
        if (serviceProvider != null) WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, loc, "Service Provider", serviceProvider, WindowsRegistry.RegistryKeyValueType.REG_SZ);
    }

    /**
     * Writes the host type, the INI LineIaTa and its backup, and the MDBCSAPI and Sessions keys
     * for lineIaTa. When the LineIaTa changed, the ROUTES, MDBCSAPI and Sessions keys of
     * curr_lineIaTa are deleted. When it is unchanged they are kept, since they are the keys just
     * written. curr_lineIaTa must be non-null because it is compared with equalsIgnoreCase.
     */
    private static void configureRest(String curr_lineIaTa,
                                      String lineIaTa, String hostType) throws SABREException {
        // The current LineIaTa is not checked here, yet it is used in the final comparison, so
        // callers must pass it non-null.
        if (lineIaTa == null) {
            throw new SABREException("Null LineIaTa");
        }

        // Written before the LineIaTa values so the host type is in the INI file whichever later
        // step fails.
        WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "Host Type", hostType);

        // Put LineIaTa in config file
        setLineIaTaIntoConfigFile(lineIaTa);

        // Keep a backup of the previous LineIaTa in the config file
        backupCurrentLineIaTaIntoConfigFile(curr_lineIaTa);

        // SOFTWARE > The SABRE Group > Common SABRE API > Applications > MDBCSAPI > "Default Session"
        WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, CSAPI_CONFIG_MDBCSAPI_SUBKEY_REGISTRY_LOCATION,
                     "Default Session", lineIaTa, WindowsRegistry.RegistryKeyValueType.REG_SZ);

        // SOFTWARE > The SABRE Group > Common SABRE API > Applications > MDBCSAPI > lineIaTa
        WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, CSAPI_CONFIG_MDBCSAPI_SUBKEY_REGISTRY_LOCATION + lineIaTa,
                     null, null, WindowsRegistry.RegistryKeyValueType.REG_SZ);

        // [SOFTWARE > The SABRE Group > Common SABRE API > SESSIONS > lineIaTa]
        WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, CSAPI_CONFIG_SESSIONS_SUBKEY_REGISTRY_LOCATION + lineIaTa + "\\SABRE\\", "Route Name", lineIaTa, WindowsRegistry.RegistryKeyValueType.REG_SZ);
        // The session key gets its default end system here, while the "Route Name" under its child
        // subkey points back at the route key written by configureHSSP2.
        WindowsRegistry.createKeyEx( WindowsRegistry.RegistryRoot.LocalMachine, CSAPI_CONFIG_SESSIONS_SUBKEY_REGISTRY_LOCATION + lineIaTa, "Default EndSystem", "SABRE", WindowsRegistry.RegistryKeyValueType.REG_SZ);

        // clean up old keys if any changed.
        if (!curr_lineIaTa.equalsIgnoreCase(lineIaTa)) {
            // [SOFTWARE > The SABRE Group > Common SABRE API > ROUTES > curr_lineIaTa]
            WindowsRegistry.deleteKey( WindowsRegistry.RegistryRoot.LocalMachine, CSAPI_CONFIG_ROUTES_SUBKEY_REGISTRY_LOCATION + curr_lineIaTa, null);
            // [SOFTWARE > The SABRE Group > Common SABRE API > Applications > MDBCSAPI > curr_LineIaTa]
            WindowsRegistry.deleteKey( WindowsRegistry.RegistryRoot.LocalMachine, CSAPI_CONFIG_MDBCSAPI_SUBKEY_REGISTRY_LOCATION + curr_lineIaTa, null);
            // [SOFTWARE > The SABRE Group > Common SABRE API > Sessions > curr_lineIaTa]
            WindowsRegistry.deleteKey( WindowsRegistry.RegistryRoot.LocalMachine, CSAPI_CONFIG_SESSIONS_SUBKEY_REGISTRY_LOCATION + curr_lineIaTa, null);
        }

        // When the old and new LineIaTa match, the delete block is skipped, because those keys are
        // the ones just written.
        return;
    }

    /**
     * Example: LINE=0x00A, IA=0xB, TA=0x05 become "00A", "B" and "05", giving "00AB05". A bare
     * "0x" of length 2 is not stripped and stays in the result.
     */
    private static String getLineIaTaFromConfigFile(String lineKey, String iaKey, String taKey) {
        String lineIaTa = null;

        String line = WindowsRegistry.getINIFileValue("SABRE.INI", "LNIATA", lineKey);
        String ia   = WindowsRegistry.getINIFileValue("SABRE.INI", "LNIATA", iaKey);
        String ta   = WindowsRegistry.getINIFileValue("SABRE.INI", "LNIATA", taKey);

        if (line != null && ia != null && ta != null) {
            line = line.trim();
            ia   = ia.trim();
            ta   = ta.trim();

            // The prefix check allows lower or upper case because the value read back from the INI
            // file is whatever was stored there.
            if (line.length() > 2 && (line.startsWith("0X") || line.startsWith("0x"))) {
                line = line.substring(2);
            }
            if (ia.length() > 2 && (ia.startsWith("0X") || ia.startsWith("0x"))) {
                ia = ia.substring(2);
            }
            if (ta.length() > 2 && (ta.startsWith("0X") || ta.startsWith("0x"))) {
                ta = ta.substring(2);
            }

            if (line != null && ia != null && ta != null) {
                lineIaTa = line.trim() + ia.trim() + ta.trim();
                if (lineIaTa.equals("")) {
                    lineIaTa = null;
                }
            }
        }

        return lineIaTa;
    }

    // Store LineIaTa into SABRE.INI file
    // [LNIATA]
    // LINE=0xXXX
    // IA=0xX
    // TA=0xXX
    private static void setLineIaTaIntoConfigFile(String lineIaTaStr) throws SABREException {
        // LineIaTa parses the string; the getters return ints that are formatted below as hex.
        if (lineIaTaStr == null) {
            throw new SABREException("Null LineIaTa For SABRE.INI");
        }

        LineIaTa lineIaTa = new LineIaTa(lineIaTaStr);

        // Pads the line number to at least three hex digits and keeps the last three; example: 10
        // gives "00a", then "0x00A".
        String tmp = "00" + Integer.toHexString(lineIaTa.getLine());
        String line = "0x" + tmp.substring(tmp.length() - 3).toUpperCase();

        // IA is written without padding; example: 11 gives "0xB".
        String ia   = "0x" + Integer.toHexString(lineIaTa.getIA()).toUpperCase();

        // Pads TA to two hex digits; example: 5 gives "05", then "0x05", so the LINE/IA/TA read
        // back joins to a six-character LineIaTa.
        tmp = "0" + Integer.toHexString(lineIaTa.getTA());
        String ta   = "0x" + tmp.substring(tmp.length() - 2).toUpperCase();

        WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "LINE", line);
        WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "IA", ia);
        WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "TA", ta);
    }

    // Store previous LineIaTa into SABRE.INI file
    // [LNIATA]
    // xLINE=0xXXX_Changed_By_MySabre
    // xIA=0xX_Changed_By_MySabre
    // xTA=0xXX_Changed_By_MySabre
    private static void backupCurrentLineIaTaIntoConfigFile(String curr_lineIaTa) throws SABREException {
        // Nothing is backed up when no real LineIaTa was present before, since curr then holds
        // "000000".
        if ((curr_lineIaTa == null) || (curr_lineIaTa.trim().equals("000000"))) {
            return;
        }

        // Reuses the reader with the x-prefixed keys; the suffix makes the stored text longer, but
        // only the "0x" prefix is removed when it is read.
        String xLineIaTa = getLineIaTaFromConfigFile("xLINE", "xIA", "xTA");
        // A backup is written only when none exists yet, so the first LineIaTa ever replaced is
        // kept across later changes.
        if ((xLineIaTa == null) || (xLineIaTa.trim().equals("")) || (xLineIaTa.trim().equals("000000"))) {
            LineIaTa lineIaTa = new LineIaTa(curr_lineIaTa);

            String tmp = "00" + Integer.toHexString(lineIaTa.getLine());
            // Same three-digit hex layout as setLineIaTaIntoConfigFile, with a fixed suffix
            // marking the entry as a backup.
            String line = "0x" + tmp.substring(tmp.length() - 3).toUpperCase() + "_Changed_By_MySabre";

            String ia   = "0x" + Integer.toHexString(lineIaTa.getIA()).toUpperCase() + "_Changed_By_MySabre";

            tmp = "0" + Integer.toHexString(lineIaTa.getTA());
            String ta   = "0x" + tmp.substring(tmp.length() - 2).toUpperCase() + "_Changed_By_MySabre";

            WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "xLINE", line);
            WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "xIA", ia);
            WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "xTA", ta);
        }
    }

}
