/*
 * Adapts Hazelcast's ILogger to the application's LogSupport output, prefixing each message with
 * its level name in brackets. Every log overload first checks the level with isLoggable, whose
 * threshold getLevel works out from debug flags or the cluster tuning default. Entries at WARNING
 * or above go to the error channel and lower ones to plain messages, while entries carrying a
 * throwable go to the exception channel.
 */
package com.dormelio.cluster;

import com.dormelio.util.DebugFlag;
import com.dormelio.util.log.LogSupport;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LogEvent;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class GeminiLogger implements ILogger
{
    private static final String PREFIX = "cluster.";

    /**
     * These two flags are shared by every logger instance, and getLevel checks them only after the
     * per-name flag.
     */
    private static DebugFlag CLUSTERING_DEBUG = DebugFlag.get(PREFIX+"debug");
    private static DebugFlag CLUSTERING_TRACE = DebugFlag.get(PREFIX+"trace");

    DebugFlag flag;

    public GeminiLogger(String name)
    {
        // Each logger name gets its own flag under the prefix, so the name "Foo" reads the flag
        // "cluster.Foo".
        flag = DebugFlag.get(PREFIX+name);
    }

    Level defaultLevel = Level.parse(ClusterTuning.DefaultLogLevel.getValue());

    @Override public void log(Level level, String message)
    {
        if (isLoggable(level))
        {
            if (level.intValue() >= Level.WARNING.intValue())
                LogSupport.error("[" + level.getName() + "]: " + message);
            else
                LogSupport.message("[" + level.getName() + "]: " + message);
        }
    }

    /**
     * Once the level passes, a throwable is always routed to the exception channel, whatever the
     * severity.
     */
    @Override public void log(Level level, String message, Throwable thrown)
    {
        if (isLoggable(level))
            LogSupport.exception(this, "log", thrown, true,
                "[" + level.getName() + "]: " + message);
    }

    /**
     * The class and method names come from the record, so the output names the Hazelcast source
     * rather than this logger.
     */
    @Override public void log(LogEvent logEvent)
    {
        LogRecord record = logEvent.getLogRecord();
        Level level = record.getLevel();

        if (isLoggable(level))
        {
            String msg = "[" + level.getName() + "]: " + record.getMessage();
            Throwable thrown = record.getThrown();
            String cls = record.getSourceClassName();
            String method = record.getSourceMethodName();

            // A throwable takes precedence over the WARNING split, so a FINE record with an
            // exception still goes to the exception channel.
            if (thrown != null)
            {
                LogSupport.exception(cls, method, thrown, true, msg);
            }
            else if (level.intValue() >= Level.WARNING.intValue())
            {
                LogSupport.error(cls, method, msg);
            }
            else
            {
                LogSupport.message(cls, method, msg);
            }
        }
    }

    /**
     * The level is worked out again on every call and not cached, in this order: the per-name
     * flag, then trace, then debug, then the tuning default.
     */
    @Override public Level getLevel()
    {
        if (flag.show())
            return Level.ALL;

        if (CLUSTERING_TRACE.show())
            return Level.ALL;

        if (CLUSTERING_DEBUG.show())
            return Level.FINE;

        return ClusterTuning.DefaultLogLevel.getLevel();
    }

    @Override public boolean isLoggable(Level level)
    {
        // The check compares the numeric values of the levels. With only the debug flag shown, the
        // threshold is FINE (500), so INFO (800) passes and FINER (400) is dropped.
        return (level.intValue() >= getLevel().intValue());
    }
}
