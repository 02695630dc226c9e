package com.zendanix.jsapi;

import com.zendanix.jsapi.util.ByteBuffer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Random;

/**
 * 
 * This class provides an internal facility to log messages of different levels
 * to a file or the system console. The system console is the default output
 * stream for all logging messages. When logging is configured to use log4j and
 * the log4j classes exist in the classpath, all logging through this class
 * will be sent to the log4j category "com.zendanix.jsapi".
 * 
 */
public class Log {

	private static boolean m_bIsInitialized = false;

	private static java.io.PrintStream m_fileLog = null;

	private static Object m_log = System.err;

	private static boolean m_useLog4j = false; // will be set to true only if
											   // logging is to be done using
											   // log4j

	private static String m_log4JPropsFile = "log4j.properties";

	private static boolean m_bLog4JUseFileName = false;

	private static Level m_level = Level.WARN; // current logging level

	private static boolean m_bLogToConsole = true;

	private static String m_logFileName = null;

	private static boolean m_blogFilePerJVM = false;

	private static boolean m_bCreateNewLog = false; // create a new log file
													// when app starts?
	public static String ENHANCED_INFO_LOGGING_TEXTONLY = "textonly";

	public static String ENHANCED_INFO_LOGGING_BYTESONLY = "bytesonly";

	public static String ENHANCED_INFO_LOGGING_BYTESANDTEXT = "bytesandtext";

	private static java.text.SimpleDateFormat m_sdf = new java.text.SimpleDateFormat("[dd MMM yyyy HH:mm:ss,SSS]");

	/**
	 * postpone the loading of the class until it is actually needed
	 */
	static Class systemClass;

	static Class propertiesClass;

	static Class stringClass;

	static Class objectClass;

	static Class throwableClass;

	private static void initialize() {
		initialize(m_useLog4j);
	}

	/**
	 * Runs at most once. The flag is set before any configuring, so a logging call made during
	 * setup (such as the warning from configureInternalLogging) re-enters on the same thread,
	 * finds the flag already set and returns instead of recursing.
	 */
	private static synchronized void initialize(boolean useLog4j) {
		if (!m_bIsInitialized) {
			m_bIsInitialized = true;
			// try to use log4j only if no call has been made to
			// configureLogging(). If a call had been made that has the
			// useLog4j flag set to true, then we have already
			// verified that the log4j jars are present & so
			// would have set useLog4j to true.
			if (useLog4j) {
				m_useLog4j = checkForLog4JJar();
			}

			if (m_useLog4j) {
				// configure things using log4j
				configureLog4JFromFile();
			}
			else {
				// configure our own logging right here
				configureInternalLogging();
			}
		}
	}

	// prevent instantiation
	private Log() {
	}

	static void configureLogging(boolean useLog4j, String log4JPropsFile, boolean bLog4JUseFileName, Level level,
			boolean bLogToConsole, String logFileName, boolean blogFilePerJVM, boolean bCreateNewLog) {
		// configure all variables used for logging irrespective of
		// whether we use log4j or not.
		m_log4JPropsFile = log4JPropsFile;
		m_bLog4JUseFileName = bLog4JUseFileName;
		// A null level keeps the current one, which is WARN until set.
		if (level != null)
			m_level = level;
		m_bLogToConsole = bLogToConsole;
		m_logFileName = logFileName;
		m_blogFilePerJVM = blogFilePerJVM;
		m_bCreateNewLog = bCreateNewLog;

		// The per-JVM name replaces any logFileName passed in.
		if (m_blogFilePerJVM) {
			// determine the name of the unique log file for this JVM
			m_logFileName = getUniqueLogFileNamePerJVM();
		}

		if (useLog4j && checkForLog4JJar()) {
			configureLog4JFromFile();
		}
		else {
			// we know the log details. Configure our own logging right here.
			configureInternalLogging();
		}
	}

	/**
	 * Builds "jcsapi_<n>.log", where n comes from a Random seeded with the current time mixed with
	 * the first four bytes of the local address. JVMs on different hosts or started at different
	 * moments tend to get different names; for example n = 12345 gives "jcsapi_12345.log". The
	 * address bytes are signed, so they are sign-extended before multiplying.
	 */
	private static String getUniqueLogFileNamePerJVM() {
		// generate a seed specific to this host & to the current time
        long seed = System.currentTimeMillis(); 
        // If the local host cannot be resolved, the seed is the time alone.
        try {
                InetAddress localHost = InetAddress.getLocalHost(); 
                byte[] localIPAddr = localHost.getAddress(); 
                seed ^= localIPAddr[0] * 550831656968L; 
                seed ^= localIPAddr[1] * 275415828484L; 
                seed ^= localIPAddr[2] * 137707914242L; 
                seed ^= localIPAddr[3] * 68853957121L; 
        } 
        catch (UnknownHostException uhe) {
                // Do nothing if we can't get the IP address
        }

        // derive a non-negative number from the seed to build the file name
        Random randomNumberGenerator = new Random(seed);
        int unique = randomNumberGenerator.nextInt();
        if (unique < 0) {
            unique = -unique;
        }

        return "jcsapi_"+unique+".log";
	}
	
	private static void configureLog4JFromFile() {
		// configure logging usng log4j
		if (m_log4JPropsFile == null || m_log4JPropsFile.trim().equals("")) {
			// when the log4j.properties file is not specified, use its default
			// name ie log4j.properties
			m_log4JPropsFile = "log4j.properties";
		}
		// With this flag, log4j is given the file name and re-reads the file on change. Otherwise
		// the contents are loaded here once and passed as Properties.
		if (m_bLog4JUseFileName) {
			// configure log4j & use the property file name (not it's contents
			// )

			configureLog4JFromFileName(m_log4JPropsFile);
		}
		else {
			// check if the log4j.properties file exists as a file or as a
			// system resource
			Properties log4jprops = getLog4JPropertiesFromFile(m_log4JPropsFile);
			// A missing, unreadable or empty properties file leads to a configuration built in
			// code from the internal settings.
			if (log4jprops == null || log4jprops.size() == 0) {
				// could not find the log4j.properties file. Configure log4j for
				// ourselves !
				configureLog4JInternally();
			}
			else {
				configureLog4JFromProperties(log4jprops);
			}
		}

	}

	/**
	 * Appender A1 is the console and A2 is the file. The root category gets "<level>, A1",
	 * "<level>, A1, A2" or "<level>, A2", for example "DEBUG, A1, A2".
	 */
	private static void configureLog4JInternally() {
		// configure log4j without using the properties file
		Properties log4jProps = new Properties();

		// With no file name and console output off, no rootCategory property is set. The
		// Properties object then stays empty, and configureLog4JFromProperties falls back to
		// internal logging.
		if (m_logFileName == null || m_logFileName.trim().equals("")) {
			if (m_bLogToConsole) {
				// log to the console
				log4jProps.setProperty("log4j.rootCategory", m_level + ", A1");
			}
		}
		else {
			// we have been provided the name of a log file for logging all
			// messages
			if (m_bLogToConsole)
				log4jProps.setProperty("log4j.rootCategory", m_level + ", A1, A2");
			else
				log4jProps.setProperty("log4j.rootCategory", m_level + ", A2");
			log4jProps.setProperty("log4j.appender.A2", "org.apache.log4j.FileAppender");
			log4jProps.setProperty("log4j.appender.A2.layout", "org.apache.log4j.PatternLayout");
			log4jProps.setProperty("log4j.appender.A2.layout.ConversionPattern",
					"[%d{dd MMM yyyy HH:mm:ss,SSS}][%t]:%-5p:%c %x-->%m%n");
			log4jProps.setProperty("log4j.appender.A2.File", m_logFileName);
			// Opening a FileOutputStream without append empties the file. It is closed straight
			// away, so the FileAppender starts on an empty file. Failures are ignored and the old
			// content is kept.
			if (m_bCreateNewLog) {
				// check and truncate any existing file for a call to
				// configureLogging
				java.io.File logFile = new java.io.File(m_logFileName);
				if (logFile.exists()) {
					// truncate this file
					try {
						m_fileLog = new java.io.PrintStream(new FileOutputStream(m_logFileName));
						m_fileLog.close();
					}
					catch (Exception e) {
					}
					// The truncating stream must not be used for output, since under log4j the
					// FileAppender owns the file.
					m_fileLog = null;

				}
			}
		}

		if (m_bLogToConsole) {
			// console appender
			log4jProps.setProperty("log4j.appender.A1", "org.apache.log4j.ConsoleAppender");
			log4jProps.setProperty("log4j.appender.A1.layout", "org.apache.log4j.PatternLayout");
			log4jProps.setProperty("log4j.appender.A1.layout.ConversionPattern",
					"[%d{dd MMM yyyy HH:mm:ss,SSS}][%t]:%-5p:%c %x-->%m%n");
		}

		// set the properties set through the above code as the properties
		// object to configure log4j.
		configureLog4JFromProperties(log4jProps);

	}

	/**
	 * Looks first on the file system, then through the system class loader with a "./" prefix,
	 * then as a resource of System with a "/" prefix. Returns null when nothing is found or
	 * loading fails; the result may be empty.
	 */
	private static Properties getLog4JPropertiesFromFile(String log4jPropsFile) {
		// try to locate and read the properties file.
		// check #1 .. if the file exists on the file system

		// check # 2 .. if the file is accessible as a system resource
		InputStream is = null;
		Properties log4jProps = null;

		try {
			is = new FileInputStream(log4jPropsFile);
		}
		catch (Exception e) {
			// did not find the log4j properties file by that name
		}
		// was not able to find the file, so let's try and see if we can find
		// the
		// properties file & read it&configure logging

		if (is == null) {
			// check # 2 .. if the file is accessible as a system resource
			is = ClassLoader.getSystemResourceAsStream("./" + log4jPropsFile);
			if (is == null) {
				// try one more time to see if we can find the log4j props
				// file using the "/" prefix to
				// the properties file name
				is = (systemClass == null ? systemClass = classForName("java.lang.System") : systemClass)
						.getResourceAsStream("/" + log4jPropsFile);
			}
		}

		if (is != null) {
			try {
				log4jProps = new Properties();
				log4jProps.load(is);
				is.close();
			}

			catch (java.io.IOException ioe) {
				// nothing much to do now.
				log4jProps = null;
			}
		}

		return log4jProps;
	}

	private static void configureLog4JFromProperties(Properties log4jProps) {
		// configure log4j to use this Properties object we have obtained
		// use reflection to configure & obtain a Category (Logger) instance to
		// do the logging.

		if (log4jProps == null || log4jProps.size() == 0) {
			// we could not find the properties file at all or
			// the log4j props do not have any properties
			// so configure the logging by ourselves.
			configureInternalLogging();
		}
		else {
			m_useLog4j = true; // the user wants log4j
			// An existing log4j setup is recognised when the root logger already has an appender.
			// In that case it is left untouched and only the category is obtained.
			if (!isLog4JConfigured()) {
				// Call the following code only if log4j has not already been
				// configured (perhaps from another piece of code).

				Class propertyConfiguratorClass = loadClass("org.apache.log4j.PropertyConfigurator");

				// call configure on the PropertyConfigurator class passing it
				// the Properties object.
				invoke(propertyConfiguratorClass, "configure", new Class[] { (propertiesClass == null ? propertiesClass = classForName("java.util.Properties") : propertiesClass) }, null,
						new Object[] { log4jProps });

			}

			// in any case we obtain a reference to the Category logger class
			// from log4j using its static method getInstance which takes a
			// String argument
			Class loggerClass = loadClass("org.apache.log4j.Category");
			// From here on m_log holds a log4j Category, not a PrintStream. logInternally casts it
			// to PrintStream, so it must only run while m_useLog4j is false.
			m_log = invoke(loggerClass, "getInstance", 
					new Class[] { (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass) }, null,
					new Object[] { "com.zendanix.jsapi" });
		}

	}

	private static void configureLog4JFromFileName(String log4JConfigFileName) {
		m_useLog4j = true; // the user wants log4j
		if (!isLog4JConfigured()) {
			// Call the following code only if log4j has not already been
			// configured (perhaps from another piece of code).

			Class propertyConfiguratorClass = loadClass("org.apache.log4j.PropertyConfigurator");

			// call configureAndWatch on the PropertyConfigurator class passing
			// it the props file name.
			
			invoke(propertyConfiguratorClass, "configureAndWatch", new Class[] {
					(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass), long.class }, null,
					new Object[] { log4JConfigFileName, new Long(5000) });

			// create a shutdown hook to call LogManager.shutdown
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					Class logManagerClass = loadClass("org.apache.log4j.LogManager");
					invoke(logManagerClass, "shutdown", null, null, null);
				}
			});
		}

		// in any case we obtain a reference to the Category logger class
		// from log4j using its static method getInstance which takes a
		// String argument
		Class loggerClass = loadClass("org.apache.log4j.Category");
		m_log = invoke(loggerClass, "getInstance",
				new Class[] { (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass) }, null,
				new Object[] { "com.zendanix.jsapi" });
	}

	/**
	 * Always starts from System.err and no file. A file, when named, is opened for appending. With
	 * bCreateNewLog an existing file is emptied first. If the file cannot be opened, a warning is
	 * logged and output continues on the console only.
	 */
	private static void configureInternalLogging() {
		m_useLog4j = false;

		// configure internal logging.
		// this prepares the stage for all logging by this class
		// to be sent to either the system console or a file logger.
		m_log = System.err; // assume initially that we will log to the system
							// console
		if (m_fileLog != null) {
			m_fileLog.close();
		}
		m_fileLog = null;
		if (m_logFileName == null || m_logFileName.trim().equals("")) {
			// good ! the user does not want a log file
			// by default we will go to the system console
		}
		else {
			// create a file logger if needed.
			try {
				if (m_bCreateNewLog) {
					// check and truncate any existing file for a call to
					// configureLogging
					java.io.File logFile = new java.io.File(m_logFileName);
					if (logFile.exists()) {
						// truncate this file

						m_fileLog = new java.io.PrintStream(new FileOutputStream(m_logFileName));
						m_fileLog.close();
					}
				}

				m_fileLog = new java.io.PrintStream(new FileOutputStream(m_logFileName, true));

			}
			catch (Exception e) {
				// we could not establish a file connection !
				warn("File Logging Disabled.", e);
			}
		}

	}

	/**
	 * Check whether logging is enabled at the DEBUG level
	 * 
	 * @return true if logging is enabled at the DEBUG level else false.
	 */
	public static boolean isDebugEnabled() {
		initialize();
		return (m_useLog4j ? ((Boolean) invoke(m_log.getClass(), "isDebugEnabled", null, m_log, null)).booleanValue()
				: m_level.isEnabled(Level.DEBUG));
	}

	/**
	 * The notice is logged before the level changes, so it appears only if the old level allows
	 * INFO. With log4j the level is applied to log4j's root logger, not only to the
	 * "com.zendanix.jsapi" category.
	 */
	static void setLogLevel(Level level) {
		if (level != null) {
			// log to console or logfile irrespective of what the level is..
			info("Log level dynamically set to: " + level);
			// internal logging uses this directly.
			m_level = level;

			if (m_useLog4j) {
				Level levelToUse = null; // log4j allows only a subset of levels
				// from its Level.class !
				if (m_level != Level.DEBUG && m_level != Level.INFO && m_level != Level.WARN && m_level != Level.ERROR
						&& m_level != Level.FATAL && m_level != Level.OFF) {
					// level that was chosen can not be used for log4j logging
					levelToUse = Level.DEBUG;
				}
				else {
					levelToUse = m_level;
				}
				// level is known to be valid
				Class log4jLevelClass = loadClass("org.apache.log4j.Level");
				Object log4jLevel = invoke(log4jLevelClass, "toLevel",
						new Class[] { (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass) }, null,
						new Object[] { levelToUse.toString() });

				// now get the log4j root category (root logger) & set the level
				Class log4jCategoryClass = loadClass("org.apache.log4j.Logger");
				Object log4jCategory = invoke(log4jCategoryClass, "getRoot", null, null, null);

				invoke(loadClass("org.apache.log4j.Category"), "setLevel",
						new Class[] { loadClass("org.apache.log4j.Level") }, log4jCategory, new Object[] { log4jLevel });

			}

		}

	}

	/**
	 * Logs a message object with the DEBUG level.
	 * 
	 * @param message -
	 *            the message object to log.
	 */
	public static void debug(Object message) {
		initialize();
		if (m_useLog4j)
			log4J("debug", message, null);
		else
			logInternally(Level.DEBUG, message, null);
	}

	/**
	 * Logs a message object with the DEBUG level including the stack trace of
	 * the Throwable t passed as parameter.
	 * 
	 * @param message -
	 *            the message object to log.
	 * @param t -
	 *            the exception to log, including its stack trace.
	 */
	public static void debug(Object message, Throwable t) {
		initialize();
		if (m_useLog4j)
			log4J("debug", message, t);
		else
			logInternally(Level.DEBUG, message, t);
	}

	/**
	 * Check whether logging is enabled at the INFO level
	 * 
	 * @return true if logging is enabled at the INFO level else false.
	 */
	public static boolean isInfoEnabled() {
		initialize();
		return (m_useLog4j ? ((Boolean) invoke(m_log.getClass(), "isInfoEnabled", null, m_log, null)).booleanValue()
				: m_level.isEnabled(Level.INFO));
	}

	/**
	 * Logs a message object with the INFO level.
	 * 
	 * @param message -
	 *            the message object to log.
	 */
	public static void info(Object message) {
		initialize();
		if (m_useLog4j)
			log4J("info", message, null);
		else
			logInternally(Level.INFO, message, null);
	}

	/**
	 * Logs a message object, after formatting it according to the
	 * <code>context</code> passed, and logging the resulting string with the
	 * INFO level.
	 * 
	 * @param context -
	 *            string whose format will determine the actual message String
	 *            to be logged
	 * @param message -
	 *            the message object to log.
	 */
	public static void enhancedInfo(String context, Object message) {

		// The mode comes from SABREManager and is compared without regard to case. "bytesandtext"
		// logs the message twice, first as hex and then as text. Any other value logs nothing.
		// context is a MessageFormat pattern, for example "Sent: {0}", so single quotes in it are
		// treated as quoting.
		if (ENHANCED_INFO_LOGGING_BYTESONLY.equalsIgnoreCase(SABREManager.getEnhancedInfoLogging())
				|| ENHANCED_INFO_LOGGING_BYTESANDTEXT.equalsIgnoreCase(SABREManager.getEnhancedInfoLogging())) {

			// A null message becomes the text "null" before conversion.
			ByteBuffer bb = new ByteBuffer(String.valueOf(message).toCharArray());
			String hexMessage = bb.toHexString();
			info(java.text.MessageFormat.format(context, hexMessage));
		}
		if (ENHANCED_INFO_LOGGING_BYTESANDTEXT.equalsIgnoreCase(SABREManager.getEnhancedInfoLogging())
				|| ENHANCED_INFO_LOGGING_TEXTONLY.equalsIgnoreCase(SABREManager.getEnhancedInfoLogging())) {
			info(java.text.MessageFormat.format(context, message));
		}
	}

	/**
	 * Logs a message object with the INFO level including the stack trace of
	 * the Throwable t passed as parameter.
	 * 
	 * @param message -
	 *            the message object to log.
	 * @param t -
	 *            the exception to log, including its stack trace.
	 */
	public static void info(Object message, Throwable t) {
		initialize();
		if (m_useLog4j)
			log4J("info", message, t);
		else
			logInternally(Level.INFO, message, t);
	}

	/**
	 * Logs a message object with the WARN level.
	 * 
	 * @param message -
	 *            the message object to log
	 */
	public static void warn(Object message) {
		initialize();
		if (m_useLog4j)
			log4J("warn", message, null);
		else
			logInternally(Level.WARN, message, null);
	}

	/**
	 * Logs a message object with the WARN level including the stack trace of
	 * the Throwable t passed as parameter.
	 * 
	 * @param message -
	 *            the message object to log
	 * @param t -
	 *            the exception to log, including its stack trace.
	 */
	public static void warn(Object message, Throwable t) {
		initialize();
		if (m_useLog4j)
			log4J("warn", message, t);
		else
			logInternally(Level.WARN, message, t);
	}

	/**
	 * Logs a message object with the ERROR level.
	 * 
	 * @param message -
	 *            the message object to log
	 * 
	 */
	public static void error(Object message) {
		initialize();
		if (m_useLog4j)
			log4J("error", message, null);
		else
			logInternally(Level.ERROR, message, null);
	}

	/**
	 * Logs a message object with the ERROR level including the stack trace of
	 * the Throwable t passed as parameter.
	 * 
	 * @param message -
	 *            the message object to log
	 * @param t -
	 *            the exception to log, including its stack trace.
	 * 
	 */
	public static void error(Object message, Throwable t) {
		initialize();
		if (m_useLog4j)
			log4J("error", message, t);
		else
			logInternally(Level.ERROR, message, t);
	}

	/**
	 * Logs a message object with the FATAL level.
	 * 
	 * @param message -
	 *            the message object to log
	 */
	public static void fatal(Object message) {
		initialize();
		if (m_useLog4j)
			log4J("fatal", message, null);
		else
			logInternally(Level.FATAL, message, null);
	}

	/**
	 * Logs a message object with the FATAL level including the stack trace of
	 * the Throwable t passed as parameter.
	 * 
	 * @param message -
	 *            the message object to log
	 * @param t -
	 *            the exception to log, including its stack trace.
	 */
	public static void fatal(Object message, Throwable t) {
		initialize();
		if (m_useLog4j)
			log4J("fatal", message, t);
		else
			logInternally(Level.FATAL, message, t);
	}

	// /////////////////////////// helper methods
	// start/////////////////////////////////////////////////////////

	private static boolean checkForLog4JJar() {
		return loadClass("org.apache.log4j.Category") != null;
	}

	/**
	 * Returns false when log4j classes cannot be loaded or the root logger has no appenders.
	 */
	private static boolean isLog4JConfigured() {
		Class log4jLogManagerClass = loadClass("org.apache.log4j.Logger");
		// get the root logger (Category)
		Object rootLogger = invoke(log4jLogManagerClass, "getRootLogger", null, null, null);
		// get all appenders
		Object appenders = (rootLogger != null ? invoke(rootLogger.getClass(), "getAllAppenders", null, rootLogger, null)
				: null);

		return (appenders != null ? ((java.util.Enumeration) appenders).hasMoreElements() : false);
	}

	/**
	 * Reflection helper. A null clazz, and any of the caught reflection failures (including
	 * exceptions thrown by the called method), yield null after a line on System.err. Null
	 * parameterTypes means a no-argument method; a null objectInvoke is for static methods.
	 */
	private static Object invoke(Class clazz, String methodName, Class[] parameterTypes, Object objectInvoke,
			Object[] argsInvoke) {
		Object result = null;
		try {
			if (clazz != null) {
				Method method = clazz.getMethod(methodName, parameterTypes);
				result = method.invoke(objectInvoke, argsInvoke);
			}
		}
		catch (SecurityException e) {
			System.err.println(e);
		}
		catch (NoSuchMethodException e) {
			System.err.println("Log::invoke() Method [" + methodName + "] does not exist" + " in class [" + clazz.getName() + "]");
		}
		catch (IllegalArgumentException e) {
			System.err.println(e);
		}
		catch (IllegalAccessException e) {
			System.err.println(e);
		}
		catch (InvocationTargetException e) {
			System.err.println(e);
		}

		return result;
	}

	/**
	 * Loads the class indicated.
	 *  
	 */
	private static Class loadClass(String clazz) {

		Class clientClass = null;
		try {
			// First uses the loader of this class. It then falls back to the thread context loader
			// for settings where log4j is visible only there, and returns null when neither finds
			// the class.
			clientClass = Class.forName(clazz);

		}
		catch (ClassNotFoundException e1) {
			try {
				Thread thread = Thread.currentThread();
				ClassLoader cl = thread.getContextClassLoader();
				clientClass = cl.loadClass(clazz);
			}
			catch (ClassNotFoundException e2) {
			}
		}
		return clientClass;
	}

	/**
	 * level is the Category method name ("debug", "info", ...). The (Object) or (Object,
	 * Throwable) overload is chosen by whether t is null.
	 */
	private static void log4J(String level, Object message, Throwable t) {
		Class[] parameterTypes = new Class[t != null ? 2 : 1];
		Object[] argsInvoke = new Object[parameterTypes.length];
		parameterTypes[0] = (objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass);
		argsInvoke[0] = message;
		if (t != null) {
			parameterTypes[1] = (throwableClass == null ? throwableClass = classForName("java.lang.Throwable") : throwableClass);
			argsInvoke[1] = t;
		}
		invoke(m_log.getClass(), level, parameterTypes, m_log, argsInvoke);
	}

	/**
	 * Each line is "[dd MMM yyyy HH:mm:ss,SSS][thread]:LEVEL:com.zendanix.jsapi -->message". The
	 * console and the file are written independently, so a message can go to both.
	 */
	private static void logInternally(Level logLevel, Object message, Throwable t) {
		// A larger level number means more output. A message is written when the current level's
		// number is at least the message level's. For example, WARN(3) passes ERROR(2) but not
		// INFO(4), and OFF(0) passes none of the logging methods.
		if (m_level.isEnabled(logLevel)) {

			// format the beginning of the logging string

			java.lang.String date;
			synchronized (m_sdf) {
				date = m_sdf.format(new java.util.Date());
			}
			java.lang.String thread = "[" + Thread.currentThread().getName() + "]";
			java.lang.String prefix = date + thread + ":" + logLevel.toString() + ":" + "com.zendanix.jsapi" +
			" -->";

			if (m_bLogToConsole) {
				((PrintStream) m_log).println(prefix + message);
				if (t != null) {
					// print out the stack trace of the exception
					t.printStackTrace(((PrintStream) m_log));
				}
			}
			if (m_fileLog != null) {
				m_fileLog.println(prefix + message);
				if (t != null) {
					// print out the stack trace of the exception
					t.printStackTrace(m_fileLog);
				}
			}
		}
	}

	/**
	 * Unlike loadClass, a missing class here raises NoClassDefFoundError. It is only used for core
	 * java.lang and java.util types.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// ///////////////////////////////////////////
	// helper methods ends /////////////////////////

	public static class Level {

		// default level is WARN

		public static final Level OFF = new Level(0);

		public static final Level FATAL = new Level(1);

		public static final Level ERROR = new Level(2);

		public static final Level WARN = new Level(3);

		public static final Level INFO = new Level(4);

		public static final Level DEBUG = new Level(5);

		private int m_level = 3; // default level is WARN

		private Level(int level) {
			m_level = level;
		}

		public boolean isEnabled(Level other) {
			return getLevelNumber() >= other.getLevelNumber();
		}

		public int getLevelNumber() {
			return m_level;
		}

		/**
		 * Trimmed and case-insensitive, so " debug " gives DEBUG. Null or unrecognised text gives
		 * WARN.
		 */
		public static Level getLevelFromString(String level) {
			Level result = WARN;
			if (level != null) {
				level = level.trim();
				if (OFF.toString().equalsIgnoreCase(level)) {
					result = OFF;
				}
				else if (FATAL.toString().equalsIgnoreCase(level)) {
					result = FATAL;
				}
				else if (ERROR.toString().equalsIgnoreCase(level)) {
					result = ERROR;
				}
				else if (WARN.toString().equalsIgnoreCase(level)) {
					result = WARN;
				}
				else if (INFO.toString().equalsIgnoreCase(level)) {
					result = INFO;
				}
				else if (DEBUG.toString().equalsIgnoreCase(level)) {
					result = DEBUG;
				}
			}
			return result;
		}

		public String toString() {
			String levelStr = "WARN"; // default level is WARN

			// Any number outside 0 to 5 prints as WARN.
			switch (m_level) {
			case 0:
				levelStr = "OFF";
				break;
			case 1:
				levelStr = "FATAL";
				break;
			case 2:
				levelStr = "ERROR";
				break;
			case 3:
				levelStr = "WARN";
				break;
			case 4:
				levelStr = "INFO";
				break;
			case 5:
				levelStr = "DEBUG";
				break;
			}

			return levelStr;
		}

	}

}
