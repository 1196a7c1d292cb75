/*
 * Drives Clustering end to end: configuration from a cluster name, XML file, URL, stream and
 * argument list; queue sends with reply queues; synchronous requests; and event topics. One member
 * named n1 serves most tests and lives from startSharedMember to stopSharedMember, while the
 * configuration tests start and detach their own Clustering so the shared one is left alone.
 * Requests follow one pattern: respond starts a thread that takes a request, sets its PINs and
 * sends it to its return queue, and the caller's sendToQueueAndWait returns that answer.
 */
package com.dormelio.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dormelio.cluster.Clustering.LogSystem;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.MessageListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Clustering against real Hazelcast members in this JVM, kept on loopback by the system
 * properties that the build sets. One member is shared; the configuration tests start their own.
 */
public class ClusteringTest
{
    private static final String CLUSTER = "clustering-test";
    /**
     * The loopback Hazelcast configuration, reached as a URL, a file path and a stream by the
     * configuration tests.
     */
    private static final URL XML = ClusteringTest.class.getResource("/hazelcast-loopback.xml");
    private static Clustering cluster;

    @BeforeClass
    public static void startSharedMember()
    {
        cluster = new Clustering();
        // n1 is the node name that the sendToNode and wait-queue tests expect.
        cluster.configure(CLUSTER, "secret", "n1", LogSystem.GEMINI);
    }

    @AfterClass
    public static void stopSharedMember()
    {
        cluster.detach();
    }

    /** The allocator's part: answers one PIN request taken from the queue. */
    private static Thread respond(Clustering node, String queue)
    {
        // take blocks until a request arrives; the reply is the same object with its results set,
        // sent to the return queue the sender filled in.
        Thread responder = new Thread(() -> {
            try
            {
                TelephonyAllocatorReq req = node.<TelephonyAllocatorReq>getQueue(queue).take();
                req.setResults(1111, 2222);
                node.sendToQueue(req.getReturnQueue(), req, null);
            }
            catch (InterruptedException ix)
            {
                // the test is over
            }
        });
        // A daemon thread, so a responder whose request never comes does not keep the JVM running
        // after the tests end.
        responder.setDaemon(true);
        responder.start();
        return responder;
    }

    private static void assertAnswered(Clustering node, String queue)
    {
        // take blocks, so the responder can start before the request is sent and still catch it.
        respond(node, queue);
        TelephonyAllocatorReq req = new TelephonyAllocatorReq(TelephonyAllocatorReq.REQ_ALLOC, "s1");
        TelephonyAllocatorReq answer = node.sendToQueueAndWait(queue, req, 10000);
        assertNotNull(answer);
        // The answer is matched by request id, and its PINs are the 1111 and 2222 the responder
        // set.
        assertEquals(req.getRequestID(), answer.getRequestID());
        assertEquals(1111, answer.getModeratorPIN());
        assertEquals(2222, answer.getParticipantPIN());
    }

    @Test
    public void configuredNodeReportsItselfAndRefusesASecondConfiguration()
    {
        assertTrue(cluster.isConfigured());
        assertEquals("n1", cluster.getMyNodeName());
        assertTrue(cluster.toString().startsWith("Cluster " + CLUSTER + "\n"));
        assertTrue(cluster.toString().endsWith("0 synchronous requests pending."));
        // Every configure form refuses a node that is already configured, and the node name stays
        // n1 afterwards.
        assertThrows(IllegalStateException.class, () -> cluster.configure("other", "pw", "n9", LogSystem.GEMINI));
        assertThrows(IllegalStateException.class, () -> cluster.configure(XML, "n9", LogSystem.GEMINI));
        assertThrows(IllegalStateException.class,
                () -> cluster.configure(new String[] {"-node", "n9", "-cluster", "c", "p"}, LogSystem.GEMINI));
        assertEquals("n1", cluster.getMyNodeName());
    }

    @Test
    public void configuresFromXmlFileUrlStreamAndArguments() throws Exception
    {
        File file = new File(XML.toURI());
        Clustering node = new Clustering();
        // GEMINI hands Hazelcast's own warnings to GeminiLogger, which writes them to standard error.
        PrintStream savedErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // System.err is swapped for a buffer so Hazelcast's warnings can be checked; the finally
        // block restores it even if configure throws.
        System.setErr(new PrintStream(err, true));
        try
        {
            node.configure(file, "f1", LogSystem.GEMINI);
        }
        finally
        {
            System.setErr(savedErr);
        }
        // The captured text is also the failure message, so a failing run shows what was written.
        assertTrue(err.toString(), err.toString().contains("[WARNING]: [127.0.0.1]:"));
        assertTrue(node.isConfigured());
        assertEquals("f1", node.getMyNodeName());
        assertAnswered(node, "allocator");
        node.detach();
        // After detach the node reports itself unconfigured, with no name and no node queue, and
        // it can be configured again.
        assertFalse(node.isConfigured());
        assertNull(node.getMyNodeName());
        assertNull(node.getNodeQueue());

        node.configure(XML, "u1", LogSystem.GEMINI);
        assertEquals("u1", node.getMyNodeName());
        // A node detached and configured again answers requests through its new member.
        assertAnswered(node, "allocator");
        node.detach();

        try (InputStream stream = XML.openStream())
        {
            // try-with-resources closes the stream after configure returns.
            node.configure(stream, "s1", LogSystem.GEMINI);
        }
        assertEquals("s1", node.getMyNodeName());
        node.detach();

        String[] rest = node.configure(new String[] {"-v", "-configFile", file.getPath(), "-node", "a1", "extra"},
                LogSystem.GEMINI);
        // Arguments that configure does not use come back in their original order, here -v and
        // extra.
        assertArrayEquals(new String[] {"-v", "extra"}, rest);
        assertEquals("a1", node.getMyNodeName());
        assertTrue(node.isConfigured());
        node.detach();
    }

    @Test
    public void argumentRulesAreCheckedBeforeAnyMemberStarts() throws Exception
    {
        String file = new File(XML.toURI()).getPath();
        String url = XML.toString();
        // Each row is the expected message fragment followed by the arguments that should produce
        // it; each conflicting pair is listed in both orders, and -cluster needs two values, so
        // "-cluster a" alone is missing one.
        String[][] cases = {
            {"Cannot have multiple -cluster args", "-cluster", "a", "p", "-cluster", "b", "p"},
            {"Cannot have both -configFile and -cluster", "-configFile", file, "-cluster", "a", "p"},
            {"Cannot have both -configUrl and -cluster", "-configUrl", url, "-cluster", "a", "p"},
            {"Cannot have multiple -configUrl args", "-configUrl", url, "-configUrl", url},
            {"Cannot have both -configFile and -configUrl", "-configFile", file, "-configUrl", url},
            {"Cannot have both -configUrl and -cluster", "-cluster", "a", "p", "-configUrl", url},
            {"Cannot have multiple -configFile args", "-configFile", file, "-configFile", file},
            {"Cannot have both -configFile and -configUrl", "-configUrl", url, "-configFile", file},
            {"Cannot have both -configFile and -cluster", "-cluster", "a", "p", "-configFile", file},
            {"Missing argument.", "-node", "n2", "-cluster", "a"},
            {"Missing argument.", "-cluster", "a", "p", "-node"},
            {"No node name supplied.", "-cluster", "a", "p"},
            {"One of -cluster, -configUrl, or -configFile is required", "-node", "n2", "-v"},
            {"does not exist", "-node", "n2", "-configFile", file + ".missing"},
            {"Invalid config file URL", "-node", "n2", "-configUrl", "no-such-scheme:x"},
        };
        Clustering node = new Clustering();
        for (String[] c : cases)
        {
            // Drops the message fragment so only the arguments reach configure.
            String[] args = new String[c.length - 1];
            System.arraycopy(c, 1, args, 0, args.length);
            IllegalArgumentException iax = assertThrows(IllegalArgumentException.class,
                    () -> node.configure(args, LogSystem.GEMINI));
            assertTrue(iax.getMessage(), iax.getMessage().contains(c[0]));
            // One node serves every row, which works because a refused argument list leaves it
            // unconfigured.
            assertFalse(node.isConfigured());
        }
    }

    @Test
    public void nothingIsSentBeforeConfiguration()
    {
        Clustering node = new Clustering();
        DialEvent event = new DialEvent("s1", "sip:conf@127.0.0.1", 1);
        MessageListener<DialEvent> listener = message -> { };
        assertFalse(node.isConfigured());
        assertNull(node.getMyNodeName());
        // Without a member, lookups return null and every send and listener call returns false
        // instead of throwing.
        assertNull(node.getQueue("q"));
        assertNull(node.getNodeQueue());
        assertFalse(node.sendToQueue("q", event, "r"));
        assertFalse(node.sendToNode("n1", event, true));
        assertNull(node.sendToQueueAndWait("q", event, 10));
        assertFalse(node.sendGeminiEvent(ClusterNames.EV_DIAL, event));
        assertFalse(node.addGeminiEventListener(ClusterNames.EV_DIAL, listener));
        assertFalse(node.removeGeminiEventListener(ClusterNames.EV_DIAL, listener));
        assertEquals("Clustering is not configured.", node.toString());
    }

    @Test
    public void queueMessagesArriveWithTheirReplyQueue() throws InterruptedException
    {
        DialEvent event = new DialEvent("s1", "sip:conf@127.0.0.1", 1);
        // sendToQueue also writes the reply queue name into the caller's own message, and the copy
        // taken from the queue reports a response requested.
        assertTrue(cluster.sendToQueue("jobs", event, "Replies"));
        assertEquals("Replies", event.getReturnQueue());
        IQueue<DialEvent> jobs = cluster.getQueue("jobs");
        DialEvent received = jobs.poll(5, TimeUnit.SECONDS);
        assertEquals(event.getSipURL(), received.getSipURL());
        assertTrue(received.isResponseRequested());
        assertEquals("Replies", received.getReturnQueue());

        // setReturnQueue also accepts a queue and stores its name.
        event.setReturnQueue(jobs);
        assertEquals("jobs", event.getReturnQueue());

        // n1 is this node, so both messages land on its own node queue, and they are polled in the
        // order sent.
        assertTrue(cluster.sendToNode("n1", new DialEvent("s2", "sip:a@127.0.0.1", 2), true));
        assertTrue(cluster.sendToNode("n1", new DialEvent("s3", "sip:b@127.0.0.1", 3), false));
        ClusterMsg withReply = cluster.getNodeQueue().poll(5, TimeUnit.SECONDS);
        ClusterMsg withoutReply = cluster.getNodeQueue().poll(5, TimeUnit.SECONDS);
        assertEquals("s2", ((DialEvent) withReply).getSessionID());
        // A reply requested through sendToNode names the sender's node queue, NODE_QUEUE_PREFIX
        // plus its node name.
        assertEquals(ClusterNames.NODE_QUEUE_PREFIX + "n1", withReply.getReturnQueue());
        assertFalse(withoutReply.isResponseRequested());
    }

    @Test
    public void requestsAreAnsweredOnTheirReturnQueueOrTimeOut() throws Exception
    {
        assertAnswered(cluster, ClusterNames.TA_REQUEST_QUEUE);

        Thread responder = respond(cluster, "allocator");
        TelephonyAllocatorReq req = new TelephonyAllocatorReq(TelephonyAllocatorReq.REQ_GET, "s2");
        // sendToQueueAndWait also accepts a queue object in place of a name.
        TelephonyAllocatorReq answer = cluster.sendToQueueAndWait(
                cluster.<TelephonyAllocatorReq>getQueue("allocator"), req, 10000);
        // Joining lets the responder finish before the assertions run.
        responder.join(5000);
        assertTrue(answer.succeeded());
        // The sender's request shows the reply queue the wait used: WAIT_QUEUE_PREFIX plus the
        // node name.
        assertEquals(ClusterNames.WAIT_QUEUE_PREFIX + "n1", req.getReturnQueue());

        long start = System.currentTimeMillis();
        // Nothing takes from the nobody queue, so the call returns null, and only after at least
        // the full 300 ms.
        assertNull(cluster.sendToQueueAndWait("nobody", new TelephonyAllocatorReq(
                TelephonyAllocatorReq.REQ_DELETE, "s3"), 300));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void geminiEventsReachListenersUntilRemoved() throws InterruptedException
    {
        BlockingQueue<DialEvent> heard = new LinkedBlockingQueue<DialEvent>();
        MessageListener<DialEvent> listener = message -> heard.add(message.getMessageObject());
        assertTrue(cluster.addGeminiEventListener(ClusterNames.EV_DIAL, listener));
        // Events for a name travel on the topic GEMINI_EVENT_PREFIX plus that name.
        assertEquals(ClusterNames.GEMINI_EVENT_PREFIX + ClusterNames.EV_DIAL,
                cluster.getGeminiEventTopic(ClusterNames.EV_DIAL).getName());

        DialEvent event = new DialEvent("s1", "sip:conf@127.0.0.1", 4321);
        assertTrue(cluster.sendGeminiEvent(ClusterNames.EV_DIAL, event));
        // Delivery is asynchronous, so the test waits up to five seconds on a queue for an equal
        // event.
        assertEquals(event, heard.poll(5, TimeUnit.SECONDS));

        assertTrue(cluster.removeGeminiEventListener(ClusterNames.EV_DIAL, listener));
        assertTrue(cluster.sendGeminiEvent(ClusterNames.EV_DIAL, event));
        // Sending still succeeds after removal, but nothing reaches the removed listener within a
        // second.
        assertNull(heard.poll(1, TimeUnit.SECONDS));
    }
}
