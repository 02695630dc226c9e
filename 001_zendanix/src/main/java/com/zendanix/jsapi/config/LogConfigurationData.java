package com.zendanix.jsapi.config;

import java.util.Properties;

/**
 * This class represents the JCSAPI log configuration properties.
 */
public class LogConfigurationData extends ConfigurationDataImpl
{
    /**
     * No logging is to occur. If the property jsapi.log4jflag is set to false,
     * the output log file name jsapi.logfileurl is the empty string and
     * console logging jsapi.logtoconsole is set to false, then no logging
     * occurs. There can be no logging output if no logging output location is
     * supported/used.
     */
    public static final int NO_LOGGING = 0;

    /**
     * OOI/JCI/JCSAPI SDK built-in logging is enabled.
     */
    public static final int BUILT_IN_LOGGING = 1;

    /**
     * OOI/JCI/JCSAPI SDK logging is enabled, using log4j facilities.
     */
    public static final int LOG4J_LOGGING = 2;

    /**
     * Currently supported log levels for the built-in logging methods.
     */
    public final static String[] BUILT_IN_LOG_LEVELS =
        {"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

    /**
     * The OOI specific property key used to determine if log4j logging should
     * used instead of the Envisioneer logging system.
     */
    public static final String LOG4J_FLAG_PROPERTY_NAME = "jsapi.log4jflag";

    /**
     * The OOI specific property key used to contain the file name of the
     * log4jConfiguration property file.
     */
    public static final String LOG4J_FILE_NAME_PROPERTY_NAME = "jsapi.log4jfile";

    /**
     * The OOI specific property key used to control the name of the file where
     * the logging output of JCI2, CRSj, and JCSAPI should be written. This
     * builtInLogFileName property is only used (if log4j is not in use) for the
     * logging of informational messages sent to the Log class.
     */
    public static final String BUILT_IN_LOGGING_FILE_NAME_PROPERTY_NAME =
        "jsapi.logfileurl";

    /**
     * The OOI specific property key used to control if the logging output of
     * JCI2 and CRSj should be written to the Envisioneer console. This builtInConsoleLogFlag
     * property is only used (if log4j is not in use) for the logging of
     * informational messages sent to the Log class.
     */
    public static final String BUILT_IN_LOGGING_CONSOLE_LOG_FLAG_PROPERTY_NAME =
        "jsapi.logtoconsole";

    /**
     * The OOI specific property key used to control the logging output level
     * (when log4j is not in use) for the logging of informational messages sent
     * to the Log class. This property applies to both the builtInConsoleLogging and
     * the builtInFileLogging options.
     */
    public static final String BUILT_IN_LOGGING_LOG_LEVEL_PROPERTY_NAME =
        "jsapi.loglevel";

    /**
     * Stays NO_LOGGING when the constructor gets null or empty properties.
     */
    private int m_loggingMode = NO_LOGGING;

    private String m_builtInLogFileName = "";

    private boolean m_builtInConsoleLogFlag = false;

    private String m_builtInLogLevel = "WARN";

    private String m_log4jPropertiesFileName = "log4j.properties";

    /**
     * Creates a new LogConfigurationData.
     */
    public LogConfigurationData()
    {

        this(null);
    }

    /**
     * Creates a new LogConfigurationData with the specified configuration data.
     * @param logProperties
     */
    public LogConfigurationData(Properties logProperties)
    {
        super(logProperties);

        if ((logProperties != null) && (logProperties.size() > 0))
        {
            // Only "true", in any case, selects log4j. Values such as "yes" or "1" mean built-in
            // or no logging.
            boolean log4jLoggingModeFlag =
                Boolean
                    .valueOf(
                        logProperties.getProperty(LOG4J_FLAG_PROPERTY_NAME,"false")).booleanValue();
            if (log4jLoggingModeFlag == false)
            {
                // A missing key passes null, which the setter stores as "".
                setBuiltInLogFileName(logProperties.getProperty(BUILT_IN_LOGGING_FILE_NAME_PROPERTY_NAME, null));
                setBuiltInConsoleLogSelected(Boolean
                        .valueOf(logProperties.getProperty(BUILT_IN_LOGGING_CONSOLE_LOG_FLAG_PROPERTY_NAME,"false")).booleanValue());

                // The file name is never null after its setter, so this reduces to: console
                // selected or file name non-empty. For example, logtoconsole=false with
                // logfileurl="  " gives NO_LOGGING.
                if (!((isBuiltInConsoleLogSelected()) || ((getBuiltInLogFileName() != null) && ((getBuiltInLogFileName().length() > 0) && (!(getBuiltInLogFileName().equalsIgnoreCase("")))))))
                {
                    setLogConfigurationMode(NO_LOGGING);
                }
                else
                {
                    setLogConfigurationMode(BUILT_IN_LOGGING);
                    // The level is read only in built-in mode. An unknown value keeps "WARN".
                    setBuiltInLogLevel(logProperties.getProperty(BUILT_IN_LOGGING_LOG_LEVEL_PROPERTY_NAME, "WARN").trim().toUpperCase());
                }
            }
            else
            {
                // In log4j mode the built-in keys are not read. A non-blank log4j file name also
                // resets the built-in settings.
                setLogConfigurationMode(LOG4J_LOGGING);
                setLog4jPropertiesFileName(logProperties.getProperty(LOG4J_FILE_NAME_PROPERTY_NAME,"log4j.properties"));
            }
        }
    }

    /**
     * Returns a clone of the LogConfigurationData.
     * @return Returns a clone of the LogConfigurationData.
     */
    public Object clone()
    {
        // toProperties() always writes all five keys, so the copy goes through the parsing path
        // and gets the same mode back.
        return new LogConfigurationData(this.toProperties());
    }

    /**
     * Sets the desired logging mode.
     * 
     * The following modes are available:
     * <ul>
     * <li>NO_LOGGING: This mode disables all logging.</li>
     * <li>BUILT_IN_LOGGING: This mode enables the Envisioneer/JCSAPI/JCI
     * logging facility and processes log4j coded JCSAPI and OOI log messages
     * with the facility.</li>
     * <li>LOG4J_LOGGING: This mode enables the standard log4j logging
     * capability.</li>
     * </ul>
     * 
     * @param loggingMode The ID of the logging mode.
     */
    public void setLogConfigurationMode(int loggingMode)
    {
        // Values outside 0 to 2 are ignored and the current mode is kept. Only NO_LOGGING resets
        // the other settings. The other two modes leave them as they are.
        if ((loggingMode >= NO_LOGGING) && (loggingMode <= LOG4J_LOGGING))
        {
            m_loggingMode = loggingMode;
            if (loggingMode == NO_LOGGING)
            {
                setBuiltInLogLevel("WARN");
                setBuiltInLogFileName("");
                setLog4jPropertiesFileName("log4j.properties");
                setBuiltInConsoleLogSelected(false);
            }
        }
    }

    /**
     * Returns the desired log configuration mode.
     * @return Returns the desired log configuration mode.
     * @see #NO_LOGGING
     * @see #setLogConfigurationMode(int)
     */
    public int getLogConfigurationMode()
    {
        return m_loggingMode;
    }

    /**
     * Sets the built-in log file name.
     * @param logFileName the name of the Built-in log to use.
     */
    public void setBuiltInLogFileName(String logFileName)
    {
        // Blank or null input stores "". Otherwise the trimmed name is stored.
        if ((logFileName != null) && (!logFileName.trim().equals("")))
        {
            m_builtInLogFileName = logFileName.trim();
        }
        else
        {
            m_builtInLogFileName = "";
        }
    }

    /**
     * Returns the built-in log file name.
     * @return Returns the built-in log file name.
     */
    public String getBuiltInLogFileName()
    {
        return m_builtInLogFileName;
    }

    /**
     * Sets the built-in console logging mode.
     * @param consoleLogging the mode of the built-in console log.
     */
    public void setBuiltInConsoleLogSelected(boolean consoleLogging)
    {
        m_builtInConsoleLogFlag = consoleLogging;
    }

    /**
     * Returns a boolean indicating if built-in console logging has been selected.
     * @return Returns a boolean indicating if built-in console logging has been selected.
     */
    public boolean isBuiltInConsoleLogSelected()
    {
        return m_builtInConsoleLogFlag;
    }

    /**
     * Sets the built-in log level.
     * @param logLevel the log level to use for the built-in log file
     */
    public void setBuiltInLogLevel(String logLevel)
    {
        if (logLevel != null)
        {
            logLevel = logLevel.trim();

            // Only the five listed levels are accepted, matched ignoring case and stored in upper
            // case. For example, "info" becomes "INFO". "TRACE" or null leaves the level
            // unchanged.
            for (int i = 0; i < BUILT_IN_LOG_LEVELS.length; i++)
            {
                if (logLevel.equalsIgnoreCase(BUILT_IN_LOG_LEVELS[i]))
                {
                    m_builtInLogLevel = BUILT_IN_LOG_LEVELS[i];
                    return;
                }
            }
        }
    }

    /**
     * Returns the built-in log level.
     * @return Returns the built-in log level.
     */
    public String getBuiltInLogLevel()
    {
        return m_builtInLogLevel;
    }

    /**
     * Sets the name of the Log4j properties file.
     * @param log4jPropsFileName the name of the log4j properties file.
     */
    public void setLog4jPropertiesFileName(String log4jPropsFileName)
    {
        // A non-blank name also resets level, file and console to their defaults, but does not
        // change the mode. A blank name restores "log4j.properties" and touches nothing else.
        if ((log4jPropsFileName != null) && (!log4jPropsFileName.trim().equals("")))
        {
            m_log4jPropertiesFileName = log4jPropsFileName.trim();

            setBuiltInLogLevel("WARN");
            setBuiltInLogFileName("");
            setBuiltInConsoleLogSelected(false);
        }
        else
        {
            m_log4jPropertiesFileName = "log4j.properties";
        }
    }

    /**
     * Returns the name of the Log4j properties file.
     * @return Returns the name of the Log4j properties file.
     */
    public String getLog4jPropertiesFileName()
    {
        return m_log4jPropertiesFileName;
    }

    public boolean hasValidConfiguration()
    {
        // Always true, because the setters already keep mode and level within their allowed
        // values.
        return true;
    }

    /**
     * Returns the Properties representation of this
     * {@link LogConfigurationData}.
     * 
     * @return Returns a Properties representation of this
     *         LogConfigurationData.
     */
    public Properties toProperties()
    {
        Properties properties = new Properties();

        // "true" only in LOG4J_LOGGING mode. All five keys are written in every mode.
        properties.put(LOG4J_FLAG_PROPERTY_NAME, new Boolean(getLogConfigurationMode() == LOG4J_LOGGING).toString());
        properties.put(BUILT_IN_LOGGING_FILE_NAME_PROPERTY_NAME, getBuiltInLogFileName());
        properties.put(BUILT_IN_LOGGING_CONSOLE_LOG_FLAG_PROPERTY_NAME, new Boolean(isBuiltInConsoleLogSelected()).toString());
        properties.put(BUILT_IN_LOGGING_LOG_LEVEL_PROPERTY_NAME, getBuiltInLogLevel());
        properties.put(LOG4J_FILE_NAME_PROPERTY_NAME, getLog4jPropertiesFileName());

        return properties;
    }

    /**
     * Returns The default log configuration property file name.
     * @return Returns The default log configuration property fine name.
     */
    public String getDefaultConfigurationFileName()
    {
        // Uses the same file as JCSAPIConfigurationData, so saving either class writes to it.
        return JCSAPIConfigurationData.DEFAULT_CONFIGURATION_FILE_NAME;
    }
}
