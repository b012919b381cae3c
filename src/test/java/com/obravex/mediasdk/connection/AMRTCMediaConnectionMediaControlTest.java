/*
 * Tests the connection's local media controls against the tracks of a published stream and the
 * server's view. It covers speaker mute, the audio-enable flag, and per-stream video and audio
 * toggles, which go out as modify requests. Refusals from the server for unknown streams reach the
 * app as signal errors. The last test turns on the engine's AEC dump and reads back its text to
 * see that audio output and config variables were passed down.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.ConnectionTestBase;
import com.obravex.mediasdk.stream.AMRTCMediaStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.webrtc.AudioTrack;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class AMRTCMediaConnectionMediaControlTest extends ConnectionTestBase {

    /**
     * Holds the AEC dump file; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void muteSpeakerCannotUnmuteWhenMicConfiguredOff() throws Exception {
        Events a = join("m1", config().isOpenMic(false));
        AudioTrack mic = publish(a, "s1").getMediaStream().audioTracks.get(0);

        a.connection.muteSpeaker(true);
        // Muting the speaker also disables the published mic track.
        await("muted", () -> !mic.enabled());
        a.connection.muteSpeaker(false);
        // The 300 ms pause gives an asynchronous re-enable time to happen, so the false check that
        // follows is meaningful.
        Thread.sleep(300);
        assertFalse(mic.enabled());
    }

    @Test
    public void setAudioEnableKeepsTheStateAsked() {
        Events a = join("m1");
        AudioTrack mic = publish(a, "s1").getMediaStream().audioTracks.get(0);

        a.connection.setAudioEnable(false);
        // The getter reports the state that was last asked for, and the mic track follows it in
        // step.
        assertFalse(a.connection.getAudioEnableState());
        assertFalse(mic.enabled());
        a.connection.setAudioEnable(true);
        assertTrue(a.connection.getAudioEnableState());
        assertTrue(mic.enabled());
    }

    @Test
    public void streamVideoAndAudioSendModifyAndReportRefusals() {
        Events a = join("m1");
        AMRTCMediaStream stream = publish(a, "s1");
        await("s1 published", () -> mServer.streams().contains("s1"));

        a.connection.streamVideo("s1", false);
        a.connection.streamAudio("s1", false);
        // A stream that does not exist is still sent to the server, which answers with a 401 that
        // ends up in signalErrors.
        a.connection.streamVideo("nope", true);
        await("refusal", () -> !a.signalErrors.isEmpty());

        assertFalse(stream.getMediaStream().videoTracks.get(0).enabled());
        assertFalse(stream.getMediaStream().audioTracks.get(0).enabled());
        List<JSONObject> modifies = mServer.requests("m1", "modify").stream()
                .map(m -> m.getJSONObject("body")).filter(b -> b.containsKey("stream"))
                .collect(Collectors.toList());
        // Only modifies that carry a stream key are counted, so renegotiation modifies do not
        // change the count of 3.
        assertEquals(3, modifies.size());
        assertEquals(Boolean.FALSE, modifies.get(0).getBoolean("video"));
        assertEquals(Boolean.FALSE, modifies.get(1).getBoolean("audio"));
        assertEquals("s1", modifies.get(1).getString("stream"));
        // Signal errors are recorded as "code reason".
        assertEquals(List.of("401 unknown stream nope"), a.signalErrors);
    }

    /** The engine's AEC dump shows the audio device module and the config vars it was given. */
    @Test
    @Config(shadows = ShadowDetachableParcelFileDescriptor.class)
    public void audioOutputAndConfigVarsReachTheEngine() throws Exception {
        Events a = join("m1");
        // These calls come before the dump starts, so the dump shows their values.
        a.connection.enableAudioOutput(false);
        a.connection.updateOnlineUsers(7);
        a.connection.setConfigIntVar(3, 42);

        File dump = new File(mFolder.getRoot(), "aec.dump");
        a.connection.startAECDump(dump.getPath());
        // Waits until the dump file has been written as far as the config vars line.
        await("dump", () -> AMRTCMediaConnectionAecDumpTest.read(dump).contains("configVars"));
        String text = AMRTCMediaConnectionAecDumpTest.read(dump);
        assertTrue(text, text.contains("speakerMute=true"));
        // updateOnlineUsers(7) shows up as var 1 next to the var 3 set directly, listed in key
        // order.
        assertTrue(text, text.contains("configVars {1=7, 3=42}"));
        a.connection.stopAECDump();
    }
}
