/*
 * Unit tests for the cluster's message and value types: AsteriskServer, the two telephony
 * allocator request types and three event types. Each test builds objects, checks what the getters
 * return and pins the exact toString text, including which fields are left out. It also checks
 * which constructor arguments and result setters are rejected. The static ONLINE fixture is shared
 * by several tests, and its toString is embedded in the resource-request expectations.
 */
package com.dormelio.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MessagesTest
{
    /**
     * Arguments run name, host, state, SIP, IAX and AMI ports, bridge extension, conference limit,
     * conference count and call count, matching the getter checks below.
     */
    private static final AsteriskServer ONLINE = new AsteriskServer("ast1", "127.0.0.1", AsteriskServer.ST_ONLINE,
            5060, 4569, 5038, 700, 10, 2, 5);

    @Test
    public void asteriskServerStoresPositivePortsAndLimitAndCountsFromZero()
    {
        assertEquals("ast1", ONLINE.getName());
        assertEquals("127.0.0.1", ONLINE.getHost());
        assertEquals(AsteriskServer.ST_ONLINE, ONLINE.getState());
        assertEquals(5060, ONLINE.getSipPort());
        assertEquals(4569, ONLINE.getIaxPort());
        assertEquals(5038, ONLINE.getAmiPort());
        assertEquals(700, ONLINE.getBridgeExtension());
        assertEquals(10, ONLINE.getConferenceLimit());
        assertEquals(2, ONLINE.getConferenceCount());
        assertEquals(5, ONLINE.getCallCount());
        assertEquals("AsteriskServer(v1,name=ast1,host=127.0.0.1,State=online,SIP-port=5060,IAX-port=4569,"
                + "AMI-port=5038,bridgeExt=700,confLimit=10,confCount=2, callCount=5)", ONLINE.toString());

        // IAX 0, AMI -5, bridge 0 and limit 0 all come back as NONE, so non-positive values of
        // these fields are treated as absent; SIP 5060 is kept.
        AsteriskServer idle = new AsteriskServer("ast2", "127.0.0.1", AsteriskServer.ST_QUIESCING, 5060, 0, -5, 0, 0, 0, 0);
        assertEquals(5060, idle.getSipPort());
        for (int value : new int[] {idle.getIaxPort(), idle.getAmiPort(), idle.getBridgeExtension(),
                idle.getConferenceLimit()})
            assertEquals(AsteriskServer.NONE, value);
        // An idle server's counts are 0, not NONE.
        assertEquals(0, idle.getConferenceCount());
        assertEquals(0, idle.getCallCount());
        // Fields equal to NONE are left out of toString, but both counts are still printed.
        assertEquals("AsteriskServer(v1,name=ast2,host=127.0.0.1,State=quiescing,SIP-port=5060,confCount=0, callCount=0)",
                idle.toString());
        // The two-argument constructor defaults the state to offline.
        assertEquals(AsteriskServer.ST_OFFLINE, new AsteriskServer("ast3", "h").getState());
    }

    @Test
    public void asteriskServerStatesAreRangeChecked()
    {
        // The constructor throws for out-of-range states, while getStateName below returns
        // "*INVALID*" for the same value instead of throwing.
        assertThrows(IllegalArgumentException.class, () -> new AsteriskServer("a", "h", (byte) 4));
        assertThrows(IllegalArgumentException.class, () -> new AsteriskServer("a", "h", (byte) -1));
        assertEquals("offline", AsteriskServer.getStateName(AsteriskServer.ST_OFFLINE));
        assertEquals("timed out", AsteriskServer.getStateName(AsteriskServer.ST_TIMEDOUT));
        assertEquals("*INVALID*", AsteriskServer.getStateName((byte) 4));
        // The no-argument constructor leaves the version at -1 and name and host null.
        assertEquals("AsteriskServer(v-1,name=null,host=null)", new AsteriskServer().toString());
    }

    @Test
    public void pinRequestsCarryTheirResults()
    {
        TelephonyAllocatorReq alloc = new TelephonyAllocatorReq(TelephonyAllocatorReq.REQ_ALLOC, "s1");
        assertEquals(TelephonyAllocatorReq.REQ_ALLOC, alloc.getRequestType());
        assertEquals("s1", alloc.getSessionID());
        assertNull(alloc.getPhoneNumber());
        // The toString prefix depends on the request type, and the result bracket stays out until
        // a result is set.
        assertEquals("TARequestAlloc(v2,sessionID=s1)", alloc.toString());

        alloc.setPhoneNumber("+1 555 0100");
        // setResults stores both PINs and marks the request as succeeded.
        alloc.setResults(1234, 5678);
        assertTrue(alloc.succeeded());
        assertEquals(1234, alloc.getModeratorPIN());
        assertEquals(5678, alloc.getParticipantPIN());
        assertEquals("+1 555 0100", alloc.getPhoneNumber());
        assertEquals("TARequestAlloc(v2,sessionID=s1,phoneNo=+1 555 0100)=[succeeded,moderator PIN=1234,"
                + "participant PIN=5678]", alloc.toString());
        // setFail clears the success flag but keeps the PINs, which toString still prints.
        alloc.setFail();
        assertFalse(alloc.succeeded());
        assertTrue(alloc.toString().contains("=[failed,moderator PIN=1234"));

        TelephonyAllocatorReq get = new TelephonyAllocatorReq(TelephonyAllocatorReq.REQ_GET, "s2");
        // PINs only apply to allocation requests, so reading them from a GET request throws.
        assertThrows(IllegalArgumentException.class, get::getModeratorPIN);
        assertEquals("TARequestGet(v2,sessionID=s2)", get.toString());
        TelephonyAllocatorReq delete = new TelephonyAllocatorReq(TelephonyAllocatorReq.REQ_DELETE, "s3");
        // Types without PINs print a bare "[succeeded]" bracket.
        delete.setSuccess();
        assertEquals("TARequestDelete(v2,sessionID=s3)=[succeeded]", delete.toString());
        // An unknown request type falls back to a generic dump of numbered fields.
        assertEquals("TelephonyAllocatorReq(v2):{1=9}{2=s4}", new TelephonyAllocatorReq((byte) 9, "s4").toString());
    }

    @Test
    public void resourceRequestsFollowTheirConstructorAndResultRules()
    {
        // The single-server constructor always makes an ADD request.
        TelephonyAllocatorResourceReq add = new TelephonyAllocatorResourceReq(ONLINE);
        assertEquals(TelephonyAllocatorResourceReq.REQ_ADD, add.getRequestType());
        assertEquals(ONLINE, add.getServerInfo());
        assertNull(add.getResourceName());
        String server = ",server=" + ONLINE;
        assertEquals("TAResourceRequestAdd(v1" + server + ")", add.toString());
        add.setResults(ONLINE);
        assertTrue(add.succeeded());
        assertEquals("TAResourceRequestAdd(v1" + server + ")=[succeeded" + server + "]", add.toString());
        // Once an ADD request has its single-server result, the array form is rejected with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> add.setResults(new AsteriskServer[] {ONLINE}));

        // ADD cannot be built from a resource name.
        assertThrows(IllegalArgumentException.class,
                () -> new TelephonyAllocatorResourceReq(TelephonyAllocatorResourceReq.REQ_ADD, "ast1"));
        String[] names = {"Remove", "Start", "Quiesce", "Stop"};
        // The label lookup names[req - 2] assumes REQ_REMOVE through REQ_STOP are four consecutive
        // values starting at 2.
        for (byte req = TelephonyAllocatorResourceReq.REQ_REMOVE; req <= TelephonyAllocatorResourceReq.REQ_STOP; req++)
        {
            final byte type = req;
            // For these four types a null resource name fails with NullPointerException.
            assertThrows(NullPointerException.class, () -> new TelephonyAllocatorResourceReq(type, null));
            TelephonyAllocatorResourceReq named = new TelephonyAllocatorResourceReq(type, "ast1");
            assertEquals("ast1", named.getResourceName());
            assertEquals("TAResourceRequest" + names[req - 2] + "(v1,resourceName=ast1)", named.toString());
        }
        TelephonyAllocatorResourceReq stop = new TelephonyAllocatorResourceReq(TelephonyAllocatorResourceReq.REQ_STOP, "ast1");
        stop.setFail();
        assertFalse(stop.succeeded());
        assertEquals("TAResourceRequestStop(v1,resourceName=ast1)=[failed]", stop.toString());

        // STATUS is the one name-based type here that accepts a null name.
        TelephonyAllocatorResourceReq status = new TelephonyAllocatorResourceReq(TelephonyAllocatorResourceReq.REQ_STATUS, null);
        assertNull(status.getResourceName());
        assertNull(status.getServerInfo());
        assertEquals("TAResourceRequestStatus(v1)", status.toString());
        // STATUS rejects a single-server result but takes an array, which getStatus returns as a
        // list in the same order.
        assertThrows(IllegalStateException.class, () -> status.setResults(ONLINE));
        AsteriskServer other = new AsteriskServer("ast2", "127.0.0.1");
        status.setResults(new AsteriskServer[] {ONLINE, other});
        assertEquals(Arrays.asList(ONLINE, other), status.getStatus());
        assertEquals("TAResourceRequestStatus(v1)=[succeeded,servers=[" + ONLINE + "," + other + "]]", status.toString());
        // A non-null name on a STATUS request shows up as resourceName.
        assertEquals("TAResourceRequestStatus(v1,resourceName=ast1)", new TelephonyAllocatorResourceReq(
                TelephonyAllocatorResourceReq.REQ_STATUS, "ast1").toString());
    }

    @Test
    public void geminiEventsDescribeThemselves()
    {
        DialEvent dial = new DialEvent("s1", "sip:conf@127.0.0.1", 4321);
        assertEquals("s1", dial.getSessionID());
        assertEquals(4321, dial.getPIN());
        // The PIN is kept (getPIN returns 4321) but is not part of toString.
        assertEquals("DialEvent(v1,sessionID=s1,sipUrl=sip:conf@127.0.0.1)", dial.toString());

        ConferenceEmptyEvent left = new ConferenceEmptyEvent("s1", "c1");
        assertEquals("c1", left.getConferenceId());
        // The two-argument constructor defaults the reason to 1, which prints as LEFT.
        assertEquals(1, left.getReason());
        assertEquals("ConferenceEmptyEvent(v2,sessionID=s1,conferenceID=c1,reason=LEFT[1])", left.toString());
        assertEquals("ConferenceEmptyEvent(v2,sessionID=s1,conferenceID=c1,reason=FAIL[2])",
                new ConferenceEmptyEvent("s1", "c1", (byte) 2).toString());
        // An unrecognised reason code prints as UNKNOWN with the raw number in brackets.
        assertEquals("ConferenceEmptyEvent(v2,sessionID=s1,conferenceID=c1,reason=UNKNOWN[7])",
                new ConferenceEmptyEvent("s1", "c1", (byte) 7).toString());
        // The no-argument constructor also defaults the reason to 1.
        assertEquals(1, new ConferenceEmptyEvent().getReason());

        GeminiStartStopEvent start = new GeminiStartStopEvent("s1", true);
        assertTrue(start.isStarting());
        // The boolean flag picks whether toString names a Start or a Stop event.
        assertEquals("GeminiStartEvent(v1,sessionID=s1)", start.toString());
        assertEquals("GeminiStopEvent(v1,sessionID=s2)", new GeminiStartStopEvent("s2", false).toString());
    }
}
