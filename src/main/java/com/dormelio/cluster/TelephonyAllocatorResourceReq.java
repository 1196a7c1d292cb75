/*
 * Carries Telephony allocator resource-management requests and their replies as a versioned
 * ClusterMsg of numbered fields. The request type decides which fields are set: an add carries a
 * whole AsteriskServer, a status request takes an optional resource name, and remove, start,
 * quiesce and stop require one. The reply is written onto the same message: setResults stores
 * either a server or, for status only, a server array, and marks success, while setFail marks
 * failure. toString renders the request and, once a success field exists, the outcome.
 */
package com.dormelio.cluster;

import java.util.List;

/**
 * This message represents requests to the Gemini Telephony PIN allocator
 * made over the cluster bus regarding the management of cluster resources.
 * I.e. Asterisk servers in our case.  It assumes the version in the argument
 * when used.
 *
 * @Version 1
 *
 *  <br>F1 request:byte
 *  <br>F2 success:bool
 *  <br>F3 resourceName:String
 *  <br>F4 server:!AsteriskServer
 *  <br>F5 servers:[!AsteriskServer] -- will be null only for error cases
 */
public class TelephonyAllocatorResourceReq extends ClusterMsg
{
	/* Constants */
	private static final long serialVersionUID = 1L;

    /**
     * These field numbers must stay in step with the F1 to F5 list in the class comment, because
     * the getters and toString look fields up by these numbers.
     */
    public static final short F_REQUEST = 1;
    public static final short F_SUCCESS = 2;
    public static final short F_RESOURCE_NAME = 3;
    public static final short F_SERVER = 4;
    public static final short F_SERVERS = 5;

    /**
     * These codes are stored in F_REQUEST, and toString falls back to the superclass output for
     * any other value.
     */
    public static final byte REQ_ADD = 1;
    public static final byte REQ_REMOVE = 2;
    public static final byte REQ_START = 3;
    public static final byte REQ_QUIESCE = 4;
    public static final byte REQ_STOP = 5;
    public static final byte REQ_STATUS = 6;

    public static final short VERSION = 1;

    public TelephonyAllocatorResourceReq()
    {
        /* do not remove */
    }

    /**
     * Create a request message
     *
     * @param req REQ_REMOVE, REQ_START, REQ_QUIESCE, REQ_STOP, REQ_STATUS
     * @param name the resource name
     */
    public TelephonyAllocatorResourceReq(byte req, String name)
    {
        // The request field is stored first, and an add is rejected here because it has to carry
        // an AsteriskServer through the other constructor.
        super(VERSION, F_REQUEST, req);

        if (req == REQ_ADD)
            throw new IllegalArgumentException("Wrong constructor for add request.");
        else if (req == REQ_STATUS)
        {
            // A status request with a null name sets no name field, and getResourceName then
            // returns its null default.
            if (name != null)
                setField(F_RESOURCE_NAME, name);
        }
        else
        {
            // Every other request type needs a name to act on.
            if (name == null)
                throw new NullPointerException("name argument may not be null");
            setField(F_RESOURCE_NAME, name);
        }
    }

    /**
     * Create a resource add message
     *
     * @param toAdd the asterisk server to add
     */
    public TelephonyAllocatorResourceReq(AsteriskServer toAdd)
    {
        super(VERSION, F_REQUEST, REQ_ADD, F_SERVER, toAdd);
    }

    public byte getRequestType()
    {
        // The byte is read back through the long accessor and narrowed again, so codes 1 to 6 come
        // back unchanged.
        return (byte)getFieldAsLong(F_REQUEST);
    }

    public boolean succeeded()
    {
        return getFieldAsBoolean(F_SUCCESS);
    }

    public String getResourceName()
    {
        // The null default covers requests that never set a name, such as an add or a status
        // request without one.
        return getFieldAsString(F_RESOURCE_NAME, null);
    }

    public AsteriskServer getServerInfo()
    {
        return getFieldAsMsg(F_SERVER, AsteriskServer.class, null);
    }

    public List<AsteriskServer> getStatus()
    {
        return getFieldAsMsgArray(F_SERVERS, AsteriskServer.class);
    }

    public void setResults(AsteriskServer server)
    {
        // A single-server result is refused for status requests, which must use the array
        // overload, while every other type, including add, may use this one.
        if (getRequestType() == REQ_STATUS)
            throw new IllegalStateException(
                "Incorrect result set for a status requerst.");

        setField(F_SERVER, server);
        setField(F_SUCCESS, true);
    }

    public void setResults(AsteriskServer[] servers)
    {
        // The array result is only allowed for status requests.
        if (getRequestType() != REQ_STATUS)
            throw new IllegalStateException(
                "Incorrect result set for a non-status request");

        setField(F_SERVERS, servers);
        setField(F_SUCCESS, true);
    }

    public void setFail()
    {
        setField(F_SUCCESS, false);
    }

    @Override public String toString()
    {
        StringBuilder bld = new StringBuilder();

        byte req = (byte)getFieldAsLong(F_REQUEST);
        // The name is read with a default so that an absent field does not fail, but it is only
        // printed when hasField confirms the field exists.
        String name = getFieldAsString(F_RESOURCE_NAME, null);

        switch (req)
        {
            case REQ_ADD:
                bld.append("TAResourceRequestAdd(v");
                break;
            case REQ_REMOVE:
                bld.append("TAResourceRequestRemove(v");
                break;
            case REQ_START:
                bld.append("TAResourceRequestStart(v");
                break;
            case REQ_QUIESCE:
                bld.append("TAResourceRequestQuiesce(v");
                break;
            case REQ_STOP:
                bld.append("TAResourceRequestStop(v");
                break;
            case REQ_STATUS:
                bld.append("TAResourceRequestStatus(v");
                break;
            default:
                return super.toString();
        }

        bld.append(getVersion());

        if (hasField(F_RESOURCE_NAME))
            bld.append(",resourceName=").append(name);

        // For a start request answered with setResults(server), the server appears twice:
        // "TAResourceRequestStart(v1,resourceName=x,server=S)=[succeeded,server=S]".
        if (hasField(F_SERVER))
            bld.append(",server=").append(
                getFieldAsMsg(F_SERVER, AsteriskServer.class).toString());

        bld.append(")");

        if (hasField(F_SUCCESS))
        {
            bld.append("=[");

            boolean success = getFieldAsBoolean(F_SUCCESS);
            bld.append(success ? "succeeded" : "failed");

            // If a single server is present, it takes precedence over the server list in the
            // outcome part.
            if (hasField(F_SERVER))
                bld.append(",server=").append(
                    getFieldAsMsg(F_SERVER, AsteriskServer.class).toString());
            else if (hasField(F_SERVERS))
            {
                List<AsteriskServer> servers = getFieldAsMsgArray(F_SERVERS, 
                    AsteriskServer.class);

                // The flag puts commas only between entries, so two servers print as "[A,B]" and
                // an empty list as "[]".
                boolean first = true;
                bld.append(",servers=[");
                for (AsteriskServer svr : servers)
                {
                    if (first)
                        first = false;
                    else
                        bld.append(",");

                    bld.append(svr.toString());
                }
                bld.append("]");
            }

            bld.append("]");
        }

        return bld.toString();
    }
}
