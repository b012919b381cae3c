/*
 * Runs one two-party call end to end under Robolectric. A single back camera is registered with
 * the camera shadows, and two connections join a local SignalingServer. The first connection
 * publishes a camera-and-mic stream; the second waits for the remote stream, subscribes to it and
 * renders it into a frame-counting view. All progress is driven by waitFor, which pumps the main
 * looper, so callbacks posted there run only while a wait is in progress. The order publish,
 * remote-added, subscribe, media-ready, play must hold, because each step reads what the previous
 * one produced.
 */
package com.obravex.mediasdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.signaling.SignalingServer;

/**
 * The SDK in one call: two members join the signaling stand-in, the first publishes its camera and
 * mic, the second subscribes and plays the stream in a view, then both hang up. Robolectric is the
 * Android host (its camera shadow supplies the one camera). Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSdkExample {

    /**
     * Robolectric's application context, used for the camera service, both connection configs and
     * the render view.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void call() throws Exception {
        // Cameras must be registered before any stream opens one; without this the shadowed camera
        // lists are empty.
        addCamera();
        // try-with-resources closes the server after both members hang up, and also if any step
        // throws.
        try (SignalingServer server = new SignalingServer()) {
            // One EGL context is shared by both connections and the render view, so received
            // frames are drawn with the same context. It is released last, after both disconnects.
            AMRTCEglBase eglBase = new AMRTCEglBase();
            // Filled by bob's callback when a remote stream is announced. Alice passes null, so
            // her stream events are only printed.
            AtomicReference<AMRTCMediaStream> remote = new AtomicReference<>();
            AMRTCMediaConnection alice = connect(server, eglBase, "alice", null);
            AMRTCMediaConnection bob = connect(server, eglBase, "bob", remote);

            // A local stream with both audio and video, captured at 640x480 and 15 fps.
            AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder()
                    .local(true).audio(true).video(true).id("alice-cam").mtype("main").display("Alice")
                    .vWidth(640).vHeight(480).vFps(15).build();
            AMRTCMediaStream camera = new AMRTCMediaStream(options, null);
            // The stream is initialised against alice's connection before publishStream is called,
            // the order the example follows.
            camera.initStream(alice);
            alice.publishStream(camera);

            // Waits until bob's RemoteStreamAdded callback has stored the stream. If it never
            // arrives, waitFor still returns after 10 s and remote.get() is null.
            waitFor(() -> remote.get() != null);
            bob.subscribeStream(remote.get());
            // Subscribing completes asynchronously; the stream is played only once it has its
            // underlying media stream.
            waitFor(() -> remote.get().getMediaStream() != null);

            AtomicInteger frames = new AtomicInteger();
            // The anonymous view subclass counts each frame before the normal rendering, so the
            // test can tell that frames are arriving.
            AMRTCSurfaceRenderView view = new AMRTCSurfaceRenderView(mContext) {
                @Override
                public void onFrame(VideoFrame frame) {
                    frames.incrementAndGet();
                    super.onFrame(frame);
                }
            };
            // The renderer is initialised with the EGL context of eglBase. Its events only print
            // the first frame and any size change.
            view.init(eglBase.getWebrtcEglBase().getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    System.out.println("[bob] first frame rendered");
                }

                @Override
                public void onFrameResolutionChanged(int width, int height, int rotation) {
                    System.out.println("[bob] frame size " + width + "x" + height);
                }
            });
            remote.get().playWithView(view);
            // 15 frames is about one second at the 15 fps requested above; waitFor gives up after
            // 10 s regardless.
            waitFor(() -> frames.get() >= 15);
            System.out.println("[bob] frames rendered: " + frames.get());

            alice.disconnect();
            bob.disconnect();
            // The condition is true at once, so this pumps the main looper exactly once, plus a 20
            // ms sleep. That lets disconnect callbacks run before the EGL context is released.
            waitFor(() -> true);
            eglBase.release();
        }
    }

    /**
     * Builds the param JSON a member joins with, creates its connection and waits for the
     * Connected event. When remote is not null, it receives each remote stream that is added.
     */
    private AMRTCMediaConnection connect(SignalingServer server, AMRTCEglBase eglBase, String member,
                                         AtomicReference<AMRTCMediaStream> remote) throws Exception {
        // regInfo is nested under rtcWsRegInfo, together with the server URL and
        // shouldRegisterBack.
        JSONObject regInfo = new JSONObject();
        regInfo.put("memberUuid", member);
        JSONObject wsRegInfo = new JSONObject();
        wsRegInfo.put("signalingServer", server.url());
        wsRegInfo.put("shouldRegisterBack", true);
        wsRegInfo.put("regInfo", regInfo);
        // mediaSid and traceId are derived from the member name, e.g. alice-media and alice-trace;
        // iceServices is left empty.
        JSONObject bizInfo = new JSONObject();
        bizInfo.put("mediaSid", member + "-media");
        bizInfo.put("traceId", member + "-trace");
        JSONObject param = new JSONObject();
        param.put("rtcWsRegInfo", wsRegInfo);
        param.put("bizInfo", bizInfo);
        param.put("bizHeader", new JSONObject());
        param.put("iceServices", new JSONArray());

        AMRTCMediaConnectionConfig config = new AMRTCMediaConnectionConfig.Builder()
                .context(mContext).eglBase(eglBase).dataChannelFlag(true).useSimulcast(true)
                .isOpenMic(true).isAudioEnable(true).useSpeakerLouder(true).build();
        // Set from the callback and polled by waitFor on the test thread, hence the atomic holder.
        AtomicReference<Boolean> connected = new AtomicReference<>(false);
        AMRTCMediaConnection connection = new AMRTCMediaConnection(new AMRTCMediaConnectionEventCallback() {
            @Override
            public void onRTCConnectionEvent(AMRTCMediaConnectionEvent event) {
                System.out.println("[" + member + "] " + event);
                if (event == AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected) {
                    connected.set(true);
                }
            }

            @Override
            public void onStreamEvent(AMRTCMediaStreamEvent event, AMRTCMediaStream stream) {
                System.out.println("[" + member + "] " + event + " " + stream.getStreamId());
                // Only RemoteStreamAdded is kept, and each new one overwrites the previous stream.
                if (remote != null && event == AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded) {
                    remote.set(stream);
                }
            }

            @Override
            public void onData(String data) {
                System.out.println("[" + member + "] data " + data);
            }

            @Override
            public void onRing(boolean isRing) {
            }

            @Override
            public void onHangUp(int code, String description) {
                System.out.println("[" + member + "] hang up " + code + " " + description);
            }

            @Override
            public void onSignalError(int error, String description) {
                System.out.println("[" + member + "] signal error " + error + " " + description);
            }
        }, param, config, null);
        connection.connect();
        // waitFor returns after 10 s even if Connected never came, and the connection is returned
        // either way.
        waitFor(connected::get);
        return connection;
    }

    /** One back camera, through Robolectric's camera shadows. */
    private void addCamera() {
        // Registers camera 0 in both APIs: Camera2 characteristics with a back-facing lens, and
        // legacy CameraInfo under the same id.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Lets the main looper run until the condition holds (10 s at most). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // do-while, so the looper is pumped at least once even when the condition already holds. A
        // timeout does not fail; it just returns.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }
}
