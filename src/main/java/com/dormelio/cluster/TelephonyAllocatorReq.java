package com.dormelio.cluster;

/**
 * This message represents requests to the Gemini Telephony PIN allocator
 * made over the cluster bus.  It assumes the version in the argument
 * when used.
 *
 * @Version 2
 *
 *  <br>F1 request:byte
 *  <br>F2 sessionID:String
 *  <br>F3 moderatorPIN:long -- when successful from alloc
 *  <br>F4 participantPIN:long -- when successful from alloc
 *  <br>F5 success:bool -- when alloc or delete is successful
 *  <br>F6 phoneNo:String -- to identify phone number to be printed
 *         when using printed numbers. [rev 2] 
 */
public class TelephonyAllocatorReq extends ClusterMsg
{
	/* Constants */
	private static final long serialVersionUID = 1L;

    /**
     * These numbers match F1 to F6 in the class comment. F6 exists only from version 2.
     */
    public static final short F_REQUEST = 1;
    public static final short F_SESSIONID = 2;
    public static final short F_MODERATOR_PIN = 3;
    public static final short F_PARTICIPANT_PIN = 4;
    public static final short F_SUCCESS = 5;
    public static final short F_PHONE_NUMBER = 6;

    /**
     * Request codes are stored in F_REQUEST and read back through getFieldAsLong narrowed to byte.
     */
    public static final byte REQ_ALLOC = 1;
    public static final byte REQ_GET = 2;
    public static final byte REQ_DELETE = 3;

    public static final short VERSION = 2;

    public TelephonyAllocatorReq()
    {
        /* do not remove */
    }

    /**
     * Create a request message
     *
     * @param req REQ_ALLOC, REQ_GET, or REQ_DELETE
     * @param sid the session id
     */
    public TelephonyAllocatorReq(byte req, String sid)
    {
        super(VERSION, F_REQUEST, req, F_SESSIONID, sid);
    }

    public byte getRequestType()
    {
        return (byte)getFieldAsLong(F_REQUEST);
    }

    public String getSessionID()
    {
        return getFieldAsString(F_SESSIONID);
    }

    public long getModeratorPIN()
    {
        return getFieldAsLong(F_MODERATOR_PIN);
    }

    public long getParticipantPIN()
    {
        return getFieldAsLong(F_PARTICIPANT_PIN);
    }

    public String getPhoneNumber()
    {
        // Any failure reading F6 yields null instead of propagating. toString checks hasField
        // before reading it.
        try {
            return getFieldAsString(F_PHONE_NUMBER);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    public void setPhoneNumber(String phoneNo)
    {
        setField(F_PHONE_NUMBER, phoneNo);
    }

    public boolean succeeded()
    {
        return getFieldAsBoolean(F_SUCCESS);
    }

    /**
     * Setting both PINs also marks the request as succeeded, so callers need not call setSuccess
     * too.
     */
    public void setResults(long moderatorPIN, long participantPIN)
    {
        setField(F_MODERATOR_PIN, moderatorPIN);
        setField(F_PARTICIPANT_PIN, participantPIN);
        setField(F_SUCCESS, true);
    }

    /**
     * Only the flag is written. Any PIN fields already set remain in the message.
     */
    public void setFail()
    {
        setField(F_SUCCESS, false);
    }

    public void setSuccess()
    {
        setField(F_SUCCESS, true);
    }

    @Override public String toString()
    {
        StringBuilder bld = new StringBuilder();

        byte req = (byte)getFieldAsLong(F_REQUEST);
        String sid = getFieldAsString(F_SESSIONID);

        switch (req)
        {
            case REQ_ALLOC:
                bld.append("TARequestAlloc(v");
                break;
            case REQ_GET:
                bld.append("TARequestGet(v");
                break;
            case REQ_DELETE:
                bld.append("TARequestDelete(v");
                break;
            // An unrecognised request code falls back to the base class representation.
            default:
                return super.toString();
        }

        bld.append(getVersion()).append(",sessionID=").append(sid);

        if (hasField(F_PHONE_NUMBER))
            bld.append(",phoneNo=").append(getFieldAsString(F_PHONE_NUMBER));

        bld.append(")");

        // The result part appears only once F_SUCCESS is set. For example:
        // "TARequestAlloc(v2,sessionID=s1)=[succeeded,moderator PIN=1234,participant PIN=5678]".
        if (hasField(F_SUCCESS))
        {
            bld.append("=[");

            boolean success = getFieldAsBoolean(F_SUCCESS);
            bld.append(success ? "succeeded" : "failed");

            if (hasField(F_MODERATOR_PIN))
                bld.append(",moderator PIN=").append(
                    getFieldAsLong(F_MODERATOR_PIN));

            if (hasField(F_PARTICIPANT_PIN))
                bld.append(",participant PIN=").append(
                    getFieldAsLong(F_PARTICIPANT_PIN));

            bld.append("]");
        }

        return bld.toString();
    }
}
