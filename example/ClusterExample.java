/*
 * The library's example: it plays a caller's part and nothing more. It joins the cluster named on
 * its command line, answers one PIN request and one Dial event of its own, prints both, and
 * detaches. Run it with the command in README.md.
 */
import com.dormelio.cluster.ClusterNames;
import com.dormelio.cluster.Clustering;
import com.dormelio.cluster.DialEvent;
import com.dormelio.cluster.TelephonyAllocatorReq;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.MessageListener;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ClusterExample
{
    public static void main(String[] args) throws Exception
    {
        final Clustering cluster = new Clustering();
        String[] unused = cluster.configure(args, Clustering.LogSystem.GEMINI);
        if (unused.length > 0)
            System.out.println("Arguments not used: " + Arrays.toString(unused));

        // The allocator's part: take a request, set its results and send it back on its return queue.
        Thread responder = new Thread(() -> {
            try
            {
                IQueue<TelephonyAllocatorReq> requests = cluster.getQueue(ClusterNames.TA_REQUEST_QUEUE);
                TelephonyAllocatorReq req = requests.take();
                req.setResults(1234, 5678);
                cluster.sendToQueue(req.getReturnQueue(), req, null);
            }
            catch (InterruptedException ix)
            {
                // detaching
            }
        });
        responder.setDaemon(true);
        responder.start();

        TelephonyAllocatorReq answer = cluster.sendToQueueAndWait(ClusterNames.TA_REQUEST_QUEUE,
                new TelephonyAllocatorReq(TelephonyAllocatorReq.REQ_ALLOC, "session-1"), 10000);
        System.out.println("Answered request: " + answer);

        final CountDownLatch delivered = new CountDownLatch(1);
        MessageListener<DialEvent> listener = message -> {
            System.out.println("Delivered event: " + message.getMessageObject());
            delivered.countDown();
        };
        cluster.addGeminiEventListener(ClusterNames.EV_DIAL, listener);
        cluster.sendGeminiEvent(ClusterNames.EV_DIAL,
                new DialEvent("session-1", "sip:conference@127.0.0.1", 1234));
        delivered.await(10, TimeUnit.SECONDS);
        cluster.removeGeminiEventListener(ClusterNames.EV_DIAL, listener);

        cluster.detach();
    }
}
