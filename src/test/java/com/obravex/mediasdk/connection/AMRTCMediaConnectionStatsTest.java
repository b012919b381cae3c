/*
 * Tests the connection's statistics. It covers a single instant report, which fails before connect
 * and then lists the published track. It covers periodic stats groups with short key names, sent
 * as JSON strings, on a publisher and a subscriber. It also checks that send-report SSRCs are
 * matched against the SDP by the whole number.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.ConnectionTestBase;
import com.obravex.mediasdk.stream.AMRTCMediaStream;

import org.junit.Test;
import org.webrtc.StatsReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMRTCMediaConnectionStatsTest extends ConnectionTestBase {

    @Test
    public void instantStatsOnlyOnceConnected() {
        Events a = open("m1", config(), param("m1", true));
        List<Object[]> results = new CopyOnWriteArrayList<>();
        // Before connect the callback runs at once, with false and no reports, since the size is
        // checked without waiting.
        a.connection.getInstantStatusForMedia((success, reports) -> results.add(new Object[]{success, reports}));
        assertEquals(1, results.size());
        assertEquals(false, results.get(0)[0]);
        assertNull(results.get(0)[1]);

        a.connection.connect();
        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
        publish(a, "s1");
        await("s1 published", () -> mServer.streams().contains("s1"));
        a.connection.getInstantStatusForMedia((success, reports) -> results.add(new Object[]{success, reports}));
        await("reports", () -> results.size() == 2);
        assertEquals(true, results.get(1)[0]);
        StatsReport[] reports = (StatsReport[]) results.get(1)[1];
        // Once published, an ssrc report carries the stream's video track id s1v.
        assertTrue(Arrays.stream(reports).anyMatch(r -> r.type.equals("ssrc") && Arrays.stream(r.values)
                .anyMatch(v -> v.name.equals("googTrackId") && v.value.equals("s1v"))));
    }

    /**
     * A group comes every 10 one-second samples: recvAudio, recvVideo (when something was received),
     * then the send map. The publisher's groups show what it sends, the subscriber's what it gets.
     */
    @Test
    public void startGetStatsDeliversGroupsWithShortNames() {
        Events pub = join("pub");
        publish(pub, "s1");
        Events sub = join("sub");
        AMRTCMediaStream remote = sub.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded);
        // A subscribe reuses the local SDP, so it waits for the first negotiation.
        sub.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
        // Subscribing to the remote stream means the subscriber's groups show received media.
        sub.connection.subscribeStream(remote);
        sub.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed);

        List<String> sent = new CopyOnWriteArrayList<>();
        List<String> received = new CopyOnWriteArrayList<>();
        pub.connection.startGetStats(sent::add);
        sub.connection.startGetStats(received::add);
        long end = System.currentTimeMillis() + 20000;
        // One full subscriber group arrives as three strings in order, so three strings means one
        // complete group; the publisher needs only its first string, which is read as the send
        // map.
        while (sent.isEmpty() || received.size() < 3) {
            if (System.currentTimeMillis() > end) {
                fail("no stats groups in 20 s: " + sent + " " + received);
            }
            idle();
            sleep(100);
        }

        // The first string holds recvAudio and the second recvVideo, each keyed by SSRC with
        // exactly one entry.
        JSONObject recvAudio = ssrcEntry(JSON.parseObject(received.get(0)), "recvAudio");
        assertTrue(recvAudio.containsKey("bytesRecv"));
        JSONObject recvVideo = ssrcEntry(JSON.parseObject(received.get(1)), "recvVideo");
        for (String key : new String[]{"bytesRecv", "recvW", "decMs", "recvFR"}) {
            assertTrue(key + " in " + recvVideo, recvVideo.containsKey(key));
        }
        // Only the short names are kept; the long goog name for decode time does not appear.
        assertFalse(recvVideo.containsKey("googDecodeMs"));
        // Series keys keep every sample of the group, others their first.
        assertEquals(10, recvVideo.getJSONArray("recvFR").size());
        // recvW is not a series, so only the group's first sample is kept.
        assertEquals(1, recvVideo.getJSONArray("recvW").size());

        JSONObject send = JSON.parseObject(sent.get(0));
        JSONObject sendVideo = send.getJSONObject("sendVideo");
        assertNotNull(send.toString(), sendVideo);
        assertEquals("s1v", sendVideo.getString("trackId"));
        assertTrue(sendVideo.getIntValue("sentW") > 0);
        assertTrue(send.getJSONObject("sendAudio").containsKey("bytesSent"));
        // sendVideoBwe carries the bandwidth estimate for sent video.
        assertTrue(send.getJSONObject("sendVideoBwe").containsKey("availableSendBw"));
    }

    /** Stats take a report id ssrc_<ssrc>_send apart and look for the whole SSRC in the SDP. */
    @Test
    public void reportsMatchTheSdpByTheirWholeSsrc() {
        Events a = join("m1");
        publish(a, "s1");
        await("s1 published", () -> mServer.streams().contains("s1"));
        List<StatsReport[]> results = new CopyOnWriteArrayList<>();
        a.connection.getInstantStatusForMedia((success, reports) -> results.add(reports));
        await("reports", () -> !results.isEmpty());
        List<String> sendIds = new ArrayList<>();
        for (StatsReport report : results.get(0)) {
            if (report.id.endsWith("_send")) {
                sendIds.add(report.id);
            }
        }
        assertFalse(sendIds.isEmpty());
        for (String id : sendIds) {
            // Each send report id must match an SSRC in the SDP.
            assertTrue(id, a.connection.isSSRCInSdp(id, true));
            // The same SSRC with a digit more is not in the SDP.
            assertFalse(id, a.connection.isSSRCInSdp(id.replace("_send", "0_send"), true));
        }
    }

    /**
     * Returns the single per-SSRC entry under name, and fails if the group lacks it or has more
     * than one SSRC.
     */
    private static JSONObject ssrcEntry(JSONObject group, String name) {
        Map<String, Object> bySsrc = group.getJSONObject(name);
        assertNotNull(name + " in " + group, bySsrc);
        assertEquals(1, bySsrc.size());
        return (JSONObject) bySsrc.values().iterator().next();
    }

    /**
     * Turns an interrupt into an AssertionError so the polling loop can call it without a throws
     * clause.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
