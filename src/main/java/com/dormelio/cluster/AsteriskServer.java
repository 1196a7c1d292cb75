package com.dormelio.cluster;

/**
 * A <code>ClusterMsg</code> containing descriptive information about an
 * Asterisk Server instance.  Asterisk Server advertises its identity and
 * service characteristics by periodically broadcasting this object on
 * the "<code>Asterisk</code>" topic.  The Asterisk Service Monitor monitors
 * this topic to maintain an up-to-date record of all Asterisk Servers
 * currently active and to identify new servers joining the topic, etc.  The
 * broadcasts also include each server's current session count and maximum
 * possible session capacity so that the Asterisk Service Monitor can perform
 * statistical analysis for each of them and assign new sessions to the
 * "least busy" server instance at a given point in time.</p>
 * <p>In addition to basic tracking and activity monitoring capabilities, the
 * Asterisk cluster also uses this message data to identify servers that
 * seem to have stopped broadcasting their availability and broadcast a new
 * <code>AsteriskServer</code> object (containing a state of
 * <code>ST_TIMEDOUT</code>) when it's determined that a broadcasting server
 * seems to have stopped.  Other processes in the cluster have no reason
 * to directly listen to the "<code>Asterisk</code>" topic so long as it
 * ensures that the "<code>Asterisk</code>" queue consumer (if any) is
 * kept operating.</p>
 *
 */
public class AsteriskServer extends ClusterMsg
{
	/**
	 * Bumping this invalidates Java-serialized instances of this class held by other processes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stamped only by the full-argument constructor; the no-argument constructor leaves the
	 * version to ClusterMsg.
	 */
	private static final short VERSION = 1;

	/**
	 * Field IDs are the keys for values stored in the ClusterMsg. Renumbering one makes the
	 * getters read a different field than the one the sender set.
	 */
	private static final short F_NAME = 1;
	private static final short F_HOST = 2;
	private static final short F_STATE = 3;
	private static final short F_SIP_PORT = 4;
	private static final short F_IAX_PORT = 5;
	private static final short F_AMI_PORT = 6;
	private static final short F_BRIDGE_EXT = 7;

	private static final short F_CONF_LIMIT = 8;
	private static final short F_CONF_COUNT = 9;
	private static final short F_CALL_COUNT = 10;

	/**
	 * Valid states are 0 to 3 inclusive; the full constructor rejects anything outside that range.
	 */
	public static final byte ST_OFFLINE  =  0;	// server known to be offline
	public static final byte ST_QUIESCING =  1; // server not taking requests
	public static final byte ST_ONLINE   =  2; 	// server online and taking requests
	public static final byte ST_TIMEDOUT =  3;	// server timed-out on broadcasts

	/**
	 * Serves both as the "not supplied" constructor argument and as the getter default for an
	 * absent field.
	 */
	public static final int NONE = -1;

	/**
	 * Construct an <code>AsteriskServer</code> identify without identifying
	 * information being set.  Actual identifying fields must be set before
	 * the instance is broadcast.
	 *
	 */
	public AsteriskServer()
	{
		super();
	}

	/**
	 * Construct an <code>AsteriskServer</code> object using the specified data.
	 *
	 *
	 * @param name		Server name
	 * @param host		Server IP address
	 */
	public AsteriskServer(String name, String host)
	{
		this(name, host, ST_OFFLINE);
	}

	/**
	 * Construct an <code>AsteriskServer</code> object using the specified data.
	 *
	 * @param name		Server name
	 * @param host		Server IP address
	 * @param state		ID of server's current state
	 */
	public AsteriskServer(String name, String host, byte state)
	{
		// Every optional value is NONE, so none of the port, extension or count fields is stored.
		this(name, host, state, NONE, NONE, NONE, NONE, NONE, NONE, NONE);
	}

	/**
	 * Construct an <code>AsteriskServer</code> object using the specified data.
	 *
	 *
	 * @param name		Server name
	 * @param host		Server IP address
	 * @param state		ID of server's current state
	 * @param sip		Server's SIP port
	 * @param iax		Server's IAX2 port
	 * @param ami		Server's Asterisk Management port
	 * @param ext		Number of bridge extension on which conferences are placed
	 * @param confLimit	The maximum number of active conferences permitted on the server
	 * @param confCount	The current number of active conferences on the server
	 * @param callCount	The current number of active calls on the server
	 */
	public AsteriskServer(
	    String name,
	    String host,
	    byte state,
	    int sip,
	    int iax,
	    int ami,
		int ext,
		int confLimit,
		int confCount,
	    int callCount)
	{
		super(VERSION,
		    F_NAME, name,
		    F_HOST, host,
		    F_STATE, state);

        // The check runs after super has stored the fields. The exception discards the instance,
        // so a value such as 4 never reaches a broadcast.
        if (state < ST_OFFLINE || state > ST_TIMEDOUT)
        {
            throw new IllegalArgumentException("state out of range.");
        }
        // Only positive values are stored. Zero or a negative value leaves the field absent, and
        // its getter then returns NONE.
        if (sip > 0 )
		{
            setField(F_SIP_PORT, sip);
		}
		if (iax > 0)
		{
            setField(F_IAX_PORT, iax);
        }
		if (ami > 0)
		{
		    setField(F_AMI_PORT, ami);
		}
		if (ext > 0)
		{
		    setField(F_BRIDGE_EXT, ext);
		}

		if (confLimit > 0)
		{
		    setField(F_CONF_LIMIT, confLimit);
		}
		// A count of 0 is stored, so an idle server reports 0 from getConferenceCount and
		// getCallCount; only a negative count is left absent.
		if (confCount >= 0)
		{
		    setField(F_CONF_COUNT, confCount);
		}
		if (callCount >= 0)
        {
		    setField(F_CALL_COUNT, callCount);
		}
	}

	/**
	 * Return the server's name if it's been set.
	 *
	 * @return name string or <code>null</code> if not set
	 */
	public String getName()
	{
		return getFieldAsString(F_NAME, null);
	}

	/**
	 * Return the server's host address if it's been set.
	 *
	 * @return host address string or <code>null</code> if not set
	 */
	public String getHost()
	{
		return getFieldAsString(F_HOST, null);
	}

	/**
	 * Return the current server state.
	 *
	 * @return current state ID
	 */
	public byte getState()
	{
	    // No default is passed here, unlike the optional getters, so this relies on the state
	    // having been set.
	    return (byte)getFieldAsLong(F_STATE);
	}

	/**
	 * Return the server's SIP port number if it's been set, or -1 if the
	 * the SIP port is not defined.
	 * @return SIP port number or -1
	 */
	public int getSipPort()
	{
	    // The values were stored from ints, so narrowing the long back to int loses nothing.
	    return (int)getFieldAsLong(F_SIP_PORT, NONE);
	}

	/**
	 * Return the server's IAX2 port number if it's been set, or -1 if the
	 * the IAX port is not defined.
	 *
	 * @return IAX2 port number or -1
	 */
	public int getIaxPort()
	{
	    return (int)getFieldAsLong(F_IAX_PORT, NONE);
	}

	/**
	 * Return the server's AMI port number if it's been set, or -1 if the
	 * the AMI port is not defined.
	 *
	 * @return AMI port number or -1
	 */
	public int getAmiPort()
	{
	    return (int)getFieldAsLong(F_AMI_PORT, NONE);
	}

	/**
	 * Return the server's bridge extension number if it's been set, or -1 if
	 * the bridge extension is not defined.
	 *
	 * @return bridge extension number or -1
	 */
	public int getBridgeExtension()
	{
	    return (int)getFieldAsLong(F_BRIDGE_EXT, NONE);
	}

	/**
	 * Return the maximum number of active conferences permitted on this
	 * server.  This value is set via an optional configuration parameter.
	 * Asterisk Service Monitors may offline any server which notifies them
	 * that it has exceeded this limit.
	 *
	 * @return the conference limit value, or -1 if this server has no
	 *         defined limit.
	 */
	public int getConferenceLimit()
	{
	    return (int)getFieldAsLong(F_CONF_LIMIT, NONE);
	}

	/**
	 * Return the current number of active conferences on this server.
	 *
	 * @return current conference count or -1 if no such value has been set
	 */
	public int getConferenceCount()
    {
        return (int)getFieldAsLong(F_CONF_COUNT, NONE);
    }

	/**
	 * Return the current number of active calls on this server.
	 *
	 * @return current call count or -1 if no such value has been set
	 */
	public int getCallCount()
	{
	    return (int)getFieldAsLong(F_CALL_COUNT, NONE);
	}

	/**
	 * Translate the specified state ID to a human-readable string.
	 *
	 * @param state the state code to translate
	 * @return a human-readable label for the state code or "*INVALID*"
	 *         if the code is not defined
	 */
	public static String getStateName(byte state)
	{
	    // Any code outside 0 to 3 keeps this label.
	    String stateName = "*INVALID*";
	    switch (state)
	    {
	        case ST_OFFLINE:    stateName = "offline"; break;
	        case ST_QUIESCING:  stateName = "quiescing"; break;
	        case ST_ONLINE:     stateName = "online"; break;
	        case ST_TIMEDOUT:   stateName = "timed out"; break;
	    }
	    return stateName;
	}

    @Override
    public String toString()
    {
        StringBuilder bld = new StringBuilder("AsteriskServer(v");
        bld.append(getVersion());
        bld.append(",name=");
        bld.append(getName());
        bld.append(",host=");
        bld.append(getHost());
        // Name and host are appended even when unset, in which case they print as "null". Optional
        // fields appear only when present.
        if (hasField(F_STATE))
        {
            bld.append(",State=");
            bld.append(getStateName(getState()));
        }
	    if (hasField(F_SIP_PORT))
	    {
	        bld.append(",SIP-port=");
	        bld.append(getSipPort());
	    }
	    if (hasField(F_IAX_PORT))
	    {
            bld.append(",IAX-port=");
            bld.append(getIaxPort());
	    }
	    if (hasField(F_AMI_PORT))
	    {
            bld.append(",AMI-port=");
            bld.append(getAmiPort());
	    }
	    if (hasField(F_BRIDGE_EXT))
	    {
            bld.append(",bridgeExt=");
            bld.append(getBridgeExtension());
	    }
	    if (hasField(F_CONF_LIMIT))
	    {
	        bld.append(",confLimit=");
	        bld.append(getConferenceLimit());
	    }
	    if (hasField(F_CONF_COUNT))
        {
            bld.append(",confCount=");
            bld.append(getConferenceCount());
        }
	    if (hasField(F_CALL_COUNT))
	    {
	        bld.append(", callCount=");
	        bld.append(getCallCount());
	    }
	    bld.append(")");
        return bld.toString();
    }
}
