package com.dormelio.util.log;

/**
 * Writes messages to standard output, and errors and exceptions to standard error.
 */
public class LogSupport
{
    public static void message(String msg)
    {
        System.out.println(msg);
    }

    public static void error(String msg)
    {
        System.err.println(msg);
    }

    public static void message(String cls, String method, String msg)
    {
        message(where(cls, method) + msg);
    }

    public static void error(String cls, String method, String msg)
    {
        error(where(cls, method) + msg);
    }

    /**
     * Names the source and the method, where given, ahead of a message.
     */
    private static String where(String cls, String method)
    {
        return (method == null ? cls : cls + "." + method) + ": ";
    }

    /**
     * Reports a Throwable on the error channel.
     *
     * @param source the object reporting it, or its class name
     * @param method the reporting method
     * @param thrown what was thrown
     * @param trace true to print the stack trace, false for the Throwable's description alone
     * @param msg the message to print before it
     */
    public static void exception(Object source, String method, Throwable thrown, boolean trace,
                                 String msg)
    {
        String cls = (source == null || source instanceof String) ? (String) source
                : source.getClass().getName();
        error(cls, method, msg);
        if (trace)
            thrown.printStackTrace(System.err);
        else
            System.err.println(thrown);
    }
}
