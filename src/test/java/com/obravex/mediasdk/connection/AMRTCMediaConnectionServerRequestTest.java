/*
 * Tests how the connection handles requests the server pushes over signaling. It covers ring, info
 * without a body, netGrade and netWeak, closeVideo and openVideo, hangup, and a renegotiation
 * offer. Most tests use watcherOfS1, where m1 publishes s1 and m2 learns of it. Server messages to
 * m2 can then name a real remote stream, and each result is checked through the app callbacks, the
 * stream's state or the replies the server recorded.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.ConnectionTestBase;
import com.obravex.mediasdk.stream.AMRTCMediaStream;

import org.junit.Test;
import org.webrtc.PeerConnection;

import java.util.List;

public class AMRTCMediaConnectionServerRequestTest extends ConnectionTestBase {

    @Test
    public void ringReachesAppAndIsAnswered() {
        Events a = join("m1");
        JSONObject body = new JSONObject();
        body.put("ringback", true);
        // sendInfo returns the request id, which is used to find the matching reply.
        String requestId = mServer.sendInfo("m1", "ring", body);

        await("ring", () -> !a.rings.isEmpty());
        // The ringback flag is passed to the app unchanged.
        assertEquals(List.of(true), a.rings);
        // The reply repeats the request id, with code 200 and messageType info.
        await("reply", () -> mServer.responses("m1").stream().anyMatch(r -> requestId.equals(r.getString("requestId"))
                && r.getIntValue("responseCode") == 200 && "info".equals(r.getString("messageType"))));
    }

    @Test
    public void requestWithoutBodyIsAnswered() {
        join("m1");
        // A request built by hand with no body must still get a 200 reply rather than being
        // dropped.
        JSONObject request = new JSONObject();
        request.put("topic", "media");
        request.put("messageType", "info");
        request.put("requestId", "no-body");
        mServer.sendRaw("m1", request);

        await("reply", () -> mServer.responses("m1").stream().anyMatch(r -> "no-body".equals(r.getString("requestId"))
                && r.getIntValue("responseCode") == 200));
    }

    @Test
    public void netGradeAndNetWeakUpdateTheStream() {
        Events b = watcherOfS1();
        AMRTCMediaStream s1 = b.streams.get(0);

        mServer.sendInfo("m2", "netGrade", info("s1", "grade", 1));
        // The stream event returns the stream it names; assertSame checks that it is the object m2
        // already holds, not a copy.
        assertSame(s1, b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetGrade));
        assertEquals(1, s1.getNetGrade());

        // weak=true turns a normal status weak, but never a disconnected one.
        JSONObject weak = info("s1", "weak", true);
        // The status is set on the sent body so the same JSON can be resent with only the status
        // changed.
        weak.put("status", "normal");
        mServer.sendInfo("m2", "netWeak", weak);
        assertSame(s1, b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak));
        assertEquals("WEAK", s1.getNetStatus());
        weak.put("status", "disconnected");
        // Example: weak=true with status disconnected leaves the stream at DISCONNECTED, while the
        // same weak=true with status normal gave WEAK above.
        mServer.sendInfo("m2", "netWeak", weak);
        await("second netWeak", () -> b.streamEvents.stream()
                .filter(e -> e == AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak).count() == 2);
        assertEquals("DISCONNECTED", s1.getNetStatus());
    }

    @Test
    public void closeAndOpenVideoReachApp() {
        Events b = watcherOfS1();
        AMRTCMediaStream s1 = b.streams.get(0);

        // closeVideo for a stream m2 does not know produces no event.
        mServer.sendInfo("m2", "closeVideo", info("unknown", "x", 0));
        mServer.sendInfo("m2", "closeVideo", info("s1", "x", 0));
        assertSame(s1, b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamNotReceive));
        mServer.sendInfo("m2", "openVideo", info("s1", "x", 0));
        assertSame(s1, b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamReceive));
        // Three events: RemoteStreamAdded from join, then NotReceive and Receive for s1; none came
        // from the unknown stream.
        assertEquals(3, b.streamEvents.size());
    }

    @Test
    public void serverHangupReachesApp() {
        Events a = join("m1");
        // The server hangs up with code 486.
        mServer.sendHangup("m1", 486, "busy here");

        await("hangup", () -> !a.hangups.isEmpty());
        assertEquals(List.of("486 busy here"), a.hangups);
        // A server hangup is reported only through the hangup callback, not as a Disconnected
        // event.
        assertFalse(a.events.contains(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDisconnected));
    }

    @Test
    public void offerFromServerIsAnswered() {
        Events b = watcherOfS1();
        AMRTCMediaStream s1 = b.streams.get(0);
        // Subscribing waits for the first negotiation; frames are then confirmed to be flowing
        // before the server renegotiates.
        b.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
        b.connection.subscribeStream(s1);
        assertSame(s1, b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed));
        RecordingView view = view();
        s1.playWithView(view);
        view.awaitFrames(3);

        mServer.sendOffer("m2");

        await("answer", () -> !mServer.requests("m2", "answer").isEmpty());
        JSONObject jsep = mServer.requests("m2", "answer").get(0).getJSONObject("body").getJSONObject("jsep");
        assertEquals("answer", jsep.getString("type"));
        // The audio and video sections are accepted, not answered with port 0.
        String sdp = jsep.getString("sdp");
        // Port 9 rather than 0 means the audio and video sections were accepted.
        assertTrue(sdp, sdp.contains("\r\nm=audio 9 ") && sdp.contains("\r\nm=video 9 "));
        // The server's peer connection reaching STABLE shows that it applied the answer.
        await("server stable", () -> mServer.peerConnection("m2").signalingState() == PeerConnection.SignalingState.STABLE);
        // Frames still arrive after the renegotiation and no unsubscribe was reported, so the
        // subscription survived it.
        view.awaitFrames(3);
        assertFalse(b.streamEvents.contains(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed));
    }

    /** m2 has been told of the stream s1 that m1 publishes (its only stream event so far). */
    private Events watcherOfS1() {
        // m1 publishes before m2 joins, so m2 learns of s1 when it joins.
        publish(join("m1"), "s1");
        Events b = join("m2");
        assertEquals("s1", b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded).getStreamId());
        return b;
    }

    /**
     * Builds an info body that names a stream plus one extra key, for example
     * {"stream":"s1","grade":1}.
     */
    private static JSONObject info(String stream, String key, Object value) {
        JSONObject body = new JSONObject();
        body.put("stream", stream);
        body.put(key, value);
        return body;
    }
}
