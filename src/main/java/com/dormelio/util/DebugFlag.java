package com.dormelio.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named debug flag. It is on while the system property of its name is "true"; the property is
 * read at each call to show, so a flag can be turned on or off while the program runs.
 */
public class DebugFlag
{
    private static final Map<String, DebugFlag> flags = new ConcurrentHashMap<String, DebugFlag>();

    private final String name;

    private DebugFlag(String name)
    {
        this.name = name;
    }

    /**
     * Returns the flag of the given name, the same instance for the same name.
     */
    public static DebugFlag get(String name)
    {
        return flags.computeIfAbsent(name, DebugFlag::new);
    }

    public boolean show()
    {
        return Boolean.getBoolean(name);
    }
}
