package com.dormelio.cluster;

/**
 * A <code>GeminiEvent</code> sent when a conference has lost all of its
 * participants.  It carries the conference ID and the reason the
 * conference became empty.
 *
 */
public class ConferenceEmptyEvent extends GeminiEvent
{
   private static final long serialVersionUID = 1L;

    /**
     * ID 1 holds the session ID in GeminiEvent, so the fields here start at 2.
     */
    private static final short CONFERENCE_ID = 2;
    private static final short REASON_ID = 3;
    
	/**
	 * Stamped by the argument constructors; the no-argument constructor leaves it to ClusterMsg.
	 */
	private static final short VERSION = 2;
	
	private static final byte REASON_LEFT = 1;
	private static final byte REASON_SERVER_FAIL = 2;

	/**
     * Construct a <code>ConferenceEmptyEvent</code> instance without any
     * fields set.
     */
	public ConferenceEmptyEvent()
	{
		super();
	}

	public ConferenceEmptyEvent(String sessionID, String conferenceId)
    {
        // The two-argument form always records REASON_LEFT.
        this(sessionID, conferenceId, REASON_LEFT);
    }

	public ConferenceEmptyEvent(String sessionID, String conferenceId, byte reason)
	{
		super(VERSION, sessionID,
		        CONFERENCE_ID, conferenceId,
		        REASON_ID, reason);
	}

	/**
	 * Return the identifier of the conference that has no remaining
	 * participants.
	 *
	 * @return the conference's ID
	 */
	public String getConferenceId()
	{
	    return getFieldAsString(CONFERENCE_ID);
	}
	
	public long getReason()
	{
	    // A message built without the reason field reads as REASON_LEFT instead of failing.
	    long reason = REASON_LEFT;
	    try
	    {
	        reason = getFieldAsLong(REASON_ID);
	    }
	    catch (IllegalArgumentException iax)
	    {
	        // no reason field: default to REASON_LEFT
	    }
	    return reason;
	}

	@Override
	public String toString()
	{
	    // toString0 leaves the parenthesis open, and each reason branch below closes it.
	    StringBuilder buf = new StringBuilder(super.toString0());
	    // Reasons are stored from a byte, so this narrowing keeps the value.
	    byte why = (byte)getReason();
	    buf.append(",conferenceID=");
	    buf.append(getConferenceId());
	    buf.append(",reason=");
	    switch (why)
	    {
	        case REASON_LEFT:
	            buf.append("LEFT[");
	            buf.append(REASON_LEFT);
	            buf.append("])");
	            break;

	        case REASON_SERVER_FAIL:
                buf.append("FAIL[");
                buf.append(REASON_SERVER_FAIL);
                buf.append("])");
                break;

	        default:
	            buf.append("UNKNOWN[");
                buf.append(why);
                buf.append("])");
                break;
	    }
	    return buf.toString();
	}
}
