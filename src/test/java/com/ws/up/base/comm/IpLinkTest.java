/*
 * Checks that an IpLink with two receives queued hands two replies, fed back to back, to the two
 * receives in order, each finishing with code 0. The port handler reports ready and counts down a
 * latch when the link starts a timed receive, so the replies are fed only after the first receive
 * is waiting.
 */
package com.ws.up.base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** The receives queued on a LAN link (one per request out, as BaseDevice.sendTracked queues them) and the packets that reach it. */
public class IpLinkTest {
    /**
     * Two requests out: the second reply comes at once after the first (the read loop hands both on in a row),
     * and its receive is waiting by then. Each round is a new link; a reply that found no receive was dropped.
     */
    @Test public void replyRightAfterAnotherReachesTheNextReceive() throws Exception {
        // Loopback address on port 18188; nothing is sent on the network, because the replies are
        // fed into the link's stats directly.
        CommAddr addr = new CommAddr(18188, new byte[]{127, 0, 0, 1}, 2);
        // Ten rounds, each with a new link, repeat a race between the two replies that a single
        // pass might not hit.
        for (int round = 0; round < 10; round++) {
            CountDownLatch firstWaits = new CountDownLatch(1);
            IpLink link = new IpLink(addr, new AsyncIoPort.IoPortHandler() {
                @Override public boolean isReady() {
                    return true;
                }
                // Counting down here is the signal that the first receive is waiting.
                @Override public boolean onRecvTimed(CommLink port, CommRequest recv, long timeoutMs) {
                    firstWaits.countDown();
                    return true;
                }
            });
            List<Integer> codes = new CopyOnWriteArrayList<>();
            CommLink.SendListener receive = new CommLink.SendListener() {
                @Override public void onFailed(CommRequest msg, int code) {
                    codes.add(code);
                }
            };
            // Each sendReverse queues one receive with a 3000 ms timeout; the same listener
            // records the result code of both.
            assertTrue(link.sendReverse(new CommRequest(addr, new byte[16]), receive, 3000L));
            assertTrue(link.sendReverse(new CommRequest(addr, new byte[16]), receive, 3000L));
            // Without this wait the replies could arrive before any receive is waiting and be
            // dropped.
            assertTrue(firstWaits.await(2, TimeUnit.SECONDS));
            // Both replies come in with no pause between them, as the read loop passes them on.
            link.getStats().onReceive(0, link, new CommRequest(addr, new byte[]{1}, 1));
            link.getStats().onReceive(0, link, new CommRequest(addr, new byte[]{2}, 1));
            // Two zeros in the list means both receives finished; a dropped second reply would
            // leave only one code, or a timeout code after 3 s.
            assertEquals(Arrays.asList(0, 0), codes);
        }
    }
}
