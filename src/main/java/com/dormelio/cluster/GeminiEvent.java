package com.dormelio.cluster;

/**
 * <p>Defines the superclass for all of the Gemini Events.  These events
 * are all associated with a specific test session and therefore support
 * the ability to specify a session id.</p>
 *
 */
public class GeminiEvent extends ClusterMsg
{
    private static final long serialVersionUID = 1L;
    /**
     * Field ID 1 is reserved for the session ID. Subclasses number their own fields from 2.
     */
    public static final short EVENT_SESSION_ID = 1;

    /**
     * Base constructor for serializable use.
     */
    public GeminiEvent()
    {
        super();
    }

    /**
     * Construct a message with the supplied version and session ID and any
     * number of additional fixed field name/value pairs.
     *
     * @param version the message instance version
     * @param sessionID the test session ID
     * @param args an even-numbered list of field name/value pairs.
     */
    protected GeminiEvent(short version, String sessionID, Object ... args)
    {
        super(version, EVENT_SESSION_ID, sessionID);
        // The args are applied after the session ID, so a pair using ID 1 would target the session
        // field.
        setArgPairs(args);
    }

    /**
     * Return the session this event applies to.
     * @return the session ID
     */
    public String getSessionID()
    {
        return getFieldAsString(EVENT_SESSION_ID);
    }

    @Override
    public String toString()
    {
        return toString0() + ")";
    }

    /**
     * Leaves the closing parenthesis off, so subclasses can append their own fields and then close
     * it.
     */
    protected String toString0()
    {
        return this.getClass().getSimpleName() + "(v" + getVersion()
               + ",sessionID=" + getSessionID();
    }
}
