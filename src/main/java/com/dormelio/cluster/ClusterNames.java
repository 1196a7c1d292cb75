package com.dormelio.cluster;

/**
 * Defines the names of queues and topics common to various clustering and
 * server applications
 *
 */
public class ClusterNames
{
    /**
     * Name of the {@link IQueue} where {@link SessionStateMsg} session
     * state transition notifications are broadcast.
     */
    public static final String TA_SESSION_STATE_QUEUE = "TA_Session_event";

    /**
     * Name of the <code>ITopic</code> used to establish and manage TA
     * participation within the cluster.
     */
    public static final String TA_REQUEST_QUEUE = "TA_req";

    /**
     * Name of the <code>ITopic</code> used to broadcast {@link com.dormelio.cluster.ResourceAllocMsg} session
     * resource requests and developer settings updates that take all
     * Webinar components offline.
     */
    public static final String TA_RESOURCE_QUEUE = "TA_resource";

    /**
     * Name of the {@link IQueue} where {@link ConferenceEmptyMsg} notifications
     * are sent when a conference loses its last participant.
     */
    public static final String TA_CONFERENCE_EMPTY_QUEUE = "TA_Conference_empty_event";

    /**
     * Name of the queue monitored by SAS for session responses from TA
     */
    public static final String SAS_TA_RESPONSE_QUEUE = "SAS/TA_responses";

    /**
     *  Name of the queue used by cluster resource processes to receive
     *  responses from the Task Allocator
     */
    public static final String RESOURCE_TA_RESPONSE_QUEUE = "RESOURCE/TA_responses";

    /**
     * Prefix for all Gemini event topics.
     */
    public static final String GEMINI_EVENT_PREFIX = "Gemini.";

    /**
     * Prefix for cluster node queues.  To send a message to a specific
     * node, attach "<code>prefix</code>" & "<i>node-name</i>" to get
     * the target queue's name.
     */
    public static final String NODE_QUEUE_PREFIX = "Node.";

    /**
     * Prefix prepended to node name to identify a "temporary" queue
     * that a process can use to synchronously wait for responses to messages
     * that it sends to other queues.
     */
    public static final String WAIT_QUEUE_PREFIX = "Wait.";

    /**
     * An <code>ITopic</code> published prior to initiating a telephone
     * call.  The message includes requisite configuration details.
     */
    public static final String EV_DIAL = "DIAL";

    /**
     * An <code>ITopic</code> published when the last meeting room in a
     * conference exits (result == <code>TRUE</code>) to indicate that
     * this event is occurring or when this event has been aborted
     * (result == <code>FALSE</code>) meaning that the last participant
     * left and then rejoined prior to the event being fully processed.
     * The published message may be empty.
     */
    public static final String EV_CONFERENCE_EMPTY = "CONFERENCE_EMPTY";
}
