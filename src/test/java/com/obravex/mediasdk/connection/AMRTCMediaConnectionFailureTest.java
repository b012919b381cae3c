/*
 * Tests how a connection reacts when its signaling socket goes away or a request gets no answer.
 * Events are collected in arrival order, and signalChannel reduces them to the open and close
 * reports. The tests then check three things. A server that stays down ends in a hangup after
 * about 20 seconds. A short drop is reported as one close followed by one open. An unanswered
 * create is resent with its original request id, while keepalives are not resent.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.ConnectionTestBase;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class AMRTCMediaConnectionFailureTest extends ConnectionTestBase {

    private static final AMRTCMediaConnectionEvent OPEN = AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen;
    private static final AMRTCMediaConnectionEvent CLOSE = AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose;

    /** The SDK has no setting for the 20 s, so this test waits for it. */
    @Test
    public void noReconnectWithin20sHangsUp() {
        Events a = join("m1");
        long dropped = System.currentTimeMillis();
        // Closing the whole server, not one client, makes every reconnect attempt fail until the
        // timeout.
        mServer.close();

        // The 25 s ceiling leaves 5 s of slack past the 20 s timeout before the test gives up.
        long end = dropped + 25000;
        while (a.hangups.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("no hangup 25 s after the drop");
            }
            // Polls every 100 ms and calls idle() on each pass, so a hangup is noticed at most
            // about 100 ms after it arrives.
            idle();
            sleep(100);
        }
        long elapsed = System.currentTimeMillis() - dropped;
        // 19500 ms allows half a second of timer slack below 20 s while still catching a hangup
        // that comes too early.
        assertTrue("hung up after " + elapsed + " ms", elapsed >= 19500);
        // Hangups are recorded as "code reason"; this is the only one expected, and it must come
        // from the failed reconnect.
        assertEquals(List.of("10002 onReconnectedFailed"), a.hangups);
        // While closed, the channel is reported closed every 5 s.
        assertTrue(signalChannel(a).stream().filter(e -> e == CLOSE).count() >= 4);
    }

    @Test
    public void droppedSocketReportsCloseOnceThenOpenOnReconnect() {
        Events a = join("m1");
        // Right after join exactly one open has been reported.
        assertEquals(List.of(OPEN), signalChannel(a));

        mServer.dropClient("m1");

        // Waits until the list ends in OPEN again; the exact comparison next then proves close was
        // reported only once during the short outage.
        await("reopened", () -> signalChannel(a).size() >= 3 && signalChannel(a).get(signalChannel(a).size() - 1) == OPEN);
        assertEquals(List.of(OPEN, CLOSE, OPEN), signalChannel(a));
    }

    @Test
    public void unansweredRequestIsResent() {
        // Create and info both go unanswered at first, so the first create and the first keepalive
        // get no reply.
        mServer.setAnswering("create", false);
        mServer.setAnswering("info", false);
        Events a = open("m1", config(), param("m1", true));
        a.connection.connect();
        // Answering is switched back on only after the first create has arrived, so it is the
        // resend that gets answered.
        await("create", () -> mServer.sid("m1") != null && !mServer.requests("m1", "create").isEmpty());
        mServer.setAnswering("create", true);

        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
        List<JSONObject> creates = mServer.requests("m1", "create");
        assertEquals(2, creates.size());
        // Both creates carry the same requestId, so the resend is a repeat of the same request,
        // not a new one.
        assertEquals(creates.get(0).getString("requestId"), creates.get(1).getString("requestId"));
        // Keepalives are not resent: the next heartbeat replaces them.
        assertEquals(1, mServer.requests("m1", "info").stream()
                .filter(m -> "keepalive".equals(m.getJSONObject("body").getString("type"))).count());
    }

    /**
     * Keeps only the signaling open and close events, in the order they arrived.
     */
    private static List<AMRTCMediaConnectionEvent> signalChannel(Events events) {
        return events.events.stream().filter(e -> e == OPEN || e == CLOSE).collect(Collectors.toList());
    }

    /**
     * Turns an interrupt into an AssertionError, so the test fails instead of every caller
     * declaring InterruptedException.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
