package com.dormelio.cluster;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.ItemEvent;
import com.hazelcast.core.ItemListener;
import com.hazelcast.core.MessageListener;
import com.hazelcast.logging.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Wraps a single Hazelcast instance. Most operations return null or false until one of the
 * configure methods succeeds.
 */
public class Clustering
{
    /**
     * Says how the next command-line token will be read: as a flag, or as the value of the
     * preceding flag.
     */
    private enum ArgState
    {
        URL, FILE, NODE, CNAME, CPASS, ARG
    }

    /**
     * Logging system supported by Hazelcast
     */
    public enum LogSystem
    {
        NONE,
        JDK,
        LOG4J,
        GEMINI      // Use the GeminiLoggerFactory logger factory
    }

    /**
     * A null value means "not configured". Every public operation checks it first.
     */
    private HazelcastInstance instance = null;
    private IQueue<ClusterMsg> waitQ = null;
    private String waitQName = null;
    /**
     * Guards waitQ, respListener, pending and requestid. The response listener reads pending
     * without it, so pending is a concurrent map.
     */
    private Object waitLock = new Object();
    private Map<Long, SyncWait<?>> pending = new ConcurrentHashMap<Long, SyncWait<?>>();
    private ItemListener<ClusterMsg> respListener;
    private String myNode;
    private ILogger logger;
    /**
     * Starts at a random value on each configure. This makes it unlikely that a response left in
     * the wait queue by an earlier run under the same node name matches a new request.
     */
    private long requestid;

    /**
     * Maintains the on-going status of a synchronous queue operation.
     * <code>T</code> is the subclass of ClusterMsg that will be returned
     * as the response.
     */
    private class SyncWait<T extends ClusterMsg>
    {
        long requestid;
        long timeout;
        T response = null;

        public SyncWait(long id, long millis)
        {
            requestid = id;
            // This is an absolute deadline. A millis value near Long.MAX_VALUE overflows the sum
            // into the past, so waitFor returns at once.
            timeout = System.currentTimeMillis() + millis;
        }

        public long getRequestID()
        {
            return requestid;
        }

        public T waitFor()
        {
            long now = System.currentTimeMillis();
            // The loop rechecks after each wake-up. A spurious or early notify therefore does not
            // end the wait before the deadline.
            while (response == null && now < timeout)
            {
                try
                {
                    synchronized (this)
                    {
                        // Checked again under the lock, so a response set since the loop
                        // condition is not waited for. The loop condition keeps this argument
                        // positive. wait(0) would block without a limit.
                        if (response == null)
                            wait(timeout - now);
                    }
                }
                catch (InterruptedException ix)
                {
                    // An interrupt ends the wait early, and whatever response has arrived,
                    // possibly null, is returned.
                    break;
                }
                now = System.currentTimeMillis();
            }
            return response;
        }

        @SuppressWarnings("unchecked")
        public void setResponse(ClusterMsg rsp)
        {
            synchronized (this)
            {
                try
                {
                    response = (T)rsp;
                }
                catch (ClassCastException ccx)
                {
                    logger.log(Level.SEVERE,
                            "Response message is not the same class as the "
                                    + "originating request! - "
                                    + rsp.getClass().getName());
                }
                // Wakes the thread blocked in waitFor.
                notifyAll();
            }
        }
    }

    public Clustering()
    {
        instance = null;
    }

    /**
     * Configure the instance using the specified HazelCast instance
     * configuration.
     *
     * @param clusterName the cluster name to be used
     * @param clusterPass the cluster password to be used
     * @param nodeName this cluster node's name
     */
    public void configure(String clusterName, String clusterPass, String nodeName, LogSystem logsys)
    {
        // Configure may run only once, until detach clears the instance.
        if (instance != null)
            throw new IllegalStateException("Clustering is already configured.");

        SecureRandom rnd = new SecureRandom();
        configLogsys(logsys);
        Config config = new Config();
        // The cluster name serves as both the instance name and the group name that members must
        // share.
        config.setInstanceName(clusterName);
        config.getGroupConfig().setName(clusterName);
        config.getGroupConfig().setPassword(clusterPass);

        myNode = nodeName;
        waitQName = ClusterNames.WAIT_QUEUE_PREFIX + nodeName;
        requestid = rnd.nextLong();
        // Creating the instance starts a member and joins the group. The logging properties must
        // already be set before this call.
        instance = Hazelcast.newHazelcastInstance(config);
        logger = instance.getLoggingService().getLogger("com.dormelio.clustering.Cluster");
    }

    /**
     * Configure the instance using the specified HazelCast instance
     * configuration.
     *
     * @param configFile a URL link to the configuration XML file
     * @param nodeName this cluster node's name
     */
    public void configure(URL configFile, String nodeName, LogSystem logsys)
    {
        try
        {
            configure(configFile.openStream(), nodeName, logsys);
        }
        catch (IOException iox)
        {
            // Reached only if the stream cannot be opened. The message carries the URL but not the
            // cause.
            throw new IllegalArgumentException("Unable to read config file: "
                    + configFile);
        }
    }

    /**
     * Configure the instance using the specified HazelCast instance
     * configuration.
     *
     * @param configFile the configuration XML file
     * @param nodeName this cluster node's name
     */
    public void configure(File configFile, String nodeName, LogSystem logsys)
    {
        try
        {
            // A missing or unreadable file surfaces as an IOException and becomes
            // IllegalArgumentException.
            configure(new FileInputStream(configFile), nodeName, logsys);
        }
        catch (IOException iox)
        {
            throw new IllegalArgumentException("Unable to read config file: "
                    + configFile);
        }
    }

    /**
     * Configure using the Hazelcast configuration read from the supplied
     * input stream.
     *
     * @param stream stream supplying the configuration XML
     * @param nodeName this cluster node's name
     */
    public void configure(InputStream stream, String nodeName, LogSystem logsys)
    {
        if (instance != null)
            throw new IllegalStateException("Clustering is already configured.");
        SecureRandom rnd = new SecureRandom();
        configLogsys(logsys);
        XmlConfigBuilder builder = new XmlConfigBuilder(stream);
        Config config = builder.build();
        myNode = nodeName;
        waitQName = ClusterNames.WAIT_QUEUE_PREFIX + nodeName;
        requestid = rnd.nextLong();
        // The random request ID must be set before the instance exists, as in the
        // name-and-password form.
        instance = Hazelcast.newHazelcastInstance(config);
        logger = instance.getLoggingService().getLogger("com.dormelio.clustering.Cluster");
    }

    /**
     * Configures the instance using the specified command-line argument list.
     * The supplied list must contain a <code>-node <i>node-name</i></code>
     * argument and exactly one of the following arguments:</p>
     * <ul>
     * <li>-configUrl <i>URL-name</i> - the name/URL of the cluster config
     * XML file.</li>
     * <li>-configFile <i>file-name</i> - the name of a cluster config
     * XML file on the local file system.</li>
     * <li>-cluster <i>cluster-name</i> <i>password</i> -
     * the name of the cluster to join followed by the cluster password.</li>
     * </ul>
     * <p>Any arguments which are not recognized are returned, in their
     * original order, in a new array.</p>
     *
     * @param args argument list identifying the target cluster and node ID
     * @param logsys The logging subsystem to configure
     *
     * @return array of the arguments that were not recognized
     */
    public String[] configure(String[] args, LogSystem logsys)
    {
        if (instance != null)
            throw new IllegalStateException("Clustering is already configured.");

        // Each flag switches the state, and the next token is consumed as its value. Example:
        // "-node n1 -x" sets node to "n1" and returns {"-x"}.
        ArgState state = ArgState.ARG;
        URL url = null;
        File file = null;
        String cName = null;
        String cPass = null;
        String node = null;
        List<String> unused = new ArrayList<String>();

        for (String arg : args)
        {
            switch (state)
            {
            // Unrecognised tokens are kept in their original order for the caller.
            case ARG:
                if ("-node".equals(arg))
                    state = ArgState.NODE;
                else if ("-cluster".equals(arg))
                    state = ArgState.CNAME;
                else if ("-configUrl".equals(arg))
                    state = ArgState.URL;
                else if ("-configFile".equals(arg))
                    state = ArgState.FILE;
                else
                    unused.add(arg);
                break;
            case NODE:
                // A repeated -node is not rejected; the last value wins.
                node = arg;
                state = ArgState.ARG;
                break;
            // The exclusivity checks run when the flag's value token arrives, not when the flag
            // itself is seen.
            case CNAME:
                if (cName != null)
                    throw new IllegalArgumentException("Cannot have multiple "
                            + "-cluster args");
                if (file != null)
                    throw new IllegalArgumentException("Cannot have both "
                            + "-configFile and -cluster");
                if (url != null)
                    throw new IllegalArgumentException("Cannot have both "
                            + "-configUrl and -cluster");
                cName = arg;
                state = ArgState.CPASS;
                break;
            case CPASS:
                // The password is whatever token follows the cluster name, even one that looks
                // like a flag.
                cPass = arg;
                state = ArgState.ARG;
                break;
            case URL:
                if (url != null)
                    throw new IllegalArgumentException("Cannot have multiple "
                            + "-configUrl args");
                if (file != null)
                    throw new IllegalArgumentException("Cannot have both "
                            + "-configFile and -configUrl");
                if (cName != null)
                    throw new IllegalArgumentException("Cannot have both "
                            + "-configUrl and -cluster");
                try
                {
                    url = new URL(arg);
                }
                catch (MalformedURLException mux)
                {
                    throw new IllegalArgumentException(
                            "Invalid config file URL: '" + arg + "'");
                }
                state = ArgState.ARG;
                break;
            case FILE:
                if (file != null)
                    throw new IllegalArgumentException("Cannot have multiple "
                            + "-configFile args");
                if (url != null)
                    throw new IllegalArgumentException("Cannot have both "
                            + "-configFile and -configUrl");
                if (cName != null)
                    throw new IllegalArgumentException("Cannot have both "
                            + "-configFile and -cluster");
                file = new File(arg);
                // Only existence is checked here. An unreadable file fails later in
                // configure(File, ...).
                if (!file.exists())
                    throw new IllegalArgumentException("Config file '" + arg
                            + "' does not exist.");
                state = ArgState.ARG;
                break;
            }
        }

        // Left in a value state when the list ends on a flag or lacks the password, for example
        // "-node" alone or "-cluster c1".
        if (state != ArgState.ARG)
            throw new IllegalArgumentException("Missing argument.");
        if (node == null)
            throw new IllegalArgumentException("No node name supplied.");

        // The checks above guarantee that at most one of these three is set, so the order here
        // implies no precedence.
        if (file != null)
            configure(file, node, logsys);
        else if (url != null)
            configure(url, node, logsys);
        else if (cName != null)
            configure(cName, cPass, node, logsys);
        else
            throw new IllegalArgumentException(
                    "One of -cluster, -configUrl, or -configFile is required");

        return unused.toArray(new String[unused.size()]);
    }

    /**
     * Configures the specified logging subsystem for Hazelcast.
     *
     * @param logsys the desired logging subsystem
     */
    private void configLogsys(LogSystem logsys)
    {
        // These are JVM-wide system properties that Hazelcast reads when the instance is created.
        // A property set by an earlier call stays in effect: after JDK, choosing GEMINI leaves the
        // type set to "jdk".
        switch (logsys)
        {
        case NONE:
            // The value "none" turns off Hazelcast's own logging.
            System.setProperty("hazelcast.logging.type", "none");
            break;
        case JDK:
            System.setProperty("hazelcast.logging.type", "jdk");
            break;
        case LOG4J:
            System.setProperty("hazelcast.logging.type", "log4j");
            break;
        case GEMINI:
            System.setProperty("hazelcast.logging.class",
                               "com.dormelio.cluster.GeminiLoggerFactory");
            break;
        default:
            break;
        }
    }

    /**
     * Return whether or not this process's cluster services have been
     * configured.
     *
     * @return <code>true</code> if the cluster instance is configured
     */
    public boolean isConfigured()
    {
        return instance != null;
    }

    /**
     * Detach from the configured cluster instance (if any).
     */
    public void detach()
    {
        // After shutdown, isConfigured returns false and configure may be called again.
        if (instance != null)
        {
            instance.getLifecycleService().shutdown();
            instance = null;
            // The wait queue and node name belonged to that instance; configure sets them anew.
            waitQ = null;
            myNode = null;
        }
    }

    /**
     * Return this node's name from the cluster configuration or
     * <code>null</code> if clustering is not configured.
     *
     * @return assigned node name
     */
    public String getMyNodeName()
    {
        return myNode;
    }

    /**
     * Fetch the cluster queue with the designated name.
     *
     * @param qname name of the desired queue
     * @return the queue or <code>null</code> if clustering has not been
     * configured
     */
    public <T extends ClusterMsg> IQueue<T> getQueue(String qname)
    {
        IQueue<T> queue = null;
        if (instance != null)
        {
            queue = instance.getQueue(qname);
        }
        return queue;
    }

    /**
     * Fetch the cluster topic with the designated name.
     *
     * @param qname name of the desired topic
     * @return the topic or <code>null</code> if clustering has not been
     * configured
     */
    public <T extends ClusterMsg> ITopic<T> getTopic(String qname)
    {
        ITopic<T> topic = null;
        if (instance != null)
        {
            topic = instance.getTopic(qname);
        }
        return topic;
    }

    /**
     * Send the supplied message to the identified queue.
     *
     * @param name name of the target queue
     * @param msg message to send
     * @param replyQueue optional name of the reply queue within the cluster
     * @return <code>true</code> if the message was sent, <code>false</code>
     * otherwise.
     */
    public <T extends ClusterMsg> boolean sendToQueue(String name,
                                                      T msg,
                                                      String replyQueue)
    {
        if (instance != null)
        {
            IQueue<T> queue = instance.getQueue(name);
            return sendToQueue(queue, msg, replyQueue);
        }
        return false;
    }

    /**
     * Send the supplied message to the identified queue.
     *
     * @param queue the target queue
     * @param msg message to send
     * @param replyQueue optional name of the reply queue within the cluster
     * @return <code>true</code> if the message was sent, <code>false</code>
     * otherwise.
     */
    public <T extends ClusterMsg> boolean sendToQueue(IQueue<T> queue,
                                                      T msg,
                                                      String replyQueue)
    {
        // Only configuration is checked. A null queue or message fails on use.
        if (instance != null)
        {
            // A null replyQueue leaves any return queue already set on the message unchanged.
            if (replyQueue != null)
                msg.setReturnQueue(replyQueue);
            queue.add(msg);
            return true;
        }
        return false;
    }

    /**
     * Sends the supplied message to the specified queue and waits for
     * the receiver to send a response. The identified wait time
     * (milliseconds) is enforced.
     *
     * @param name name of the target queue
     * @param msg message to send
     * @param timeoutMillis timeout period in millisecs
     *
     * @return the response or <code>null</code> if clustering is not
     *         configured or no response was received
     */
    public <T extends ClusterMsg> T sendToQueueAndWait(String name,
                                                       T msg,
                                                       long timeoutMillis)
    {
        if (instance == null)
            return null;

        IQueue<T> queue = instance.getQueue(name);
        return sendToQueueAndWait(queue, msg, timeoutMillis);
    }

    /**
     * Sends the supplied message to the specified queue and waits for
     * the receiver to send a response. The identified wait time
     * (milliseconds) is enforced.
     *
     * @param queue the target queue
     * @param msg message to send
     * @param timeoutMillis timeout period in millisecs
     *
     * @return the response or <code>null</code> if clustering is not
     *         configured or no response was received
     */
    public <T extends ClusterMsg> T sendToQueueAndWait(IQueue<T> queue,
                                                       T msg,
                                                       long timeoutMillis)
    {
        if (instance == null)
            return null;

        SyncWait<T> sync = null;
        // Lazy setup, ID assignment and registration happen under one lock, so concurrent callers
        // never share an ID.
        synchronized (waitLock)
        {
            // Created once per Clustering, named "Wait." plus the node name. The listener stays
            // attached for the instance's lifetime.
            if (waitQ == null)
            {
                /*
                 * We are being called for the first time. This creates a temp
                 * queue which will be used by this Clustering instance to
                 * receive responses to synchronous requests.
                 */
                waitQ = instance.getQueue(waitQName);
                respListener = new ItemListener<ClusterMsg>()
                {
                    @Override
                    public void itemAdded(ItemEvent<ClusterMsg> item)
                    {
                        ClusterMsg resp = null;
                        // Drains every queued item on each event. One event may find several
                        // responses, or find them already taken by an earlier event.
                        while ((resp = waitQ.poll()) != null)
                        {
                            long id = resp.getRequestID();
                            @SuppressWarnings("unchecked")
                            SyncWait<ClusterMsg> sync = (SyncWait<ClusterMsg>)pending
                                    .get(id);
                            // No entry means the waiter has already timed out and removed itself,
                            // so the reply is discarded.
                            if (sync != null)
                                sync.setResponse(resp);
                            else
                                logger.log(Level.FINE,
                                        "Dropped stale response message " + resp);
                        }
                    }

                    @Override
                    public void itemRemoved(ItemEvent<ClusterMsg> item)
                    {}
                };

                // With false, events carry no item value. The listener polls the queue itself
                // instead.
                waitQ.addItemListener(respListener, false);
            }

            // Post-increment. Wrapping past Long.MAX_VALUE only matters if IDs had to be ordered;
            // here they only need to be distinct.
            long id = requestid++;
            msg.setRequestID(id);
            // Any return queue already on the message is replaced. The responder's reply must
            // carry this same request ID to be matched.
            msg.setReturnQueue(waitQName);
            sync = new SyncWait<T>(id, timeoutMillis);
            // Registered before the send, so a reply that arrives quickly still finds its waiter.
            pending.put(id, sync);
        }
        // Sent and awaited outside the lock, so other callers are not blocked while this one
        // waits.
        queue.add(msg);
        T response = sync.waitFor();
        synchronized (waitLock)
        {
            // Removed on every outcome, including timeout, so a late reply is dropped as stale.
            pending.remove(sync.getRequestID());
        }
        return response;
    }

    /**
     * Return the cluster queue for messages sent to this node.
     *
     * @return designated queue or <code>null</code> if clustering has not
     *         been configured.
     */
    public IQueue<ClusterMsg> getNodeQueue()
    {
        // For node "n1" this is the queue "Node.n1".
        return this.<ClusterMsg> getQueue(ClusterNames.NODE_QUEUE_PREFIX
                + myNode);
    }

    /**
     * Send the specified message to the indicated node's queue.
     *
     * @param name name of the target node
     * @param msg message to send
     * @param reply set <code>true</code> to assign this process's node
     *            queue as the reply queue
     * @return <code>true</code> if the message was sent, <code>false</code>
     *         otherwise.
     */
    public boolean sendToNode(String name, ClusterMsg msg, boolean reply)
    {
        if (instance != null)
        {
            IQueue<ClusterMsg> queue = instance
                    .<ClusterMsg> getQueue(ClusterNames.NODE_QUEUE_PREFIX
                            + name);
            if (reply)
                msg.setReturnQueue(ClusterNames.NODE_QUEUE_PREFIX + myNode);
            queue.add(msg);
            return true;
        }
        return false;
    }

    /**
     * Publish the given Gemini Event on the appropriate topic.
     * 
     * @param name the name of the Gemini event
     * @param event an event message to be sent on the identified topic
     * 
     * @return true if the event was sent, false otherwise
     */
    public <T extends GeminiEvent> boolean sendGeminiEvent(String name, T event)
    {
        if (instance != null)
        {
            ITopic<T> topic = getGeminiEventTopic(name);
            topic.publish(event);
            return true;
        }
        return false;
    }

    /**
     * Add the supplied listener for the named Gemini event topic.
     * 
     * @param name the name of the Gemini event
     * @param lst the listener to add for that event
     * 
     * @return true if the listener was added, false otherwise
     */
    public <T extends GeminiEvent> boolean addGeminiEventListener(String name,
                                                                  MessageListener<T> lst)
    {
        if (instance != null)
        {
            ITopic<T> topic = getGeminiEventTopic(name);
            topic.addMessageListener(lst);
            return true;
        }
        return false;
    }

    /**
     * Remove the supplied listener for the named Gemini event topic.
     * 
     * @param name the name of the Gemini event
     * @param lst the listener to remove for that event
     * 
     * @return true if the listener was removed, false otherwise
     */
    public <T extends GeminiEvent> boolean removeGeminiEventListener(String name,
                                                                     MessageListener<T> lst)
    {
        if (instance != null)
        {
            ITopic<T> topic = getGeminiEventTopic(name);
            topic.removeMessageListener(lst);
            return true;
        }
        return false;
    }

    /**
     * Get the Gemini.<name> event topic.
     * 
     * @param name the name of the Gemini event
     * 
     * @return the topic or null if no instance
     */
    public <T extends GeminiEvent> ITopic<T> getGeminiEventTopic(String name)
    {
        // The logger is null until configured. getTopic then returns null, and the senders check
        // instance first.
        if (logger != null)
            logger.log(Level.INFO, "Getting topic " + ClusterNames.GEMINI_EVENT_PREFIX
                                   + name);
        return this.<T> getTopic(ClusterNames.GEMINI_EVENT_PREFIX + name);
    }

    @Override
    public String toString()
    {
        if (instance == null)
            return "Clustering is not configured.";

        StringBuffer buf = new StringBuffer();

        buf.append("Cluster ");
        buf.append(instance.getName());
        buf.append("\n\n");
        buf.append(instance.getCluster().toString());
        buf.append("\n  ");
        // pending is read under the same lock that guards its updates.
        synchronized (waitLock)
        {
            buf.append(pending.size());
        }
        buf.append(" synchronous requests pending.");

        return buf.toString();
    }
}
