/*
 * Checks GeminiLogger's routing: which levels are printed, whether on standard output or standard
 * error, and how the cluster.debug, cluster.trace and per-logger flags widen that. Other tests
 * check how LogEvents are labelled and that GeminiLoggerFactory keeps one logger per name. Each
 * test swaps System.out and System.err for in-memory buffers so the printed text can be inspected.
 */
package com.dormelio.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hazelcast.impl.MemberImpl;
import com.hazelcast.logging.LogEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GeminiLoggerTest
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream savedOut;
    private PrintStream savedErr;

    @Before
    public void capture()
    {
        savedOut = System.out;
        savedErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore()
    {
        System.setOut(savedOut);
        System.setErr(savedErr);
        // System properties outlive a test, so the flags are cleared here or they would widen
        // logging in the next test.
        for (String flag : new String[] {"cluster.debug", "cluster.trace", "cluster.bridge"})
            System.clearProperty(flag);
    }

    @Test
    public void splitsBySeverityAndHonoursTheDebugFlags()
    {
        GeminiLogger logger = new GeminiLogger("bridge");
        logger.log(Level.INFO, "below default");
        logger.log(Level.WARNING, "warned");
        logger.log(Level.SEVERE, "failed", new IllegalStateException("boom"));
        // At the default level INFO is dropped, while WARNING and SEVERE go to standard error as
        // [LEVEL]: message, followed by any Throwable.
        assertEquals("", out.toString());
        assertTrue(err.toString().contains("[WARNING]: warned"));
        assertTrue(err.toString().contains("[SEVERE]: failed"));
        assertTrue(err.toString().contains("IllegalStateException: boom"));

        System.setProperty("cluster.debug", "true");
        logger.log(Level.FINE, "fine");
        logger.log(Level.FINER, "finer");
        assertTrue(out.toString().contains("[FINE]: fine"));
        // cluster.debug lets FINE through to standard output but not FINER.
        assertFalse(out.toString().contains("finer"));

        System.setProperty("cluster.trace", "true");
        logger.log(Level.FINEST, "traced");
        // With cluster.trace also set, FINEST is printed too.
        assertTrue(out.toString().contains("[FINEST]: traced"));

        System.clearProperty("cluster.debug");
        System.clearProperty("cluster.trace");
        // A flag named cluster. plus the logger's own name turns on FINEST for that logger and no
        // other.
        System.setProperty("cluster.bridge", "true");
        logger.log(Level.FINEST, "own flag");
        new GeminiLogger("other").log(Level.FINEST, "other flag");
        assertTrue(out.toString().contains("[FINEST]: own flag"));
        assertFalse(out.toString().contains("other flag"));
    }

    @Test
    public void logEventsNameTheirSourceAndPreferTheThrowable()
    {
        GeminiLogger logger = new GeminiLogger("bridge");
        System.setProperty("cluster.debug", "true");

        logger.log(event(Level.INFO, "joined", null));
        logger.log(event(Level.SEVERE, "lost", null));
        logger.log(event(Level.FINE, "odd", new RuntimeException("trace me")));

        // A LogEvent's text starts with its record's source class and method.
        assertTrue(out.toString().contains("Node.start: [INFO]: joined"));
        assertTrue(err.toString().contains("Node.start: [SEVERE]: lost"));
        // Even at FINE, a record carrying a Throwable goes to standard error rather than output,
        // and the Throwable is printed.
        assertTrue(err.toString().contains("Node.start: [FINE]: odd"));
        assertTrue(err.toString().contains("RuntimeException: trace me"));
        assertFalse(out.toString().contains("odd"));
    }

    @Test
    public void factoryHandsOutOneLoggerPerName()
    {
        GeminiLoggerFactory factory = new GeminiLoggerFactory();
        // A repeated name gets the same logger back, and a new name gets a different one.
        assertSame(factory.getLogger("a"), factory.getLogger("a"));
        assertNotSame(factory.getLogger("a"), factory.getLogger("b"));
        assertTrue(factory.getLogger("a") instanceof GeminiLogger);
    }

    private static LogEvent event(Level level, String msg, Throwable thrown)
    {
        // The record supplies the level, message, source and Throwable that the logger prints;
        // none of the assertions depend on the other two LogEvent arguments.
        LogRecord record = new LogRecord(level, msg);
        record.setSourceClassName("Node");
        record.setSourceMethodName("start");
        record.setThrown(thrown);
        return new LogEvent(record, "demo", new MemberImpl());
    }
}
