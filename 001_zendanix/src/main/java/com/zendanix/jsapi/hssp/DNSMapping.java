package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.util.URLFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * This class is responsible for creating the hostname to IP address mapping.  It periodically monitors for changes to the dnsmapping.properties file and reloads
 * the up to date mapping information.
 * 
 */

public class DNSMapping {
    /**
     * Lookups lowercase the requested name, so only keys written in lower case in
     * dnsmapping.properties can ever match. Each value is an ArrayList of host strings.
     */
    private static Hashtable dnsMapping = new Hashtable();

    /**
     * Timestamp of the file when the watch thread last reloaded it. Any difference, older or
     * newer, triggers a reload.
     */
    private static long lastModified;

    private static Random random = new Random();

    /**
     * Loop flag for the watch thread. stop sets it and reset clears it again before a new thread
     * is started.
     */
    private static boolean hasFinished = false;

    /** set if mapping is turned on */
    private static boolean isDNSMappingTurnedOn = HSSPDriver.isDNSMappingTurnedOn();

    /** how often (in seconds) to reload the contents of the dnsmapping file */
    private static int configureAndWatch = HSSPDriver.getConfigureAndWatchDNSFrequency();

    /** number of watch iterations left before the bad hosts list is wiped */
    private static int numberOfIterationsToWipeBadHostsList = HSSPDriver.getNumberOfIterationsToWipeBadHostsList();

    /** thread responsible for watching the dnsmapping.properties file and reload the DNS mapping information */
    private static Thread configureAndWatchThread;

    /** key: port value: list of bad hosts */
    private static HashMap portBadHostsMap = new HashMap();

    static {
        // Loading the class is enough to start watching the mapping file.
        start();
    }

    /**
     * Always goes through reset, and so through stop, first. Calling it again from refreshMapping
     * or getHostnameMapping replaces the watch thread instead of adding a second one. When mapping
     * is off or the file is absent, the mapping is left empty because stop cleared it.
     */
    private static synchronized void start() {
        reset();
        if ((isDNSMappingTurnedOn) && (getDNSMappingFile() != null)) {
            loadDNSMappingProperties();
            configureAndWatchThread = new Thread(new Runnable() {
                public void run() {
                    if (Log.isDebugEnabled()) {
                        Log.debug("Configure And Watch DNS Mapping Thread starts running...");
                    }

                    try {
                        File dnsMappingFile = getDNSMappingFile();

                        while (!hasFinished) {
                            if (dnsMappingFile == null) {
                                // The file is looked up again on every pass until it is found.
                                dnsMappingFile = getDNSMappingFile();
                            }

                            // The first pass usually reloads again right after the load in start,
                            // because lastModified has not yet been set for this file.
                            if ((dnsMappingFile != null) && (lastModified != dnsMappingFile.lastModified())) {
                                loadDNSMappingProperties();
                                lastModified = dnsMappingFile.lastModified();
                            }

                            // The value is in seconds, so a setting of 60 sleeps 60000 ms. The
                            // interrupt from stop ends this sleep and leaves the loop through
                            // InterruptedException.
                            Thread.sleep(configureAndWatch * 1000);

                            // Counts sleep passes, not seconds. With a 60 s frequency and 10
                            // iterations, bad hosts are forgotten about every 10 minutes. A
                            // setting of 0 or less never wipes them.
                            if (numberOfIterationsToWipeBadHostsList > 0) {
                                numberOfIterationsToWipeBadHostsList--;

                                if (numberOfIterationsToWipeBadHostsList == 0) {
                                    wipeBadHosts();
                                    numberOfIterationsToWipeBadHostsList = HSSPDriver.getNumberOfIterationsToWipeBadHostsList();
                                }
                            }
                        }
                    } catch (InterruptedException ie) {
                    } catch (Throwable t) {
                        if (Log.isDebugEnabled()) {
                            Log.debug("Exception in Configure And Watch DNS Mapping Thread", t);
                        }
                    }

                    if (Log.isDebugEnabled()) {
                        Log.debug("Configure And Watch DNS Mapping Thread has died");
                    }
                }
            });

            // Daemon, so the watcher never keeps the JVM alive.
            configureAndWatchThread.setDaemon(true);
            configureAndWatchThread.start();
        }
    }

    /**
     * Wipes out the list of hostnames that have been marked as bad.
     */
    private static void wipeBadHosts() {
        synchronized (portBadHostsMap) {
            portBadHostsMap.clear();
        }
    }

    /**
     * Stops a currently running configureAndWatchThread
     */
    private static void stop() {
        if (configureAndWatchThread != null) {
            // The flag stops a thread between passes and the interrupt wakes it from sleep. join
            // then waits, so no old thread can reload after the mapping below is cleared.
            hasFinished = true;
            configureAndWatchThread.interrupt();

            try {
                configureAndWatchThread.join();
            } catch (InterruptedException e) {
                // ignore
            }

            configureAndWatchThread = null;
        }

        // The mapping is cleared even when no thread was running.
        dnsMapping.clear();
    }

    /**
     * Resets critical variables.
     */
    private static void reset() {
        stop();
        // Settings are read again from HSSPDriver on every start, so a refresh picks up changed
        // configuration.
        configureAndWatch = HSSPDriver.getConfigureAndWatchDNSFrequency();
        isDNSMappingTurnedOn = HSSPDriver.isDNSMappingTurnedOn();
        numberOfIterationsToWipeBadHostsList = HSSPDriver.getNumberOfIterationsToWipeBadHostsList();
        hasFinished = false;
    }

    /**
     * Loads the contents of the dnsmapping.properties file into memory.
     */
    private static void loadDNSMappingProperties() {
        InputStream in = null;

        try {
            in = (DNSMapping.dnsMappingClass == null ? DNSMapping.dnsMappingClass = DNSMapping.classForName("com.zendanix.jsapi.hssp.DNSMapping") : DNSMapping.dnsMappingClass).getResourceAsStream("/dnsmapping.properties");
            Properties aux = new Properties();
            aux.load(in);

            // On an IOException this is skipped and the current mapping stays unchanged.
            convertToArrayList(aux);
        } catch (IOException e) {
            Log.error("Error while reading dnsmapping.properties file", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Returns the dnsmapping.properties file.
     * 
     * @return the file found on the classpath, or null if there is none
     */
    private static File getDNSMappingFile() {
        File retVal = null;
        URL url = (DNSMapping.dnsMappingClass == null ? DNSMapping.dnsMappingClass = DNSMapping.classForName("com.zendanix.jsapi.hssp.DNSMapping") : DNSMapping.dnsMappingClass).getResource("/dnsmapping.properties");

        if (url != null) {
            // URL.getFile keeps escapes such as %20, which are decoded here so the path names the
            // file on disk.
            retVal = new File(URLDecoder.decode(url.getFile()));
        }

        return retVal;
    }

    /**
     * Converts the contents the Properties parameter into an collection of ArrayList objects that are stored inside of a Hashtable. The Hashtable is then stored in
     * the memory variable dnsmapping that is used by the driver.
     * 
     * @param aux
     *            content of dnsmapping.properties
     */
    private static void convertToArrayList(Properties aux) {
        Hashtable dnsMappingPropertiesTemp = new Hashtable();

        for (Enumeration enumeration = aux.keys(); enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            String property = aux.getProperty(key);

            if (property != null) {
                StringTokenizer tokens = new StringTokenizer(property, ",");
                ArrayList dnsList = new ArrayList();

                while (tokens.hasMoreTokens()) {
                    dnsList.add(String.valueOf(tokens.nextToken()).trim());
                }

                dnsMappingPropertiesTemp.put(key, dnsList);
            }
        }

        synchronized (DNSMapping.dnsMapping) {
            // Uses the same lock as the lookups, which therefore see either the old or the new
            // content.
            DNSMapping.dnsMapping.clear();
            DNSMapping.dnsMapping.putAll(dnsMappingPropertiesTemp);
        }
    }

    /**
     * Reloads the DNS mapping.
     */
    public static void refreshMapping() {
        start();
    }

    /**
     * Gets a randomly chosen mapped host for the hostname that is not marked bad for the port, the hostname itself if it is not mapped,
     * or null if all mapped hosts are bad.
     */
    public static String getHostnameMapping(String hostname, int port) {
        // The hostname is returned unchanged when mapping is off, the hostname is null, or the
        // name is not mapped.
        String retVal = hostname;

        if ((isDNSMappingTurnedOn) && (hostname != null)) {
            // Restarts the watcher if it has never started or has died, for example after an
            // exception.
            synchronized (DNSMapping.class) {
                if ((configureAndWatchThread == null) || (!configureAndWatchThread.isAlive())) {
                    start();
                }
            }

            ArrayList tempDNSList = null;

            synchronized (dnsMapping) {
                tempDNSList = (ArrayList) dnsMapping.get(hostname.toLowerCase());
            }

            ArrayList dnsList = null;

            if (tempDNSList != null) {
                // Cloned so that removeAll below never alters the shared list.
                dnsList = (ArrayList) tempDNSList.clone();
            }

            if (dnsList != null) {
                // From here the result is null if the list is empty or every mapped host is bad
                // for this port.
                retVal = null;

                ArrayList badHosts = null;

                synchronized (portBadHostsMap) {
                    badHosts = (ArrayList) portBadHostsMap.get(new Integer(port));
                }

                if (badHosts != null) {
                    // Matching uses String.equals, so a bad host only counts if it is spelled
                    // exactly as in the mapping.
                    dnsList.removeAll(badHosts);
                }

                if (dnsList.size() > 0) {
                    // Uniform random choice among the remaining hosts.
                    retVal = (String) dnsList.get(random.nextInt(dnsList.size()));
                }
            }
        }

        return retVal;
    }

    /** Gets the URL with the hostname mapped from the host DNS name to the IP address. */
    public static String getURLMapping(String url) {
        URLFormat urlf = new URLFormat();
        Properties urlProps = new Properties();

        // On a parse failure urlProps stays empty, so hostname is null and is passed through
        // unmapped.
        try {
            urlProps = (Properties) urlf.parseObject(url);
        } catch (ParseException pe) {
        }

        String hostname = urlProps.getProperty("hostname");
        int port = 0;

        try {
            // parseInt also throws on a null port, so a URL without a port falls back to the pool
            // type's port derived from subsubprotocol.
            port = Integer.parseInt(urlProps.getProperty("port"));
        } catch (NumberFormatException e) {
            port = HSSPDriver.getPortFromPoolType(HSSPDriver.getPoolTypeFromSubSubProtocol(urlProps.getProperty("subsubprotocol")));
        }

        String hostaddress = getHostnameMapping(hostname, port);
        if (hostaddress == null) {
            return url;
        }
        urlProps.put("hostname", hostaddress);

        return urlf.format(urlProps);
    }

    /** @return true if the specified host DNS name is in the dnsmapping.properties file. */
    public static boolean isHostDNSNameConfigured(String hostDNSName) {
        ArrayList dnsList = null;

        synchronized (dnsMapping) {
            // hostDNSName must not be null.
            dnsList = (ArrayList) dnsMapping.get(hostDNSName.toLowerCase());
        }

        return (dnsList != null);
    }

    /** adds a hostname to the bad hosts list */
    public static void addBadHost(String hostname, int port) {
        // Ignored while mapping is off. Duplicates are kept, and removeAll drops every copy
        // anyway.
        if ((isDNSMappingTurnedOn) && (hostname != null)) {
            synchronized (portBadHostsMap) {
                ArrayList badHosts = (ArrayList) portBadHostsMap.get(new Integer(port));

                if (null == badHosts) {
                    badHosts = new ArrayList();
                    badHosts.add(hostname);
                    portBadHostsMap.put(new Integer(port), badHosts);
                } else {
                    badHosts.add(hostname);
                }
            }
        }
    }

    /**
     * Gets a stringified list of the hostnames that are bound to the given hostDNSName.
     */
    public static String getHostnames(String hostDNSName) {
        ArrayList dnsList = null;

        synchronized (dnsMapping) {
            dnsList = (ArrayList) dnsMapping.get(hostDNSName.toLowerCase());
        }

        // Returns the text "null", not a null reference, when the name is unmapped.
        return ((dnsList != null) ? dnsList.toString() : "null");
    }

    /**
     * Wraps the checked exception in an Error. Used to fill dnsMappingClass lazily.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class dnsMappingClass;
}
