/*
 * Tests publishing and local camera control. The first test checks the invite SDP as it was
 * rewritten before sending: the Opus fmtp and NACK lines, the saturn stream line and the simulcast
 * SSRC groups. It also checks that unpublish sends a modify without the stream. Other tests stop,
 * start and switch the camera, and restart camera input at a new size. The stats of the sent video
 * show which track and frame size are actually going out.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.ConnectionTestBase;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions;

import org.junit.Test;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AMRTCMediaConnectionPublishTest extends ConnectionTestBase {

    @Test
    public void publishInvitesWithRewrittenSdpAndUnpublishModifies() {
        // Without a data channel the first offer is the one that carries the stream.
        Events a = join("a", config().dataChannelFlag(false));
        AMRTCMediaStream stream = publish(a, "s1");
        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);

        // Without a data channel only one invite is sent, and it carries the stream.
        List<JSONObject> invites = mServer.requests("a", "invite");
        assertEquals(1, invites.size());
        assertEquals("offer", invites.get(0).getJSONObject("body").getJSONObject("jsep").getString("type"));
        String sdp = invites.get(0).getJSONObject("body").getJSONObject("jsep").getString("sdp");
        // Finds the Opus payload type, because the fmtp and rtcp-fb lines are keyed by it.
        Matcher opus = Pattern.compile("a=rtpmap:(\\d+) opus/48000").matcher(sdp);
        assertTrue(sdp, opus.find());
        String pt = opus.group(1);
        // For example, with Opus at payload type 111 the SDP must contain "a=fmtp:111
        // maxaveragebitrate=16000;…;usedtx=1" with "a=rtcp-fb:111 nack" on the very next line.
        assertTrue(sdp, sdp.contains("\r\na=fmtp:" + pt + " maxaveragebitrate=16000;maxplaybackrate=16000;minptime=10;"
                + "useinbandfec=1;usedtx=1\r\na=rtcp-fb:" + pt + " nack\r\n"));
        assertTrue(sdp, sdp.contains("\r\na=saturn: main s1\r\n"));
        assertSimulcastCopiesFid(sdp, "s1");
        assertEquals(Set.of("s1"), mServer.streams());
        assertTrue(a.connection.isCameraOpen());

        // Unpublish goes out as one modify, and the camera is released with it.
        a.connection.unPublishStream(stream);
        await("stream unpublished", () -> mServer.streams().isEmpty());
        assertFalse(a.connection.isCameraOpen());
        List<JSONObject> modifies = mServer.requests("a", "modify");
        assertEquals(1, modifies.size());
        assertFalse(modifies.get(0).getJSONObject("body").getJSONObject("jsep").getString("sdp").contains("msid:s1"));
    }

    /** The SIM group names the FID main SSRC and a new one; the FID block is copied whole onto new SSRCs. */
    private static void assertSimulcastCopiesFid(String sdp, String streamId) {
        // Example: with lines "a=ssrc-group:SIM A B", then "a=ssrc-group:FID A R" and later
        // "a=ssrc-group:FID B R2", every "a=ssrc:A …" or "a=ssrc:R …" line must also exist with A
        // replaced by B and R by R2.
        List<String> lines = Arrays.asList(sdp.split("\r\n"));
        // sim[1] is the main SSRC and sim[2] the added one; orElseThrow fails the test if there is
        // no SIM group.
        String[] sim = lines.stream().filter(l -> l.startsWith("a=ssrc-group:SIM ")).findFirst().orElseThrow().split(" ");
        // The FID group for the main SSRC must be the line directly after the SIM line.
        String[] fid = lines.get(lines.indexOf(String.join(" ", sim)) + 1).split(" ");
        assertEquals("a=ssrc-group:FID " + sim[1], fid[0] + " " + fid[1]);
        // The added SSRC must have its own FID group; copy[2] is its paired SSRC.
        String[] copy = lines.stream().filter(l -> l.startsWith("a=ssrc-group:FID " + sim[2] + " ")).findFirst()
                .orElseThrow().split(" ");
        for (String line : lines) {
            if (line.startsWith("a=ssrc:" + fid[1] + " ") || line.startsWith("a=ssrc:" + fid[2] + " ")) {
                // Both SSRCs of the main FID are renamed in one line, so a line that names either
                // of them is checked in its copied form.
                String copied = line.replace(fid[1], copy[1]).replace(fid[2], copy[2]);
                assertTrue(copied + " missing", lines.contains(copied));
            }
        }
        // The added pair carries the same msid as the stream, with the track id being the stream
        // id plus "v".
        assertTrue(lines.contains("a=ssrc:" + copy[2] + " msid:" + streamId + " " + streamId + "v"));
    }

    @Test
    public void cameraStopsStartsAndSwitches() {
        Events a = join("a");
        AMRTCMediaStream stream = publish(a, "s1");
        VideoTrack track = stream.getMediaStream().videoTracks.get(0);
        assertTrue(a.connection.isCameraOpen());
        // Cameras are listed by id: 0 back, 1 front; a stream takes the front one by default.
        assertEquals(1, a.connection.getCurrentVideoInputIndex());

        a.connection.stopCameraCapture();
        assertFalse(a.connection.isCameraOpen());
        // Stopping capture also disables the video track, and starting enables it again.
        assertFalse(track.enabled());
        a.connection.startCameraCapture();
        assertTrue(a.connection.isCameraOpen());
        assertTrue(track.enabled());

        List<String> switches = new CopyOnWriteArrayList<>();
        // The callback records success, the new camera index and the error, with null when there
        // is none.
        a.connection.changeVideoInputDevice(0, (ok, index, error) -> switches.add(ok + " " + index + " " + error));
        await("switch", () -> switches.size() == 1);
        assertEquals("true 0 null", switches.get(0));
        assertEquals(0, a.connection.getCurrentVideoInputIndex());
        // A negative index takes the capturer's next camera.
        a.connection.changeVideoInputDevice(-1, (ok, index, error) -> switches.add(ok + " " + index + " " + error));
        await("switch", () -> switches.size() == 2);
        // Starting from camera 0, the next camera is 1.
        assertEquals("true 1 null", switches.get(1));
        assertEquals(1, a.connection.getCurrentVideoInputIndex());
    }

    @Test
    public void restartCameraInputSendsANewTrackNamedForTheStream() {
        Events a = join("a");
        RecordingView view = view();
        publish(a, "s1").playWithView(view);
        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
        // Default capture sends 640-wide frames; waiting for them makes the later change to 320
        // something new.
        await("640 wide frames sent", () -> "640".equals(sentVideo(a.connection).get("googFrameWidthInput")));

        a.connection.restartCameraInput(new AMRTCMediaStreamOptions.Builder().local(true).audio(true).video(true)
                .id("s1").vWidth(320).vHeight(240).vFps(15).build());

        await("320 wide frames sent", () -> "320".equals(sentVideo(a.connection).get("googFrameWidthInput")));
        // The new track keeps the stream's track name, s1v, rather than taking a new one.
        assertEquals("s1v", sentVideo(a.connection).get("googTrackId"));
        // The old track gets no more frames: these come from the new one.
        view.awaitFrames(3);
    }

    /** The values of the first raw ssrc_<n>_send report of video. */
    private static Map<String, String> sentVideo(AMRTCMediaConnection connection) {
        AtomicReference<StatsReport[]> result = new AtomicReference<>();
        connection.getInstantStatusForMedia((success, reports) -> result.set(success ? reports : new StatsReport[0]));
        await("stats", () -> result.get() != null);
        for (StatsReport report : result.get()) {
            Map<String, String> values = new HashMap<>();
            for (StatsReport.Value value : report.values) {
                values.put(value.name, value.value);
            }
            // The first report whose id ends in "_send" and whose mediaType is video wins; if none
            // matches, an empty map is returned.
            if (report.id.endsWith("_send") && "video".equals(values.get("mediaType"))) {
                return values;
            }
        }
        return new HashMap<>();
    }
}
