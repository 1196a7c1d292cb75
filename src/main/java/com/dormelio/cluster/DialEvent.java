package com.dormelio.cluster;

/**
 * A <code>GeminiEvent</code> containing conference-related information
 * managed by the Task Allocator (TA).  The TA broadcasts these instances
 * via the "<code>DIAL</code>" topic prior to dialing into a conference
 * server.  Gemini Components and other resources monitor this topic for
 * notification.
 *
 */
public class DialEvent extends GeminiEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * ID 1 holds the session ID in GeminiEvent, so the fields here start at 2.
	 */
	private static final short DIAL_SIP_URL = 2;
	private static final short DIAL_PIN = 3;

	private static final short VERSION = 1;

	/**
     * Construct a <code>DialEvent</code> instance without any fields set.
     */
	public DialEvent()
	{
		super();
	}

	public DialEvent(String sessionID, String sipUrl, long pin)
	{
		super(VERSION, sessionID,
		        DIAL_SIP_URL, sipUrl,
		        DIAL_PIN, pin);
	}

	/**
	 * Return the SIP URL of the Asterisk server that the Gemini component
	 * should call on behalf of the session just started by Dashboard.
	 *
	 * @return SIP URL to be used by Gemini
	 */
	public String getSipURL()
	{
	    return getFieldAsString(DIAL_SIP_URL);
	}

	/**
	 * Return the meeting PIN for the meeting in which to join.
	 *
	 * @return meeting PIN
	 */
	public long getPIN()
	{
	    // No default is passed, so this relies on the PIN having been set.
	    return getFieldAsLong(DIAL_PIN);
	}

	@Override
	public String toString()
	{
	    // The PIN is not included in the string; only the session and SIP URL appear.
	    return super.toString0() + ",sipUrl=" + getSipURL() + ")";
	}
}
