/*
 * Exercises the data channel and media statistics of a published connection. One test sends text
 * and an HD-video request to the server. The server then sends malformed, already-answered and
 * sub_video signals, and the test checks which are echoed and that the small simulcast layer stops
 * while the main one keeps sending. The other test disposes the server's peer connection and
 * expects data-channel and negotiation failure events. Byte counts come from
 * getInstantStatusForMedia reports keyed by SSRC, taken from the last SDP the connection sent.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.ConnectionTestBase;

import org.junit.Test;
import org.webrtc.StatsReport;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AMRTCMediaConnectionDataTest extends ConnectionTestBase {

    /**
     * A request for the main layer only (small false, main true).
     */
    private static final String SUB_VIDEO = "{\"type\":\"signal\",\"content\":{\"cmd\":\"sub_video\",\"small\":false,\"main\":true}}";

    @Test
    public void dataChannelCarriesMessagesBothWays() throws Exception {
        Events a = join("m1");
        publish(a, "s1");
        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnected);
        await("s1 published", () -> mServer.streams().contains("s1"));

        // The empty message never reaches the server: "hello" is the first entry received.
        a.connection.sendData("");
        a.connection.sendData("hello");
        // Sent as a JSON signal with cmd hd_video and the given feed_id.
        a.connection.enableHDVideo("feed-1");
        await("two messages", () -> mServer.dataReceived("m1").size() >= 2);
        List<String> sent = mServer.dataReceived("m1");
        assertEquals("hello", sent.get(0));
        JSONObject hd = JSON.parseObject(sent.get(1));
        assertEquals("signal", hd.getString("type"));
        assertEquals("hd_video", hd.getJSONObject("content").getString("cmd"));
        assertEquals("feed-1", hd.getJSONObject("content").getString("feed_id"));

        // Both simulcast layers send until the server asks for the main one only.
        Matcher sim = Pattern.compile("a=ssrc-group:SIM (\\d+) (\\d+)").matcher(lastLocalSdp("m1"));
        assertTrue(sim.find());
        String small = sim.group(1);
        String main = sim.group(2);
        await("both layers sent", () -> bytesSent(a, small) > 0 && bytesSent(a, main) > 0);

        String answered = "{\"type\":\"signal\",\"content\":{\"cmd\":\"x\",\"response\":true}}";
        // The malformed text and the signal already marked as a response go to onData but are not
        // answered; only sub_video is echoed back with response true.
        assertTrue(mServer.sendData("m1", "not json"));
        assertTrue(mServer.sendData("m1", answered));
        assertTrue(mServer.sendData("m1", SUB_VIDEO));
        await("echo", () -> mServer.dataReceived("m1").size() >= 3);
        await("onData", () -> a.data.size() >= 3);
        assertEquals(List.of("not json", answered, SUB_VIDEO), a.data);
        JSONObject echo = JSON.parseObject(mServer.dataReceived("m1").get(2));
        JSONObject content = echo.getJSONObject("content");
        assertEquals("sub_video", content.getString("cmd"));
        assertEquals(Boolean.TRUE, content.getBoolean("response"));

        // The first sleep lets the layer switch settle. Over the next 700 ms the small layer's
        // byte count must stay unchanged while the main one grows.
        Thread.sleep(300);
        long smallBytes = bytesSent(a, small);
        long mainBytes = bytesSent(a, main);
        Thread.sleep(700);
        assertEquals(smallBytes, bytesSent(a, small));
        assertTrue(bytesSent(a, main) > mainBytes);
        // The answered signal was not echoed.
        assertEquals(3, mServer.dataReceived("m1").size());
    }

    @Test
    public void droppedMediaPathFailsDataChannelAndNegotiation() {
        Events a = join("m1");
        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnected);
        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);

        // Tears down the server side of the media path.
        mServer.peerConnection("m1").dispose();

        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnectedFailed);
        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationFailed);
    }

    private String lastLocalSdp(String key) {
        // Every request whose body carries a jsep contributes its SDP, in arrival order; the last
        // one is returned.
        List<String> sdps = mServer.requests(key, null).stream()
                .map(m -> m.getJSONObject("body").getJSONObject("jsep"))
                .filter(jsep -> jsep != null)
                .map(jsep -> jsep.getString("sdp"))
                .collect(Collectors.toList());
        return sdps.get(sdps.size() - 1);
    }

    /** bytesSent of the connection's send report for this SSRC, through getInstantStatusForMedia. */
    private static long bytesSent(Events events, String ssrc) {
        AtomicReference<StatsReport[]> reports = new AtomicReference<>();
        // The stats callback may come later, so the reports are held in an AtomicReference and
        // awaited.
        events.connection.getInstantStatusForMedia((success, r) -> reports.set(r));
        await("stats", () -> reports.get() != null);
        for (StatsReport report : reports.get()) {
            // Send report ids have the form ssrc_<ssrc>_send, e.g. ssrc_1234_send.
            if (report.id.equals("ssrc_" + ssrc + "_send")) {
                for (StatsReport.Value value : report.values) {
                    if (value.name.equals("bytesSent")) {
                        return Long.parseLong(value.value);
                    }
                }
            }
        }
        // -1 when no report or bytesSent value matches, which never passes the "> 0" checks above.
        return -1;
    }
}
