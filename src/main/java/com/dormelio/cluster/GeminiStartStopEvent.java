package com.dormelio.cluster;

/**
 * This message indicates when a Gemini server session is starting or
 * stopping.  It is intended to be sent across the cluster.
 *
 * @Version 1
 *  <br>F1 sessionID:String
 *  <br>F2 starting:bool
 */
public class GeminiStartStopEvent extends ClusterMsg
{
	/* Constants */
	private static final long serialVersionUID = 1L;

    /**
     * These numbers must match the F1/F2 numbering in the class comment, since the fields are read
     * back by number.
     */
    public static final short F_SESSION_ID = 1;
    public static final short F_STARTING = 2;

    public static final short VERSION = 1;

    public GeminiStartStopEvent()
    {
    	/* do not remove */
    }

    public GeminiStartStopEvent(String sessionid, boolean isStarting)
    {
    	super(VERSION, F_SESSION_ID, sessionid, F_STARTING, isStarting);
    }

    public String getSessionID()
    {
        return getFieldAsString(F_SESSION_ID);
    }

    public boolean isStarting()
    {
        return getFieldAsBoolean(F_STARTING);
    }

    @Override
    public String toString()
    {
        // The name shown depends on the starting flag. For example, a stopping session "abc"
        // prints "GeminiStopEvent(v1,sessionID=abc)".
        return (isStarting() ? "GeminiStartEvent(v" : "GeminiStopEvent(v")+
            getVersion()+",sessionID="+getSessionID()+")";
    }
}
