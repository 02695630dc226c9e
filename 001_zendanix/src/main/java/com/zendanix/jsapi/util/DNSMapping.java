package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.hssp.HSSPDriver;
import com.zendanix.jsapi.plugin.socket.SocketTO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Maps a configured host name to one of its child hosts per port, in round robin, random or
 * failover mode, with optional chaining. Hosts that fail are kept in a per-port bad list until
 * they expire.
 */
public class DNSMapping {

	// this holds the DNS Mapping configuration, updated by the configure and watch thread
	private static Hashtable dnsMapping = new Hashtable();
	/**
	 * Child host to list of parent hosts, rebuilt on every load.
	 */
	private static Hashtable reverseDnsMapping = new Hashtable();
    /**
     * Working copy of the reverse map. addBadHost removes entries as it uses them; wipeBadHosts
     * and loads refill it.
     */
    private static Hashtable reverseDnsMappingAux = new Hashtable();
    /**
     * Starts at 0, so the first watch cycle reloads any file with a real timestamp.
     */
    private static long lastModified;
	// needed by the random mode
	private static SecureRandom random = new SecureRandom();
	private static boolean isConfigureAndWatchFinished = false;
	private static boolean isWipeBadHostsFinished = false;
    private static boolean isDNSMappingEnabled = SABREManager.isDNSMappingEnabled();
    private static int configureAndWatch = SABREManager.getDNSMappingConfigureAndWatchFrequency(); //seconds
    private static int numberOfIterationsToWipeBadHostsList = SABREManager.getDNSMappingNumberOfIterationsToWipeBadHostsList();
    private static int maxChainingDepth = SABREManager.getDNSMappingMaxChainingDepth();
    private static boolean returnValidHostname = SABREManager.getDNSMappingReturnValidHostname();
	private static int socketConnectTO = SABREManager.getDNSMappingSocketConnectTimeout();
    private static List globalSSLPorts = SABREManager.getDNSMappingSSLPorts();
    private static int timeToRemove = SABREManager.getDNSMappingTimeToRemove(); //seconds

    private static Thread configureAndWatchThread;
    private static Thread wipeBadHostsThread;
	/**
	 * Integer port to list of host names currently bad on that port.
	 */
	private static HashMap portBadHostsMap = new HashMap();
    /**
     * "host:port" to the expiry time in milliseconds, after which the host may leave the bad list.
     */
    private static HashMap badHostsTTRMap = new HashMap();
    private static Properties dnsMappingProps = new Properties();
	private static final String MAPPING_MODE_FAILOVER = "failover";
	private static final String MAPPING_MODE_RANDOM = "random";
	private static final String MAPPING_MODE_ROUNDROBIN = "roundrobin";
	private static final String MAPPING_MODE_DEFAULT = MAPPING_MODE_ROUNDROBIN;
	private static final String CHAINING_MODE_DEFAULT = "false";
	private static Object proxy = null;
    private static Hashtable hostnameSSLPorts = new Hashtable();
    /**
     * "hostname:port" to the last host handed out, so the next call starts after it.
     */
    private static Hashtable roundRobinHostMap = new Hashtable();
    /**
     * Lowercasing with the root locale gives the same result whatever the default locale is, e.g.
     * no dotless i under Turkish.
     */
    private static Locale locale = new Locale("", "");

	// Static initializer - loads the configuration and starts the threads
	static {
		// Loading the class reads the configuration and starts both threads, but only when mapping
		// is enabled.
		start();
	}

    private static void start() {
        if (isDNSMappingEnabled) {
            DNSMapping.loadDNSMappingProperties();
            startConfigureAndWatchThread();
            startWipeBadHostsThread();
        }
    }

    private static void startConfigureAndWatchThread() {
        // A live thread is kept, so calling this again never starts a second watcher.
        if (null == configureAndWatchThread
                || !configureAndWatchThread.isAlive()) {
            // The flag is reset before the new thread starts; otherwise a flag left set by stop()
            // would end its loop at once.
            isConfigureAndWatchFinished = false;
            configureAndWatchThread = new Thread(new Runnable() {
                // thread watching for dnsmapping.properties changes
                public void run() {
                    if (Log.isDebugEnabled()) {
                        Log
                                .debug("Configure And Watch DNS Mapping Thread starts running...");
                    }
                    try {
                        File dnsMappingFile = DNSMapping.getDNSMappingFile();
                        while (!DNSMapping.isConfigureAndWatchFinished) {
                            // The file may be absent at start, so the lookup is retried on every
                            // cycle.
                            if (null == dnsMappingFile) {
                                dnsMappingFile = DNSMapping.getDNSMappingFile();
                            }
                            // A path that is not a real file, for example one inside a jar,
                            // reports a last-modified time of 0. That equals the initial value, so
                            // no reload happens.
                            if (null != dnsMappingFile
                                    && DNSMapping.lastModified != dnsMappingFile
                                            .lastModified()) {
                                DNSMapping.loadDNSMappingProperties();
                                DNSMapping.lastModified = dnsMappingFile
                                        .lastModified();
                            }
                            // The frequency is in seconds. A negative value makes sleep throw,
                            // which ends the thread through the Throwable handler. An interrupt
                            // from stopThread ends it through the InterruptedException handler.
                            Thread.sleep(configureAndWatch * 1000);
                        }
                    } catch (InterruptedException ie) {
                        // Being interrupted
                    } catch (Throwable t) {
                        if (Log.isDebugEnabled()) {
                            Log.debug(
                                    "Exception in Configure And Watch DNS Mapping Thread",
                                    t);
                        }
                    }
                    if (Log.isDebugEnabled()) {
                        Log.debug("Configure And Watch DNS Mapping Thread has died");
                    }
                }
            });
            configureAndWatchThread.setDaemon(true);
            configureAndWatchThread.start();
        }
    }

    private static void startWipeBadHostsThread() {
        if (null == wipeBadHostsThread
                || !wipeBadHostsThread.isAlive()) {
            isWipeBadHostsFinished = false;
            wipeBadHostsThread = new Thread(new Runnable() {
                // thread for restoring bad hosts to good hosts list
                public void run() {
                    if (Log.isDebugEnabled()) {
                        Log.debug("Wipe Bad Hosts Thread starts running...");
                    }
                    try {
                        // The wipe runs once every N sleeps. With a frequency of 30 seconds and N
                        // = 4, wipeBadHosts runs every 120 seconds and frees only entries whose
                        // expiry has passed. With N of zero or less the counter never reaches
                        // zero, so this thread never wipes.
                        int numberOfIterations = numberOfIterationsToWipeBadHostsList;
                        while (!DNSMapping.isWipeBadHostsFinished) {
                            // This shares the watch frequency; there is no separate wipe interval.
                            Thread.sleep(configureAndWatch * 1000);
                            if (numberOfIterations > 0) {
                                numberOfIterations--;
                                if (numberOfIterations == 0) {
                                    wipeBadHosts();
                                    numberOfIterations = numberOfIterationsToWipeBadHostsList;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        if (Log.isDebugEnabled()) {
                            Log.debug("Exception in Wipe Bad Hosts Thread", t);
                        }
                    }
                    if (Log.isDebugEnabled()) {
                        Log.debug("Wipe Bad Hosts Thread has died");
                    }
                }
            });
            wipeBadHostsThread.setDaemon(true);
            wipeBadHostsThread.start();
        }
    }

    public static void wipeBadHosts() {
        wipeBadHosts(false);
    }

    public static void wipeBadHosts(boolean force) {
        // synchronize in order to guarantee thread safety
        synchronized (badHostsTTRMap) {
          synchronized (portBadHostsMap) {
            if (force) {
                portBadHostsMap.clear();
                badHostsTTRMap.clear();
            } else {
                // The loop walks a clone because it removes entries from badHostsTTRMap as it
                // goes, which would break an iterator over the live map.
                HashMap badHostsTTRAux = (HashMap) badHostsTTRMap.clone();
                for (Iterator it = badHostsTTRAux.keySet().iterator(); it.hasNext();) {
                    String hostPort = (String) it.next();
                    long timeToRemove = ((Long) badHostsTTRAux.get(hostPort)).longValue();
                    if (System.currentTimeMillis() >= timeToRemove) {
                        // Keys have the form "host:port", as built by addBadHost. The split is at
                        // the last colon, since the host itself may contain colons.
                        String host = hostPort.substring(0, hostPort.lastIndexOf(":"));
                        String port = hostPort.substring(hostPort.lastIndexOf(":") + 1);
                        // remove host from portBadHostsMap for bad hosts removal purpose
                        synchronized(portBadHostsMap) {
                            List hosts = (List) portBadHostsMap.get(new Integer(port));
                            if (null != hosts) {
                                Log.debug("Removing host " + host + " from " + hosts);
                                hosts.remove(host);
                                // if there's no host remaining, remove the entire entry of the portBadHostsMap for that port
                                if (hosts.isEmpty()) {
                                    portBadHostsMap.remove(new Integer(port));
                                }
                                // remove TTR entry
                                badHostsTTRMap.remove(hostPort);
                            }
                        }
                    }
                }
            }
          }
        }
        // The working reverse map is refilled after every wipe, even a forced one, so hosts that
        // fail again can mark their parents bad once more.
        synchronized (reverseDnsMappingAux) {
            reverseDnsMappingAux.clear();
            reverseDnsMappingAux.putAll(reverseDnsMapping);
        }
    }

    public static void stop() {
        if (Log.isDebugEnabled()) {
            Log.debug("Entering DNSMapping.stop()");
        }
        // Flags are set before the interrupts so both loops exit instead of sleeping again.
        // Disabling mapping makes lookups return names unchanged right away.
        isDNSMappingEnabled = false;
        isConfigureAndWatchFinished = true;
        isWipeBadHostsFinished = true;
        stopThread(configureAndWatchThread);
        stopThread(wipeBadHostsThread);
        dnsMapping.clear();
        dnsMappingProps.clear();
        roundRobinHostMap.clear();
        // Clears every bad host and refills the working reverse map. reverseDnsMapping and
        // hostnameSSLPorts are not cleared here.
        wipeBadHosts(true);
    }

    private static void stopThread(Thread thread) {
        if (null != thread) {
            thread.interrupt();
            try {
                thread.join(3000);
            } catch (InterruptedException ie) {
            }
            // This clears only the parameter. The static field still holds the dead thread, and
            // the start methods replace it because they check isAlive.
            thread = null;
        }
    }

    /** To be used internally, when some property is changed using SABREManager, so that it is picked up correctly by the DNSMapping mechanisms. */
    static void restart() {
        // Settings are read again from SABREManager after stopping. globalSSLPorts is not read
        // again.
        stop();
        configureAndWatch = SABREManager.getDNSMappingConfigureAndWatchFrequency(); //seconds
        isDNSMappingEnabled = SABREManager.isDNSMappingEnabled();
        numberOfIterationsToWipeBadHostsList = SABREManager.getDNSMappingNumberOfIterationsToWipeBadHostsList();
        maxChainingDepth = SABREManager.getDNSMappingMaxChainingDepth();
        returnValidHostname = SABREManager.getDNSMappingReturnValidHostname();
        socketConnectTO = SABREManager.getDNSMappingSocketConnectTimeout();
        timeToRemove = SABREManager.getDNSMappingTimeToRemove(); //seconds
        isConfigureAndWatchFinished = false;
        isWipeBadHostsFinished = false;
        start();
    }

    /**
     * Sets up the DNS mapping mechanism according to the properties passed in.
     *
     * @param props Properties to configure the DNS mapping mechanism.
     */
    public static void configure(Properties props) {
        if (Log.isDebugEnabled()) {
            Log.debug("DNSMapping.configure(Properties) props = " + props);
        }
        // The watch thread is stopped here and not restarted, so from now on the classpath file is
        // no longer reloaded over these settings. Only restart() starts it again.
        isConfigureAndWatchFinished = true;
        stopThread(configureAndWatchThread);
        String inDnsTurnedOnStr = null;
        // The recognised jsapi.* keys are removed from the caller's Properties object. They are
        // applied here and never reach dnsMappingProps.
        if (null != (inDnsTurnedOnStr = (String) props.remove("jsapi.dnsmapping"))) {
            // Any value other than "true", ignoring case, disables mapping.
            isDNSMappingEnabled = Boolean.valueOf(inDnsTurnedOnStr).booleanValue();
            SABREManager.enableDNSMapping(isDNSMappingEnabled);
            Log.info("jsapi.dnsmapping: " + isDNSMappingEnabled);
        }
        String configureAndWatchStr = null;
        if (null != (configureAndWatchStr = (String) props.remove("jsapi.dnsmapping.configureAndWatchFrequency"))) {
            try {
                // A value that does not parse is ignored, and the previous setting stays in force.
                configureAndWatch = Integer.parseInt(configureAndWatchStr);
                SABREManager.setDNSMappingConfigureAndWatchFrequency(configureAndWatch);
                Log.info("jsapi.dnsmapping.configureAndWatchFrequency: " + configureAndWatch);
            } catch (NumberFormatException nfe) {
            }
        }
        String numberOfIterationsStr = null;
        if (null != (numberOfIterationsStr = (String) props.remove("jsapi.dnsmapping.iterationsToWipeBadHostsList"))) {
            try {
                numberOfIterationsToWipeBadHostsList = Integer.parseInt(numberOfIterationsStr);
                SABREManager.setDNSMappingNumberOfIterationsToWipeBadHostsList(numberOfIterationsToWipeBadHostsList);
                Log.info("jsapi.dnsmapping.iterationsToWipeBadHostsList: " + numberOfIterationsToWipeBadHostsList);
            } catch (NumberFormatException nfe) {
            }
        }
        String maxChainingDepthStr = null;
        if (null != (maxChainingDepthStr = (String) props.remove("jsapi.dnsmapping.maxChainingDepth"))) {
            try {
                maxChainingDepth = Integer.parseInt(maxChainingDepthStr);
                SABREManager.setDNSMappingMaxChainingDepth(maxChainingDepth);
                Log.info("jsapi.dnsmapping.maxChainingDepth: " + maxChainingDepth);
            } catch (NumberFormatException nfe) {
            }
        }
        String returnValidHostnameStr = null;
        if (null != (returnValidHostnameStr = (String) props.remove("jsapi.dnsmapping.returnValidHostname"))) {
            returnValidHostname = Boolean.valueOf(returnValidHostnameStr).booleanValue();
            SABREManager.setDNSMappingReturnValidHostname(returnValidHostname);
            Log.info("jsapi.dnsmapping.returnValidHostname: " + returnValidHostname);
        }
        String socketConnectionTOStr = null;
        if (null != (socketConnectionTOStr = (String) props.remove("jsapi.dnsmapping.connectTimeout"))) {
            try {
                socketConnectTO = Integer.parseInt(socketConnectionTOStr);
                SABREManager.setDNSMappingSocketConnectTimeout(socketConnectTO);
                Log.info("jsapi.dnsmapping.connectTimeout: " + socketConnectTO);
            } catch (NumberFormatException nfe) {
            }
        }
        String sslPortsStr = null;
        if (null != (sslPortsStr = (String) props.remove("jsapi.dnsmapping.sslPorts"))) {
            globalSSLPorts.clear();
            // Global SSL ports are split on whitespace, while the per-host _sslPorts lists are
            // split on commas. Ports are kept as strings and compared with String.valueOf(port),
            // so "0443" never matches 443.
            StringTokenizer token = new StringTokenizer(sslPortsStr);
            while (token.hasMoreTokens()) {
                globalSSLPorts.add(token.nextToken());
            }
            Log.info("jsapi.dnsmapping.sslPorts: " + globalSSLPorts);
        }
        String timeToRemoveStr = null;
        if (null != (timeToRemoveStr = (String) props.remove("jsapi.dnsmapping.timeToRemove"))) {
            try {
                timeToRemove = Integer.parseInt(timeToRemoveStr);
                SABREManager.setDNSMappingTimeToRemove(timeToRemove);
                Log.info("jsapi.dnsmapping.timeToRemove: " + timeToRemove);
            } catch (NumberFormatException nfe) {
            }
        }
        // set the rest of DNS mapping properties
        dnsMappingProps.clear();
        dnsMappingProps.putAll(props);
        loadDNSMappingHashtable();
        if (isDNSMappingEnabled) {
            startWipeBadHostsThread();
        }
        if (Log.isDebugEnabled()) {
            Log.debug("DNSMapping.configure(Properties) returns");
        }
    }

    private static void loadDNSMappingProperties() {
        InputStream in = null;
        try {
            in = (DNSMapping.dnsMappingClass == null ? (DNSMapping.dnsMappingClass = DNSMapping.classForName("com.zendanix.jsapi.util.DNSMapping")) : DNSMapping.dnsMappingClass).getResourceAsStream("/dnsmapping.properties");
            if (null != in) {
                // load the file to the table
                dnsMappingProps.clear();
                dnsMappingProps.load(in);
                loadDNSMappingHashtable();
            }
        } catch (IOException e) {
            // it is not fatal.
        	Log.error("Error while reading dnsmapping.properties file", e);
        } finally {
        	if (in != null) {
        		try {
        			in.close();
        		} catch (IOException e1) { }
        	}
        }
    }

    private static File getDNSMappingFile() {
        File retVal = null;
        URL url = (DNSMapping.dnsMappingClass == null ? (DNSMapping.dnsMappingClass = DNSMapping.classForName("com.zendanix.jsapi.util.DNSMapping")) : DNSMapping.dnsMappingClass).getResource("/dnsmapping.properties");
        if (null != url) {
            // Decoding turns escapes such as %20 in the resource URL back into file path
            // characters.
            retVal = new File(URLDecoder.decode(url.getFile()));
        }
        return retVal;
    }

    /**
     * Each table is built aside and swapped in under its own lock, so readers never see one half
     * filled. The four swaps are separate, though, so for a moment a reader can see new forward
     * data with old reverse data.
     */
    private static void loadDNSMappingHashtable() {
        Hashtable dnsMappingTemp = new Hashtable();
        Hashtable reverseDnsMappingTemp = new Hashtable();
        Hashtable hostnameSSLPortsTemp = new Hashtable();
        String hosts = dnsMappingProps.getProperty("hosts");
        if (null != hosts) {
            // Only values are lowercased. The host names listed under "hosts" are then used as
            // property keys, so those keys must also be written in lowercase in the file to be
            // found.
            String lowerCaseHosts = hosts.toLowerCase(locale);
            if (!hosts.equals(lowerCaseHosts)) {
                Log.warn("DNS Mapping hosts must be lowercase");
            }
            hosts = lowerCaseHosts;
            // Time consuming...
            StringTokenizer tokens = new StringTokenizer(hosts, ",");
            ArrayList hostsList = new ArrayList();
            while (tokens.hasMoreTokens()) {
                hostsList.add(tokens.nextToken());
            }
            for (Iterator iterator = hostsList.iterator(); iterator.hasNext();) {
                String hostToMap = (String) iterator.next();
                String mappedChildren = dnsMappingProps.getProperty(hostToMap);
                if (null != mappedChildren) {
                    String lowerCaseMappedChildren = mappedChildren.toLowerCase(locale);
                    if (!mappedChildren.equals(lowerCaseMappedChildren)) {
                        Log.warn("DNS Mapping hosts must be lowercase");
                    }
                    mappedChildren = lowerCaseMappedChildren;
                    tokens = new StringTokenizer(mappedChildren, ",");
                    ArrayList mappedChildrenList = new ArrayList();
                    // DNS Mapping map
                    while (tokens.hasMoreTokens()) {
                        String mappedChild = tokens.nextToken().trim();
                        // Children are trimmed both in the forward list and as reverse-map keys
                        // below, so children listed with spaces still match when badness spreads
                        // to parents.
                        mappedChildrenList.add(String.valueOf(mappedChild).trim());
                        // Reverse DNS Mapping map
                        ArrayList parentsDnsList = (ArrayList) reverseDnsMappingTemp.get(mappedChild);
                        if (null == parentsDnsList) {
                            parentsDnsList = new ArrayList();
                            reverseDnsMappingTemp.put(mappedChild, parentsDnsList);
                        }
                        parentsDnsList.add(hostToMap);
                    }
                    dnsMappingTemp.put(hostToMap, mappedChildrenList);
                }
                // SSL ports map
                String sslPorts = dnsMappingProps.getProperty(hostToMap + "_sslPorts");
                if (null != sslPorts) {
                    // multiple ports separated by comma
                    tokens = new StringTokenizer(sslPorts, ",");
                    ArrayList ports = new ArrayList();
                    while (tokens.hasMoreTokens()) {
                        String port = tokens.nextToken();
                        ports.add(String.valueOf(port).trim());
                    }
                    hostnameSSLPortsTemp.put(hostToMap, ports);
                }
            }
        }
        // synchronize in order to guarantee thread safety while accessing 'dnsMapping' variable
        synchronized (dnsMapping) {
            //copy properties to Hashtable
            dnsMapping.clear();
            dnsMapping.putAll(dnsMappingTemp);
        }
        // synchronize in order to guarantee thread safety while accessing 'reverseDnsMapping' variable
        synchronized (reverseDnsMapping) {
            reverseDnsMapping.clear();
            reverseDnsMapping.putAll(reverseDnsMappingTemp);
        }
        synchronized (reverseDnsMappingAux) {
            reverseDnsMappingAux.clear();
            reverseDnsMappingAux.putAll(reverseDnsMappingTemp);
        }
        synchronized (hostnameSSLPorts) {
            hostnameSSLPorts.clear();
            hostnameSSLPorts.putAll(hostnameSSLPortsTemp);
        }
    }

    /**
     * Pairs the validated socket with the host it reached. The socket is null when validation is
     * off or every host failed; the name is null when every host failed.
     */
    public static class DNSMappingInfo {
        private Socket socket;
        private String hostname;

        public DNSMappingInfo(Socket socket, String hostname) {
            this.socket = socket;
            this.hostname = hostname;
        }

        public Socket getSocket() {
            return socket;
        }

        public String getHostname() {
            return hostname;
        }
    }

    public static String getHostnameMapping(String hostname, int port) {
        return getHostnameMapping(hostname, port, returnValidHostname);
    }

    public static String getHostnameMapping(String hostname, int port, boolean returnValidHostname) {
        return getHostnameMapping(hostname, port, returnValidHostname, null);
    }

    /**
     * Returns the DNS mapped hostname for the specified host using the specified port to form a key to search
     * in the map for configured DNS names.
     * 
     * @param hostname The current DNS host name
     * @param port The port to use when verifying whether a given host name is "good" or not
     * @param returnValidHostname false just returns a DNS that was successfully mapped - true will
     * attempt to connect to a resultant host to ensure that is "alive"
     * @param previousMappedHostname The previous mapped hostname for the specified host. If null, it is ignored. If this parameter
     * is not null and equal to one of the available hosts, then the request should be resolved to the next host, instead of
     * starting at the beginning of the resolved hostnames list.
     * @return mapped hostname
     */
    public static String getHostnameMapping(String hostname, int port, boolean returnValidHostname, String previousMappedHostname) {
        // With validation on, a real connection is made just to prove the host is alive, then
        // closed, because only the name is returned.
        DNSMappingInfo info = getHostnameMappingSocketInfo(hostname, port, returnValidHostname, previousMappedHostname);
        // Close socket if not null since here it won't be used.
        if (null != info.socket) {
            try {
                info.socket.close();
            } catch (IOException ie) {
            }
        }
        return info.hostname;
    }

    /**
     * Returns a socket connecting to the mapped hostname.
     * 
     * @param hostname The current DNS host name
     * @param port The port to use when verifying whether a given host name is "good" or not
     * @return a socket directly connecting to the first mapped host
     */
    public static Socket getHostnameMappingSocket(String hostname, int port) {
        return getHostnameMappingSocket(hostname, port, null);
    }

    /**
     * Returns a socket connecting to the mapped hostname.
     * 
     * @param hostname The current DNS host name
     * @param port The port to use when verifying whether a given host name is "good" or not
     * @param previousMappedHostname The previous mapped hostname for the specified host. If null, it is ignored. If this parameter
     * is not null and equal to one of the available hosts, then the request should be resolved to the next host, instead of
     * starting at the beginning of the resolved hostnames list.
     * @return a socket directly connecting to the first mapped host
     */
    public static Socket getHostnameMappingSocket(String hostname, int port, String previousMappedHostname) {
        // Validation is always on here. The result is null when mapping is disabled or every
        // candidate failed.
        DNSMappingInfo info = getHostnameMappingSocketInfo(hostname, port, true, previousMappedHostname);
        return info.socket;
    }

    /**
     * Returns a socket connecting to the mapped hostname. If returnValidHostname variable is set to false, though, that method does not return a socket.
     * 
     * @param hostname The current DNS host name
     * @param port The port to use when verifying whether a given host name is "good" or not
     * @return a socket directly connecting to the first mapped host
     */
    public static DNSMappingInfo getHostnameMappingSocketInfo(String hostname, int port) {
        return getHostnameMappingSocketInfo(hostname, port, true);
    }

    /**
     * Returns a socket connecting to the mapped hostname. If returnValidHostname variable is set to false, though, that method does not return a socket.
     * 
     * @param hostname The current DNS host name
     * @param port The port to use when verifying whether a given host name is "good" or not
     * @param returnValidHostname false just returns a DNS that was successfully mapped - true will
     * attempt to connect to a resultant host to ensure that is "alive"
     * @return a socket directly connecting to the first mapped host
     */
    public static DNSMappingInfo getHostnameMappingSocketInfo(String hostname, int port, boolean returnValidHostname) {
        return getHostnameMappingSocketInfo(hostname, port, returnValidHostname, null);
    }

    /**
     * Returns a socket connecting to the mapped hostname. If returnValidHostname variable is set to false, though, that method does not return a socket.
     * 
     * @param hostname The current DNS host name
     * @param port The port to use when verifying whether a given host name is "good" or not
     * @param returnValidHostname false just returns a DNS that was successfully mapped - true will
     * attempt to connect to a resultant host to ensure that is "alive"
     * @param previousMappedHostname The previous mapped hostname for the specified host. If null, it is ignored. If this parameter
     * is not null and equal to one of the available hosts, then the request should be resolved to the next host, instead of
     * starting at the beginning of the resolved hostnames list.
     * @return a socket directly connecting to the first mapped host
     */
    public static DNSMappingInfo getHostnameMappingSocketInfo(String hostname, int port, boolean returnValidHostname, String previousMappedHostname) {
        if (Log.isDebugEnabled()) {
            Log.debug("getHostnameMappingSocketInfo() enter. hostname: '" + hostname + "', port: '" + port + "', returnValidHostname: " + returnValidHostname);
        }
        Socket socket = null;
        String mappedDns = hostname;
        // With mapping disabled or a null name, the input name comes back unchanged and the socket
        // is null.
        if (DNSMapping.isDNSMappingEnabled && null != hostname) {
            mappedDns = DNSMapping.resolveMapping(hostname, port, 0, previousMappedHostname);
            if (Log.isDebugEnabled()) {
                Log.debug("getHostnameMappingSocketInfo(): resolved mapped hostname: " + mappedDns);
            }
            if (returnValidHostname) {
                while (null != mappedDns) {
                    try {
                        SocketTO socketImpl = null;
                        try {
                            // The plugin is loaded on every attempt. Without it, a plain Socket is
                            // opened with no connect timeout and no proxy.
                            socketImpl = (SocketTO) JCSAPIUtilities.loadPlugIn("com.zendanix.jsapi.plugin.socket.SocketTOImpl");
                        } catch (Exception e) {
                            Log.warn(
                                    "getHostnameMappingSocketInfo(): Unable to load SocketTO plugin. DNSMapping socket validation connect call will not timeout and no Proxy will be used.",
                                    e);
                        }
                        Socket nonSSLSocket = null;
                        if (null != socketImpl) {
                            nonSSLSocket = socketImpl.create(mappedDns, port, DNSMapping.socketConnectTO, DNSMapping.proxy);
                        } else {
                            nonSSLSocket = new Socket(mappedDns, port);
                        }
                        // SSL is decided by the name the caller asked for, not the mapped host.
                        // The lookup is case-sensitive, so a mixed-case name falls back to the
                        // global port list.
                        if (DNSMapping.useSSL(hostname, port)) {
                            SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                            // SSL is layered over the socket that is already connected, so the
                            // timeout and proxy used above also apply here. With autoClose true,
                            // closing the SSL socket also closes the plain one.
                            try {
                                // The certificate must name the mapped host that was connected.
                                socket = sf.createSocket(nonSSLSocket, mappedDns, nonSSLSocket.getPort(), true);
                                if (socket instanceof SSLSocket) {
                                    SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
                                    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                                    ((SSLSocket) socket).setSSLParameters(sslParams);
                                    ((SSLSocket) socket).startHandshake();
                                }
                            } catch (IOException e) {
                                try {
                                    nonSSLSocket.close();
                                } catch (IOException ce) {
                                }
                                throw e;
                            } catch (RuntimeException re) {
                                try {
                                    nonSSLSocket.close();
                                } catch (IOException ce) {
                                }
                                throw re;
                            }
                        } else {
                            socket = nonSSLSocket;
                        }
                        // connected to a host, break out of the loop
                        break;
                    } catch (Throwable t) {
                        if (Log.isDebugEnabled()) {
                            Log.debug("getHostnameMappingSocketInfo(): Exception thrown mapping host with hostname: '" + mappedDns + "', port: '" + port
                                    + "'", t);
                        }
                        // Any Throwable, handshake errors included, marks this host bad for the
                        // port before trying again.
                        DNSMapping.addBadHost(mappedDns, port, 0);
                        String newMappedDns = DNSMapping.resolveMapping(hostname, port, 0, previousMappedHostname);
                        // When resolving again yields the same name, no other host is left to try:
                        // an unmapped name resolves to itself, so it gets exactly one connection
                        // attempt. When every child is bad, resolution returns null, the names
                        // differ, and the while condition ends the loop.
                        if (!mappedDns.equalsIgnoreCase(newMappedDns)) {
                            mappedDns = newMappedDns;
                            if (Log.isDebugEnabled()) {
                                Log.debug("getHostnameMappingSocketInfo(): resolved mapped hostname: " + mappedDns);
                            }
                        } else {
                            // exhausted list of available hostnames
                            if (Log.isDebugEnabled()) {
                                Log.debug("getHostnameMappingSocketInfo(): Exhausted list of available hostnames");
                            }
                            mappedDns = null;
                            break;
                        }
                    }
                }
                if (null == mappedDns) {
                    socket = null;
                }
            }
            if (Log.isDebugEnabled()) {
                Log.debug("getHostnameMappingSocketInfo(): Original DNSHostName: " + hostname + " - Mapped DNSHostName: " + mappedDns);
            }
        } else {
            if (Log.isDebugEnabled()) {
                Log.debug("getHostnameMappingSocketInfo(): DNSMapping is disabled. Returning same hostname: " + hostname + " - " + mappedDns);
            }
        }
        return new DNSMappingInfo(socket, mappedDns);
    }

    /**
     * Returns the DNS mapped hostname for the specified host using the specified port to form a key to search
     * in the map for configured DNS names.
     * 
     * @param hostname The current DNS host name
     * @param port The port to use when verifying whether a given host name is "good" or not
     * @param previousMappedHostname The previous mapped hostname for the specified host. If null, it is ignored. If this parameter
     * is not null and equal to one of the available hosts, then the request should be resolved to the next host, instead of
     * starting at the beginning of the resolved hostnames list.
     * @param currentRecursionDepth current chaining recursion depth.
     * @return mapped hostname
     */
    private static String resolveMapping(String hostname, int port, int currentRecursionDepth, String previousMappedHostname) {
        String retVal = hostname;
        // Depth starts at 0, so a maxChainingDepth of 2 allows three levels (depths 0, 1 and 2);
        // deeper names come back unchanged. A negative maxChainingDepth skips mapping entirely and
        // returns the input without lowercasing it.
        if (DNSMapping.maxChainingDepth >= currentRecursionDepth) {
            hostname = hostname.toLowerCase(locale);
            String mappingMode = DNSMapping.dnsMappingProps.getProperty(hostname + "_mappingMode", DNSMapping.MAPPING_MODE_DEFAULT);
            boolean isChainingModeEnabled = new Boolean(DNSMapping.dnsMappingProps.getProperty(hostname + "_mappingChaining",
                    DNSMapping.CHAINING_MODE_DEFAULT)).booleanValue();
            if (DNSMapping.MAPPING_MODE_ROUNDROBIN.equalsIgnoreCase(mappingMode)) {
                retVal = DNSMapping.roundRobinModeAccess(hostname, port, previousMappedHostname);
            } else if (DNSMapping.MAPPING_MODE_RANDOM.equalsIgnoreCase(mappingMode)) {
                retVal = DNSMapping.randomModeAccess(hostname, port);
            } else if (DNSMapping.MAPPING_MODE_FAILOVER.equalsIgnoreCase(mappingMode)) {
                retVal = DNSMapping.failoverModeAccess(hostname, port);
            } else {
                retVal = DNSMapping.roundRobinModeAccess(hostname, port, previousMappedHostname);
            }
            // an empty result means the hostname is not mapped, so the hostname itself is used
            if (retVal != null) {
                if (retVal.length() == 0) {
                    retVal = hostname;
                } else if (isChainingModeEnabled) {
                    // goes recursive
                    currentRecursionDepth++;
                    // The chained step always restarts without a previous host. If the child's own
                    // children are all bad, the result is null and the child itself is kept as the
                    // answer.
                    String temp = resolveMapping(retVal, port, currentRecursionDepth, null);
                    if (null != temp) {
                        retVal = temp;
                    }
                }
            }
        }
        return retVal;
    }

	/**
	 * Generate the list of good hosts
	 * 
	 * @param hostname
	 * @param port
	 */
	private static ArrayList generateGoodHosts(String hostname, int port) {
		// Returns null for an unmapped name, otherwise a copy of the children without this port's
		// bad hosts, possibly empty. Working on a copy leaves the configured list untouched.
		ArrayList tempDNSList = null;
		// synchronize in order to guarantee thread safety while accessing 'dnsMapping' variable
		synchronized(dnsMapping) {	
			hostname = hostname.toLowerCase(locale);
			tempDNSList = (ArrayList) dnsMapping.get(hostname);
		}
		ArrayList dnsList = null;
		if(null != tempDNSList) {
			dnsList = (ArrayList) tempDNSList.clone();
		}
		if (null != dnsList) {
			ArrayList badHosts = null;
			synchronized(portBadHostsMap) {
				badHosts = (ArrayList) portBadHostsMap.get(new Integer(port));
				if (badHosts != null) {
					badHosts = (ArrayList) badHosts.clone();
				}
			}
			if (null != badHosts) {
				dnsList.removeAll(badHosts);
			}
		}
		return dnsList;
	}

    /**
     * Checks whether to use SSL or not for the specified host and port, considering their ssl ports properties.
     * 
     * @param hostname host name
     * @param port
     * @return
     */
    private static boolean useSSL(String hostname, int port) {
        boolean retVal = false;
        if (hostnameSSLPorts.containsKey(hostname)) {
            List sslPortsList = (List) hostnameSSLPorts.get(hostname);
            retVal = sslPortsList.contains(String.valueOf(port));
        } else {
            retVal = globalSSLPorts.contains(String.valueOf(port));
        }
        return retVal;
    }

	/**
	 * Returns "" for an unmapped name, null when every child is bad for the port, otherwise the
	 * next good child after the previous one.
	 */
	private static String roundRobinModeAccess(String hostname, int port, String previousMappedHostname) {
        if (Log.isDebugEnabled()) {
            Log.debug("Entering Round Robin mode");
        }
		String toReturn = "";
		ArrayList tempDNSList = null;
		// synchronize in order to guarantee thread safety while accessing 'dnsMapping' variable
		synchronized(dnsMapping) {
			tempDNSList = (ArrayList) dnsMapping.get(hostname.toLowerCase(locale));
        }
		if (tempDNSList != null) {
			toReturn = null;
			ArrayList badHosts = null;
			synchronized(portBadHostsMap) {
				badHosts = (ArrayList) portBadHostsMap.get(new Integer(port));
				if (badHosts != null) {
					badHosts = (ArrayList) badHosts.clone();
				}
			}
			// Locking the configured list serialises round robin for that name, so concurrent
			// callers advance one at a time.
			synchronized(tempDNSList) {
				String key = null;
				int startIndex = -1;
				// first try to resolve the hostname without using the roundRobinHostMap, if possible
				if (previousMappedHostname != null) {
					// When the caller passes a previous host that is in the list, the search
					// starts right after it, and key stays null, so roundRobinHostMap is neither
					// read nor updated. For example, with [a, b, c] and previous b, c is tried
					// first, then a, then b.
					startIndex = tempDNSList.indexOf(previousMappedHostname);
					if (startIndex == -1) {
						// previous host is not in the list; try to get the next available hostname
						// using the roundRobinHostMap
						previousMappedHostname = null;
					}
				}
				if (previousMappedHostname == null) {
					key = hostname + ":" + port;
					// take the previous mapped host from a hashtable, keyed by hostname and port
					previousMappedHostname = (String) roundRobinHostMap.get(key);
					// On the first call for a host and port the map has no entry, so get returns
					// null, indexOf(null) gives -1 and the increment below starts at index 0.
					startIndex = tempDNSList.indexOf(previousMappedHostname);
				}
				startIndex++;
				// Wraps to the start; e.g. after the last of three hosts, index 3 becomes 0.
				startIndex = (startIndex == tempDNSList.size() ? 0 : startIndex); // round
				int index = startIndex;
				// Each index is visited at most once, ending back at startIndex.
				do {
					String foundHostname = (String) tempDNSList.get(index);
					if (badHosts == null || !badHosts.contains(foundHostname)) {
						toReturn = foundHostname;
						break;
					}
					index++;
					index = (index == tempDNSList.size() ? 0 : index);
				} while (index != startIndex);
				if (key != null) {
					if (toReturn != null) {
						// put in hashtable the found host, so it is the next host for this hostname and port to resolve
						roundRobinHostMap.put(key, toReturn);
					} else {
						// Dropping the entry when every child is bad makes the next call start
						// again at the first host.
						roundRobinHostMap.remove(key);
					}
				}
				return toReturn;
			}
		}
		return toReturn;
	}

	/** 
	 * Get a random host among the good ones
	 */
	private static String randomModeAccess(String hostname, int port) {
	    if (Log.isDebugEnabled()) {
    		Log.debug("Entering Random mode");
        }
		String toReturn = "";
			
		// Picks uniformly among the good children; null when all are bad.
		ArrayList dnsList = generateGoodHosts(hostname, port);
		if (dnsList != null) {
			toReturn = null;
			if (dnsList.size() > 0) {
				// get a random one
				toReturn = (String) dnsList.get(random.nextInt(dnsList.size()));
			}
		}

		return toReturn;
	}

	/**
	 * Get the first element in the list.
	 */
	private static String failoverModeAccess(String hostname, int port) {
	    if (Log.isDebugEnabled()) {
    		Log.debug("Entering Failover mode");
        }
		String toReturn = "";
			
		// Always the first good child in configured order, so traffic goes back to it as soon as
		// it leaves the bad list.
		ArrayList dnsList = generateGoodHosts(hostname, port);
		if (dnsList != null) {
			toReturn = null;
			if (dnsList.size() > 0) {
				// get the first
				toReturn = (String) dnsList.get(0);
			}
		}

		return toReturn;
	}

    /**
     * Maps a given URL, such as "https://host.example:443/path/page.html", by replacing the host
     * portion by the mapped hostname.
     * 
     * @param unmappedURL The URL to be mapped. A list of comma separated URLs must not be passed here.
     * @return The mapped URL (with it's hostname being mapped) or null if everything has failed. The
     * resultant URL might have its host name untouched if there was no need to map such URL,
     * depending on the current DNS mapping rules.
     */
    public static String getURLMapping(String unmappedURL) {
        return getURLMapping(unmappedURL, returnValidHostname);
    }

    /**
     * Maps a given URL, such as "https://host.example:443/path/page.html", by replacing the host
     * portion by the mapped hostname.
     * 
     * @param unmappedURL The URL to be mapped. A list of comma separated URLs must not be passed here.
     * @param returnValidHostname false just returns a DNS that was successfully mapped - true will
     * attempt to connect to a resultant host to ensure that is "alive"
     * @return The mapped URL (with it's hostname being mapped) or null if everything has failed. The
     * resultant URL might have its host name untouched if there was no need to map such URL,
     * depending on the current DNS mapping rules.
     */
    public static String getURLMapping(String unmappedURL, boolean returnValidHostname) {
        String retVal = null;
        URLInfo urlInfo = new URLInfo(unmappedURL);
        // A URL needs a host and a known port. Otherwise null is returned, e.g. for a scheme other
        // than http, https or ftp without an explicit port.
        if ((null != urlInfo.hostname && urlInfo.hostname.length() > 0) && (-1 != urlInfo.port)) {
            String mappedHost = getHostnameMapping(urlInfo.hostname, urlInfo.port, returnValidHostname);
            if (null != mappedHost) {
                if (!urlInfo.hostname.equalsIgnoreCase(mappedHost)) {
                    int endIndex = unmappedURL.indexOf(urlInfo.hostname);
                    retVal = unmappedURL.substring(0, endIndex) + mappedHost + unmappedURL.substring(endIndex + urlInfo.hostname.length());
                } else {
                    // Map process return the same string, so, don't do unnecessary work
                    retVal = unmappedURL;
                }
            }
        }
        return retVal;
    }

    /**
     * Marks the host present in the URL as a bad one.
     * 
     * @param badURL The URL to be marked as bad.
     */
    public static void addBadURL(String badURL) {
        URLInfo urlInfo = new URLInfo(badURL);
        // The host is stored as written in the URL; it is not lowercased.
        if ((null != urlInfo.hostname) && (-1 != urlInfo.port)) {
            addBadHost(urlInfo.hostname, urlInfo.port);
        }
    }

    /**
     * Returns true if the host DNS name is configured to be resolved by the DNSMapping, or false otherwise.
     * 
     * @param hostDNSName host DNS name
     * @return
     */
    public static boolean isHostDNSNameConfigured(String hostDNSName) {
        ArrayList dnsList = null;
        // synchronize in order to guarantee thread safety while accessing 'dnsMapping' variable
        synchronized (dnsMapping) {
            dnsList = (ArrayList) dnsMapping.get(hostDNSName.toLowerCase(locale));
            return (null != dnsList);
        }
    }

    public static void addBadHost(String hostname, int port) {
        addBadHost(hostname, port, 0);
    }

    private static void addBadHost(String hostname, int port, int currentRecursionDepth) {
		// check if is DNSMapping enabled
        if (DNSMapping.isDNSMappingEnabled && null != hostname && DNSMapping.maxChainingDepth >= currentRecursionDepth) {
			// synchronize in order to guarantee thread safety on 'portBadHostsMap' variable manipulation
            synchronized (portBadHostsMap) {
                ArrayList badHosts = (ArrayList) portBadHostsMap.get(new Integer(port));
                if (null == badHosts) {
					badHosts = new ArrayList();
                    portBadHostsMap.put(new Integer(port), badHosts);
                }
                if (Log.isDebugEnabled()) {
                    Log.debug("addBadHost(): Adding host to list of bad hosts. hostname: '" + hostname + "', port: "
                            + port);
                }
                // A host that is already bad keeps its first expiry time; failing again does not
                // extend it.
                if (!badHosts.contains(hostname)) {
                    badHosts.add(hostname);
                    // Expiry is now plus timeToRemove seconds, e.g. 300 gives five minutes. The
                    // product is computed in int, so values above 2147483 seconds wrap around.
                    badHostsTTRMap.put(hostname + ":" + port, new Long(System.currentTimeMillis() + (timeToRemove * 1000)));
                }

                // The entry is removed from the working copy, so each child can mark its parents
                // bad at most once until wipeBadHosts or a reload refills reverseDnsMappingAux.
                ArrayList parentsDnsList = (ArrayList) reverseDnsMappingAux.remove(hostname);
                if (null != parentsDnsList) {
                    for (Iterator it = parentsDnsList.iterator(); it.hasNext();) {
                        String parentDns = (String) it.next();
                        ArrayList children = (ArrayList) dnsMapping.get(parentDns);
                        // A parent counts as bad for this port only when all of its children are
                        // in the port's bad list. It is then marked through the same method one
                        // level deeper, so the climb stops at maxChainingDepth.
                        if (badHosts.containsAll(children)) {
                            // all children are bad, so the parent is bad too
                            addBadHost(parentDns, port, currentRecursionDepth + 1);
                        }
                    }
                }

            }
        }
    }

	/**
	 * Cleans the URL "badness"
	 */
    public static void removeBadURLs(String badURL) {
        URLInfo urlInfo = new URLInfo(badURL);
        if ((null != urlInfo.hostname) && (-1 != urlInfo.port)) {
        	removeBadHosts(urlInfo.hostname, urlInfo.port);
        }
    }

    /**
     * Removes the host and its direct children from this port's bad list, and the whole port entry
     * once the list is empty. Expiry entries stay until the next wipe.
     */
    public static void removeBadHosts(String hostname, int port) {
        if (Log.isDebugEnabled()) {
            Log.debug("Removing all bad hosts associated with " + hostname + dnsMapping.get(hostname)
                    + " and port " + port + " from " + portBadHostsMap);
        }
        synchronized (portBadHostsMap) {
        if (portBadHostsMap.containsKey(new Integer(port))) {
            List badHosts = (List) portBadHostsMap.get(new Integer(port));
            badHosts.remove(hostname);
            if (dnsMapping.containsKey(hostname)) {
                List mappedHosts = (List) dnsMapping.get(hostname);
                for (Iterator iterator = mappedHosts.iterator(); iterator.hasNext();) {
                    String mappedHost = (String) iterator.next();
                    // synchronize in order to guarantee thread safety while the request to get a good host is
                    // being made
                    synchronized (portBadHostsMap) {
                        badHosts.remove(mappedHost);
                        if (badHosts.isEmpty()) {
                            portBadHostsMap.remove(new Integer(port));
                            break;
                        }
                    }
                }
            }
        }
        }
        if (Log.isDebugEnabled()) {
            Log.debug("List of bad hosts after cleanup: " + portBadHostsMap);
        }
    }

    /**
     * Returns a list of bad hosts for the specified port.
     * 
     * @param port port number
     * @return
     */
    public static List getBadHosts(int port) {
        // This returns the live list, not a copy, so changes by the caller alter the bad-host
        // state.
        return (List) portBadHostsMap.get(new Integer(port));
    }

    /**
     * Returns the internal bad hosts map.
     * 
     * @return
     */
    public static HashMap getBadHosts() {
        // The live map is returned; callers share it with the lookup code.
        return portBadHostsMap;
    }

    /**
     * Returns the list of hostnames available to the corresponding host DNS name passed as parameter.
     * 
     * @param hostDNSName host DNS name
     * @return
     */
    public static String getHostnames(String hostDNSName) {
        ArrayList dnsList = null;
        // synchronize in order to guarantee thread safety while accessing 'dnsMapping' variable
        synchronized (dnsMapping) {
            dnsList = (ArrayList) dnsMapping.get(hostDNSName.toLowerCase(locale));
        }
        // Returns the text "null" for an unmapped name.
        return null != dnsList ? dnsList.toString() : "null";
    }

    /**
     * Sets the proxy to be used when opening connections with the mapped hosts. The proxy instance is
     * passed to SocketTOImpl.create(String, int, int, Object).
     * 
     * @param newProxy proxy instance, or null to clear it
     */
    public static void setProxy(Object newProxy) {
        if (Log.isDebugEnabled()) {
            if (newProxy == null) {
                Log.debug("Clearing DNSMapping proxy");
            } else {
                Log.debug("Setting DNSMapping proxy: " + newProxy.toString());
            }
        }
        // The proxy is used for later validation sockets and is only passed to the plugin; the
        // plain Socket fallback ignores it.
        proxy = newProxy;
    }
    
    /**
     * Sets authentication credentials to be used when needed for connecting through a proxy.
     *  
     * @param newProxy
     * @param userName
     * @param password
     * @param proxyAuthMode
     */
    public static void setProxyWithCredentials(Object newProxy, final String userName, final char[] password, String proxyAuthMode) {
    	setProxy(newProxy);
    	
    	Authenticator toSet = null;
    	
        // Unset authenticator if proxy or credentials aren't valid
        if (newProxy == null || userName == null || userName.length() == 0 || password == null || password.length == 0) {
            Log.debug("Clearing authenticator");
        } else {
            if (Log.isDebugEnabled()) {
                Log.debug("setProxyWithCredentials: setting credentials for user: '" + userName + "'" 
                        + ", auth mode: " + proxyAuthMode);
            }
            // if proxyAuthMode is not set, assume NONE in order to avoid setting 'http.auth.preference'
            if (proxyAuthMode != null && !proxyAuthMode.equals("NONE")) {
                // http.auth.preference is a JVM-wide system property and is left in place when
                // credentials are later cleared.
                System.setProperty("http.auth.preference", proxyAuthMode);
            }
            toSet = new Authenticator() {
                // The password array is captured by reference, so later changes by the caller to
                // that array are seen here.
                protected PasswordAuthentication getPasswordAuthentication() {
                    Log.debug("getPasswordAuthentication: retrieving authentication for user: " + userName);
                    PasswordAuthentication auth = null;
                    try {
                        auth = new PasswordAuthentication(userName, password);
                    } catch (Exception e) {
                        Log.error("PasswordAuthentication has failed", e);
                    }
                    return auth;
                }
            };
        }
    	
        Authenticator.setDefault(toSet);
    }

    /**
     * Returns whether DNS mapping is enabled or not.
     * 
     * @return
     */
    public static boolean isEnabled() {
        return isDNSMappingEnabled;
    }

    /**
     * Holds the host and port of a URL. When neither parse succeeds, hostname stays null and port
     * stays -1.
     */
    private static class URLInfo {

        String hostname = null;

        int port = -1;

        public URLInfo(String unmappedURL) {
            try {
                URL url = new URL(unmappedURL);
                hostname = url.getHost();
                port = url.getPort();
                // if port isn't specified, set the default port
                if (-1 == port) {
                    if ("http".equalsIgnoreCase(url.getProtocol())) {
                        port = 80;
                    } else if ("https".equalsIgnoreCase(url.getProtocol())) {
                        port = 443;
                    } else if ("ftp".equalsIgnoreCase(url.getProtocol())) {
                        port = 21;
                    }
                }
            } catch (MalformedURLException e1) {
                // Not an URL; try a URLFormat
                try {
                    URLFormat urlf = new URLFormat();
                    Properties hsspURLProps = (Properties) urlf.parseObject(unmappedURL);
                    hostname = hsspURLProps.getProperty("hostname");
                    // if port isn't specified, set the default port
                    try {
                        // A missing port makes parseInt(null) throw NumberFormatException, so it
                        // falls through to the default for the pool type.
                        port = Integer.parseInt(hsspURLProps.getProperty("port"));
                    } catch (NumberFormatException nfe) {
                        port = HSSPDriver.getPortFromPoolType(
                                HSSPDriver.getPoolTypeFromSubSubProtocol(hsspURLProps.getProperty("subsubprotocol")));
                    }
                } catch (ParseException pe) {
                    // Not a URLFormat either - do nothing
                }
            }
        }

    }

    static Class dnsMappingClass; /*synthetic*/

    /**
     * The checked ClassNotFoundException is rethrown as NoClassDefFoundError, keeping the cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    } /*synthetic*/
    
    
}
