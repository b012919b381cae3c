/*
 * Shared setup for connection tests under Robolectric. Each test gets two shadow cameras (0 back,
 * 1 front), a fresh SignalingServer and one EGL context. Every connection created through open is
 * remembered, so stopServer can disconnect it before the server closes. Helpers build the param
 * JSON and config, join members, publish local streams and make frame-counting views. All waiting
 * goes through await, which idles the main looper between polls, because callbacks posted there
 * run only then.
 */
package com.obravex.mediasdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.connection.AMRTCMediaConnection;
import com.obravex.mediasdk.connection.AMRTCMediaConnectionConfig;
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent;
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEventCallback;
import com.obravex.mediasdk.connection.AMRTCMediaStreamEvent;
import com.obravex.mediasdk.render.AMRTCEglBase;
import com.obravex.mediasdk.render.AMRTCSurfaceRenderView;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.signaling.SignalingServer;

/**
 * Starts the signaling stand-in and joins AMRTCMediaConnections to it as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectionTestBase {

    protected Context mContext;
    protected SignalingServer mServer;
    protected AMRTCEglBase mEglBase;
    /**
     * Every connection made by open, including ones never connected, so teardown reaches all of
     * them.
     */
    private final List<AMRTCMediaConnection> mConnections = new ArrayList<>();

    @Before
    public void startServer() {
        mContext = RuntimeEnvironment.getApplication();
        // Two cameras, so code that picks a front or a back camera finds one of each.
        TestCameras.add(mContext, 0, false);
        TestCameras.add(mContext, 1, true);
        mServer = new SignalingServer();
        mEglBase = new AMRTCEglBase();
    }

    @After
    public void stopServer() {
        // Disconnect everything first, then idle once so posted callbacks run, and only then close
        // the server they talk to.
        for (AMRTCMediaConnection connection : mConnections) {
            connection.disconnect();
        }
        idle();
        mServer.close();
    }

    /** The param JSON of DESIGN.md for one member. */
    protected JSONObject param(String memberUuid, boolean shouldRegisterBack) {
        // memberUuid may be null. regInfo is then left empty and the derived strings become
        // media-null and trace-null, which a test uses for a register the server refuses.
        JSONObject regInfo = new JSONObject();
        if (memberUuid != null) {
            regInfo.put("memberUuid", memberUuid);
        }
        JSONObject wsRegInfo = new JSONObject();
        wsRegInfo.put("signalingServer", mServer.url());
        wsRegInfo.put("shouldRegisterBack", shouldRegisterBack);
        wsRegInfo.put("regInfo", regInfo);
        JSONObject bizInfo = new JSONObject();
        bizInfo.put("mediaSid", "media-" + memberUuid);
        bizInfo.put("traceId", "trace-" + memberUuid);
        // bizHeader carries the member name, so tests can check it is passed through on media
        // requests.
        JSONObject bizHeader = new JSONObject();
        bizHeader.put("member", memberUuid);
        JSONObject param = new JSONObject();
        param.put("rtcWsRegInfo", wsRegInfo);
        param.put("bizInfo", bizInfo);
        param.put("bizHeader", bizHeader);
        param.put("iceServices", new JSONArray());
        return param;
    }

    /**
     * Returned unbuilt, so a test can add options such as a connection mode before open builds it.
     */
    protected AMRTCMediaConnectionConfig.Builder config() {
        return new AMRTCMediaConnectionConfig.Builder()
                .context(mContext)
                .eglBase(mEglBase)
                .dataChannelFlag(true)
                .useSimulcast(true)
                .isOpenMic(true)
                .isAudioEnable(true);
    }

    /** A connection made with an app callback that records what it gets; not yet connected. */
    protected Events open(String memberUuid, AMRTCMediaConnectionConfig.Builder config, JSONObject param) {
        Events events = new Events();
        // The Events object is both the recorder and the callback given to the connection, and it
        // holds the connection, so tests reach both through one value.
        events.connection = new AMRTCMediaConnection(events, param, config.build(), null);
        mConnections.add(events.connection);
        return events;
    }

    /** Connects a member with the default config and waits for the Connected event. */
    protected Events join(String memberUuid) {
        return join(memberUuid, config());
    }

    protected Events join(String memberUuid, AMRTCMediaConnectionConfig.Builder config) {
        // shouldRegisterBack is true for joins made here.
        Events events = open(memberUuid, config, param(memberUuid, true));
        events.connection.connect();
        // Fails the test after 15 s if Connected never arrives.
        events.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
        return events;
    }

    /** A local camera + mic stream, made and published as an app does. */
    protected AMRTCMediaStream publish(Events events, String streamId) {
        AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder()
                .local(true).audio(true).video(true).id(streamId).mtype("main").display(streamId)
                .vWidth(640).vHeight(480).vFps(15).build();
        // initStream before publishStream, the order an app follows.
        AMRTCMediaStream stream = new AMRTCMediaStream(options, null);
        stream.initStream(events.connection);
        events.connection.publishStream(stream);
        return stream;
    }

    /** Polls the condition, letting the main looper run, for up to 15 s. */
    protected static void await(String what, BooleanSupplier condition) {
        // Unlike the example's waitFor, the condition is checked before any idle, and a timeout
        // fails the test instead of returning.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption becomes a test failure, since this method declares no checked
                // exceptions.
                throw new AssertionError(e);
            }
        }
    }

    /** Threads alive now that were not in before, named with one of the prefixes. */
    public static Set<Thread> threadsStartedSince(Set<Thread> before, String... prefixes) {
        // Takes a snapshot of all live threads, removes the earlier snapshot to leave only new
        // threads, then keeps those whose name starts with a given prefix. With no prefixes, every
        // thread is removed.
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        started.removeIf(t -> Arrays.stream(prefixes).noneMatch(t.getName()::startsWith));
        return started;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A render view that counts the frames handed to it and records its setMirror calls. */
    protected RecordingView view() {
        RecordingView view = new RecordingView(mContext);
        // Initialised with the shared EGL context and no renderer events.
        view.init(mEglBase.getWebrtcEglBase().getEglBaseContext(), null);
        return view;
    }

    /** Waits for three more frames in probe, attached to the same track; the views are to get none of them. */
    protected static void assertNoMoreFrames(RecordingView probe, RecordingView... views) {
        // Counts are taken before the probe waits, so only frames delivered during the wait are
        // compared.
        int[] before = new int[views.length];
        for (int i = 0; i < views.length; i++) {
            before[i] = views[i].frames.get();
        }
        probe.awaitFrames(3);
        // At most one extra frame per view is allowed: from 10, a count of 11 passes and 12 fails.
        for (int i = 0; i < views.length; i++) {
            // One frame may have been on its way when the view was detached.
            if (views[i].frames.get() > before[i] + 1) {
                fail("view " + i + " still gets frames: " + before[i] + " -> " + views[i].frames.get());
            }
        }
    }

    public static class RecordingView extends AMRTCSurfaceRenderView {
        public final AtomicInteger frames = new AtomicInteger();
        /**
         * Concurrent collections, so the test thread can read them while callbacks add to them.
         */
        public final List<Boolean> mirrors = new CopyOnWriteArrayList<>();

        public RecordingView(Context context) {
            super(context);
        }

        @Override
        public void setMirror(boolean mirror) {
            mirrors.add(mirror);
            super.setMirror(mirror);
        }

        @Override
        public void onFrame(VideoFrame frame) {
            frames.incrementAndGet();
            super.onFrame(frame);
        }

        /** The last mirror setting, null when none was made. */
        public Boolean mirror() {
            return mirrors.isEmpty() ? null : mirrors.get(mirrors.size() - 1);
        }

        public void awaitFrames(int count) {
            int start = frames.get();
            // The target is relative to the count at call time, e.g. with 7 frames so far and
            // count 3, it waits for 10.
            await(count + " frames", () -> frames.get() >= start + count);
        }
    }

    /** What the app callback received. */
    public static class Events implements AMRTCMediaConnectionEventCallback {
        public AMRTCMediaConnection connection;
        /**
         * streams and streamEvents are index-aligned: entry i of each comes from the same
         * callback.
         */
        public final List<AMRTCMediaConnectionEvent> events = new CopyOnWriteArrayList<>();
        public final List<AMRTCMediaStreamEvent> streamEvents = new CopyOnWriteArrayList<>();
        public final List<AMRTCMediaStream> streams = new CopyOnWriteArrayList<>();
        public final List<String> data = new CopyOnWriteArrayList<>();
        public final List<Boolean> rings = new CopyOnWriteArrayList<>();
        public final List<String> hangups = new CopyOnWriteArrayList<>();
        public final List<String> signalErrors = new CopyOnWriteArrayList<>();

        public void await(AMRTCMediaConnectionEvent event) {
            ConnectionTestBase.await(event.name(), () -> events.contains(event));
        }

        /** The stream of the latest such event. */
        public AMRTCMediaStream await(AMRTCMediaStreamEvent event) {
            ConnectionTestBase.await(event.name(), () -> streamEvents.contains(event));
            // Because the lists are aligned, the last index of the event gives its stream; if the
            // event came twice, the later stream is returned.
            return streams.get(streamEvents.lastIndexOf(event));
        }

        @Override
        public void onRTCConnectionEvent(AMRTCMediaConnectionEvent event) {
            events.add(event);
        }

        @Override
        public synchronized void onStreamEvent(AMRTCMediaStreamEvent streamEvent, AMRTCMediaStream stream) {
            streams.add(stream);
            streamEvents.add(streamEvent);
        }

        @Override
        public void onData(String message) {
            data.add(message);
        }

        @Override
        public void onRing(boolean isRing) {
            rings.add(isRing);
        }

        @Override
        public void onHangUp(int code, String disconnectDesc) {
            // Stored as code and description joined by a space, e.g. "10001 memberUuid missing",
            // which tests compare as one string.
            hangups.add(code + " " + disconnectDesc);
        }

        @Override
        public void onSignalError(int error, String description) {
            signalErrors.add(error + " " + description);
        }
    }
}
