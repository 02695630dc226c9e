/*
 * Drives SABREManager's logging set-up and reads back what each set-up writes: the built-in log
 * through configureLogging to a file or to stderr, a generated per-JVM file name checked in a
 * child JVM, log4j through enableLogging and through the jsapi.log4jflag setting, setLogLevel
 * under both, and jsapi.masklog on the logged session URL. The tests replace System.err and change
 * global log4j and SABREManager state, so restoreLogging puts back the saved stream, resets log4j
 * and reloads the settings after each test. Lines are matched on their ":LEVEL:com.zendanix.jsapi
 * -->message" shape.
 */
package com.zendanix.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logging through SABREManager: the built-in log on the console and in a file at each level, the
 * per-JVM file name, log4j (enableLogging and jsapi.log4jflag) and jsapi.masklog.
 */
public class LoggingTest
{
    /**
     * OFF comes last, so the loop also checks that nothing is written at that level; logEachLevel
     * never logs at OFF, which is why the expected list stops one short of the end.
     */
    static final Log.Level[] LEVELS = { Log.Level.DEBUG, Log.Level.INFO, Log.Level.WARN, Log.Level.ERROR,
        Log.Level.FATAL, Log.Level.OFF };
    /**
     * A card-shaped number placed in the session URL, used to see whether masking hides it in the
     * log.
     */
    static final String CARD = "4111111111111111";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured when the test instance is built, before any test replaces System.err, so
     * restoreLogging can put the real stream back.
     */
    private final PrintStream err = System.err;

    @After
    public void restoreLogging()
    {
        System.setErr(err);
        LogManager.resetConfiguration();
        SABREManager.refreshConfig();
    }

    @Test
    public void builtInFileLogHoldsTheMessagesAtAndAboveEachLevel() throws Exception
    {
        File log = tmp.newFile("jsapi.log");
        // For level i the file must hold exactly the probes from LEVELS[i] up to FATAL: at WARN
        // (i=2) that is probe WARN, ERROR and FATAL, and at OFF (i=5) the list is empty.
        for (int i = 0; i < LEVELS.length; i++) {
            // bCreateNewLog empties the file each time.
            SABREManager.configureLogging(false, null, false, LEVELS[i], false, log.getPath(), false, true);
            logEachLevel();
            List<String> expected = new ArrayList<String>();
            for (int j = i; j < LEVELS.length - 1; j++)
                expected.add("probe " + LEVELS[j]);
            assertEquals("level " + LEVELS[i], expected, probesIn(read(log)));
        }
        // The log is reconfigured at WARN and then lowered to DEBUG by setLogLevel, and the debug
        // line must still reach the same file, so setLogLevel acts on the built-in file log.
        SABREManager.configureLogging(false, null, false, Log.Level.WARN, false, log.getPath(), false, false);
        SABREManager.setLogLevel(Log.Level.DEBUG);
        Log.debug("after setLogLevel");
        assertTrue(read(log).contains(":DEBUG:com.zendanix.jsapi -->after setLogLevel"));
    }

    @Test
    public void builtInLogSwitchedToNoFileStopsWritingTheOldFile() throws Exception
    {
        File log = tmp.newFile("old.log");
        // stderr goes to a throwaway buffer, because the second configureLogging call sends the
        // log to the console (its fifth argument is true).
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        // Both null and "" are tried as the no-file name. Each round first points the log at the
        // file and then switches it away, so any later write would show up in that file.
        for (String none : new String[] { null, "" }) {
            SABREManager.configureLogging(false, null, false, Log.Level.WARN, false, log.getPath(), false, false);
            SABREManager.configureLogging(false, null, false, Log.Level.WARN, true, none, false, false);
            Log.warn("after switching to [" + none + "]");
        }
        // The file content is the failure message, so a failing run shows what was written.
        assertFalse(read(log), read(log).contains("after switching"));
    }

    @Test
    public void builtInConsoleLogKeepsToTheLevel()
    {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setErr(new PrintStream(console, true));
        // Console at WARN: the INFO line is dropped, and the WARN line goes to stderr with the
        // built-in pattern, which does not pad the level.
        SABREManager.configureLogging(false, null, false, Log.Level.WARN, true, null, false, false);
        Log.info("console info");
        Log.warn("console warn");
        String text = console.toString();
        assertTrue(text, text.contains(":WARN:com.zendanix.jsapi -->console warn"));
        assertFalse(text.contains("console info"));
    }

    @Test(timeout = 20000)
    public void perJvmLogFileGetsAGeneratedNameInTheWorkingDirectory() throws Exception
    {
        File dir = tmp.newFolder("jvm");
        // The child's class path is built from the code locations of the main classes, the test
        // classes, log4j and JUnit, so the child can run LoggingTest.main with the same code.
        String cp = location(SABREManager.class) + File.pathSeparator + location(LoggingTest.class)
            + File.pathSeparator + location(LogManager.class) + File.pathSeparator + location(Test.class);
        // The working directory and user.home both point at the temp folder, so the generated file
        // lands there. The child's output goes to out.txt, so it cannot block on a pipe that
        // nobody reads.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", cp, "-Duser.home=" + dir.getPath(), LoggingTest.class.getName())
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        // waitFor returns false if the child is still running after 15 s, so the test fails here
        // instead of hanging until the 20 s timeout.
        assertTrue(p.waitFor(15, TimeUnit.SECONDS));
        // With the per-JVM flag (the seventh argument, true in main) the given name is not used;
        // exactly one file matching jcsapi_<digits>.log must appear instead.
        assertFalse(new File(dir, "given.log").exists());
        File[] logs = dir.listFiles((d, name) -> name.matches("jcsapi_\\d+\\.log"));
        assertEquals(1, logs.length);
        assertTrue(read(logs[0]).contains("per-JVM probe"));
    }

    /** Run in its own JVM by the per-JVM test, with the working directory in a temp folder. */
    public static void main(String[] args)
    {
        SABREManager.configureLogging(false, null, false, Log.Level.WARN, false, "given.log", true, false);
        Log.warn("per-JVM probe");
    }

    @Test
    public void enableLoggingGoesThroughLog4jAndSetLogLevelChangesIt() throws Exception
    {
        // Reset so that appenders left by earlier tests cannot catch these messages.
        LogManager.resetConfiguration();
        File log = tmp.newFile("log4j.log");
        SABREManager.enableLogging(Log.Level.INFO, log.getPath());
        Log.info("l4j info");
        Log.debug("l4j debug");
        // After the level is raised to WARN, the INFO call that follows must not be written while
        // the WARN call is. The debug line was already below the INFO level passed to
        // enableLogging.
        SABREManager.setLogLevel(Log.Level.WARN);
        Log.info("l4j late info");
        Log.warn("l4j warn");

        String text = read(log);
        // log4j's pattern pads the level ("INFO "), which the built-in log does not.
        assertTrue(text, text.contains(":INFO :com.zendanix.jsapi -->l4j info"));
        assertTrue(text.contains(":WARN :com.zendanix.jsapi -->l4j warn"));
        assertFalse(text.contains("l4j debug"));
        assertFalse(text.contains("l4j late info"));
    }

    @Test
    public void underLog4jSetLogLevelChangesIsDebugEnabledAndIsInfoEnabled() throws Exception
    {
        LogManager.resetConfiguration();
        SABREManager.enableLogging(Log.Level.WARN, tmp.newFile("levels.log").getPath());
        // At WARN, info is off; lowering to DEBUG turns both debug and info on, and raising back
        // to WARN turns debug off again.
        assertFalse(Log.isInfoEnabled());
        SABREManager.setLogLevel(Log.Level.DEBUG);
        assertTrue(Log.isDebugEnabled());
        assertTrue(Log.isInfoEnabled());
        SABREManager.setLogLevel(Log.Level.WARN);
        assertFalse(Log.isDebugEnabled());
    }

    @Test
    public void log4jFlagInTheSettingsSelectsLog4j() throws Exception
    {
        LogManager.resetConfiguration();
        File log = tmp.newFile("flag.log");
        Properties props = new Properties();
        // With this flag the settings route the log through log4j, which is why the expected line
        // has log4j's padded level.
        props.setProperty("jsapi.log4jflag", "true");
        props.setProperty("jsapi.loglevel", "INFO");
        props.setProperty("jsapi.logtoconsole", "false");
        props.setProperty("jsapi.logfileurl", log.getPath());
        SABREManager.refreshConfig(props);
        Log.info("flag info");
        assertTrue(read(log).contains(":INFO :com.zendanix.jsapi -->flag info"));
    }

    @Test
    public void maskLogMasksTheCardNumberInTheLoggedUrl() throws Exception
    {
        // The same URL is logged with masking on and with masking off, and only the unmasked log
        // may contain the number, so the mask is what removes it.
        assertFalse(urlLinesLogged("true").contains(CARD));
        assertTrue(urlLinesLogged("false").contains(CARD));
    }

    private String urlLinesLogged(String maskLog) throws Exception
    {
        File log = tmp.newFile("mask-" + maskLog + ".log");
        Properties props = new Properties();
        props.setProperty("jsapi.masklog", maskLog);
        props.setProperty("jsapi.loglevel", "INFO");
        props.setProperty("jsapi.logtoconsole", "false");
        props.setProperty("jsapi.logfileurl", log.getPath());
        SABREManager.refreshConfig(props);
        // The number travels inside the URL, which this getSession call writes to the log at INFO.
        SABREManager.getSession("sabre:mock://localhost/payload=" + CARD);
        StringBuilder lines = new StringBuilder();
        for (String line : read(log).split("\n"))
            if (line.contains("getSession(String url="))
                lines.append(line).append('\n');
        // Fails when no getSession line was logged, so a missing line cannot pass as a masked one.
        assertTrue(lines.length() > 0);
        return lines.toString();
    }

    private static void logEachLevel()
    {
        Log.debug("probe DEBUG");
        Log.info("probe INFO");
        Log.warn("probe WARN");
        Log.error("probe ERROR");
        Log.fatal("probe FATAL");
    }

    private static List<String> probesIn(String text)
    {
        List<String> probes = new ArrayList<String>();
        // Skipping three characters past the marker drops "-->" and keeps the rest, so
        // "...-->probe WARN" gives "probe WARN".
        for (String line : text.split("\n"))
            if (line.contains("-->probe "))
                probes.add(line.substring(line.indexOf("-->probe ") + 3).trim());
        return probes;
    }

    private static String read(File f) throws IOException
    {
        // ISO-8859-1 maps every byte to exactly one char, so any log content can be read.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static String location(Class<?> c) throws Exception
    {
        // The code source location is the folder or jar the class was loaded from, turned into a
        // file path for -cp.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
