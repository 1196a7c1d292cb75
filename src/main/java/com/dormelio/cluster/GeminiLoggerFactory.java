/*
 * Hands out one GeminiLogger per name, creating it on the first request and returning the cached
 * instance after that. The map's own monitor guards it, so concurrent callers asking for the same
 * name share a single logger.
 */
package com.dormelio.cluster;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class GeminiLoggerFactory implements LoggerFactory
{
    private Map<String, ILogger> loggers = new HashMap<String, ILogger>();

    public ILogger getLogger(String name)
    {
        ILogger logger = null;

        synchronized (loggers)
        {
            logger = loggers.get(name);

            if (logger == null)
            {
                logger = new GeminiLogger(name);
                loggers.put(name, logger);
            }
        }

        return logger;
    }
}
