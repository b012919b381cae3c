/*
 * Builds and owns one WebRTC PeerConnectionFactory together with its local audio and camera media,
 * and drives them from a single background thread. init or initForDetect creates that thread and
 * builds the factory on it, then reports through OnFactoryInitListener. After that, callers create
 * peer connections and local streams. The stream and track methods run on the caller's thread,
 * while AEC dumps, config variables, camera switching and teardown are queued on the executor. The
 * capturer, video source, audio source, factory and log sink are all held in fields, so each
 * rebuild disposes the previous one. release() tears everything down on the executor and then
 * shuts it down.
 */
package com.obravex.mediasdk.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obravex.mediasdk.connection.AMRTCMediaConnectionConfig;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.log.AMRTCWebrtcLoggable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CallSessionFileRotatingLogSink;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.Logging;
import org.webrtc.MediaConfigureParamters;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Holds at most one capturer, one video source and one audio source at a time, shared by every
 * stream it creates. Either init or initForDetect must have run first, because mExecutor and
 * mFactory are only set there.
 */
public class AMRTCMediaFactory {
    private static final String TAG = "AMRTCMediaFactory";
    private static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";

    /**
     * Set only by init; initForDetect releases its own module right away and leaves this field
     * untouched. It stays null when audio is disabled outside congress mode.
     */
    private AudioDeviceModule mAudioDeviceModule;
    private AudioSource mAudioSource;
    private AMRTCMediaConnectionConfig mConnectionConfig;
    /**
     * Updated by startCameraCapture and stopCameraCapture; isCameraOpen also needs mVideoCapturer
     * to be non-null.
     */
    private boolean mIsCameraOpen = false;
    private PeerConnectionFactory mFactory;
    private CameraEnumerator mCameraEnumerator;
    private VideoSource mVideoSource;
    private VideoCapturer mVideoCapturer;
    /**
     * A single thread, so queued tasks run one after another in submission order; release relies
     * on this when it shuts the thread down.
     */
    private ExecutorService mExecutor;
    /**
     * The last size and frame rate given to createVideoTrackWithTrackId, reused by
     * startCameraCapture. All three are 0 until that method runs.
     */
    private int mWidth, mHeight, mFps;
    /**
     * Created only by init, and only when external storage is mounted; disposed on re-init and in
     * release.
     */
    private CallSessionFileRotatingLogSink mCallSessionFileRotatingLogSink;

    /**
     * onInitSuccess is called on the executor thread once mFactory is assigned, not on the thread
     * that called init.
     */
    public interface OnFactoryInitListener {
        void onInitSuccess();

    }

    /**
     * A lighter setup than init: no hardware video acceleration, software codecs only, no media
     * configs, no file log sink and no EGL context. Calling it again shuts down the old executor
     * and builds a new factory without disposing the old one.
     */
    public void initForDetect(final AMRTCMediaConnectionConfig mediaConnectionConfig,
                              final OnFactoryInitListener factoryInitListener) {
        mConnectionConfig = mediaConnectionConfig;
        if (mExecutor != null) {
            AMRTCLogger.warn(TAG, " executor  hasn't been released ");
            mExecutor.shutdown();
        }
        // The field trials are computed on the caller's thread, so the config is read before the
        // task is queued.
        mExecutor = Executors.newSingleThreadExecutor();
        final String fieldTrials = getFieldTrials(mediaConnectionConfig);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(
                        mediaConnectionConfig.getContext());
                builder.setFieldTrials(fieldTrials)
                        .setEnableVideoHwAcceleration(false)
                        .setEnableInternalTracer(true);
                PeerConnectionFactory.initialize(builder.createInitializationOptions());
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                // The same mask value and disabled network monitor are used in init, so both
                // setups see the same networks.
                options.networkIgnoreMask = 1 << 4;
                options.disableNetworkMonitor = true;
                VideoEncoderFactory encoderFactory = new SoftwareVideoEncoderFactory();
                VideoDecoderFactory decoderFactory = new SoftwareVideoDecoderFactory();
                // This may be null when audio is disabled outside congress mode, and the builder
                // then gets no module.
                AudioDeviceModule audioDeviceModule = createJavaAudioDevice(mediaConnectionConfig);
                mFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setAudioDeviceModule(audioDeviceModule)
                        .setVideoDecoderFactory(decoderFactory)
                        .setVideoEncoderFactory(encoderFactory)
                        .createPeerConnectionFactory();
                // The factory holds its own reference to the module.
                if (audioDeviceModule != null) {
                    audioDeviceModule.release();
                }
                // Runs on the executor thread after the factory exists, so code in the callback
                // can already use createPeerConnectionWithConfiguration.
                factoryInitListener.onInitSuccess();
            }
        });
    }

    /**
     * Mutes or unmutes the speaker through the module kept by init; it does nothing when no module
     * was stored.
     */
    public void enableAudioOutput(boolean enabled){
        if (mAudioDeviceModule != null){
            mAudioDeviceModule.setSpeakerMute(!enabled);
        }
    }
    /**
     * Full setup. It queues a task that initializes WebRTC globals, optionally opens a rotating
     * file log, chooses hardware or software codecs from MediaConfigureParamters flags, builds the
     * factory with the kept audio module, and then calls the listener. The config must provide an
     * EGL base, because its context is read unconditionally when the factory is given its hardware
     * acceleration options.
     */
    public void init(final AMRTCMediaConnectionConfig mediaConnectionConfig, final OnFactoryInitListener factoryInitListener) {
        mConnectionConfig = mediaConnectionConfig;
        if (mExecutor != null) {
            AMRTCLogger.warn(TAG, " executor  hasn't been released ");
            mExecutor.shutdown();
        }
        mExecutor = Executors.newSingleThreadExecutor();
        final String fieldTrials = getFieldTrials(mediaConnectionConfig);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(
                        mediaConnectionConfig.getContext());
                builder.setFieldTrials(fieldTrials)
                        .setEnableVideoHwAcceleration(mediaConnectionConfig.isEnableVideoHwAcceleration())
                        .setEnableInternalTracer(true);
                // Media configs are passed to the initializer only when non-empty, but they are
                // still logged below even when empty or null.
                final String mediaConfig = mediaConnectionConfig.getMediaConfigs();
                if(!TextUtils.isEmpty(mediaConfig)){
                    builder.setMediaConfigs(mediaConfig);
                }
                PeerConnectionFactory.initialize(builder.createInitializationOptions());
                Map<String, String> params = new HashMap<>();
                params.put("fieldTrials", fieldTrials);
                params.put("webrtcVersion", PeerConnectionFactory.getSdkVersion());
                params.put("mediaConfig", mediaConfig);
                AMRTCLogger.event("conference", "ConnectionConfig", params);
                // The constant is the string Environment.getExternalStorageState reports for
                // mounted storage, so the file log is skipped on any other state.
                if ("mounted".equals(Environment.getExternalStorageState())) {
                    File externalFilesDir = null;
                    try {
                        externalFilesDir = new File(Environment.getExternalStorageDirectory() + "/webrtc");
                        if (!externalFilesDir.exists())
                            externalFilesDir.mkdirs();
                        // Rotating files in <external storage>/webrtc, capped at 10 * 1024 * 1024
                        // = 10,485,760 bytes. Any failure is only logged, and init goes on without
                        // the file log. A sink left by an earlier init is disposed first.
                        if (mCallSessionFileRotatingLogSink != null) {
                            mCallSessionFileRotatingLogSink.dispose();
                        }
                        mCallSessionFileRotatingLogSink = new CallSessionFileRotatingLogSink(externalFilesDir.getPath(), 10 * 1024 * 1024, Logging.Severity.LS_INFO, mediaConnectionConfig.isLoggerEnable());
                    } catch (Exception e) {
                        AMRTCLogger.warn(TAG, " create local session file failed");
                    }
                }
                // The accumulated loggable is capped at the configured byte count; release stops
                // it only if the same flag is still on at that time.
                if(MediaConfigureParamters.webrtcSlsLogEnabled()){
                    PeerConnectionFactory.startAccumulatedLoggable(AMRTCWebrtcLoggable.getInstance(), MediaConfigureParamters.webrtcSlsLogMaxBytes());
                }
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                options.networkIgnoreMask = 1 << 4;
                options.disableNetworkMonitor = true;
                VideoEncoderFactory encoderFactory;
                // A hardware H.264 encoder factory needs the shared EGL context, while the
                // software branch needs none.
                if(MediaConfigureParamters.hardwareEncode264Enabled()) {
                    encoderFactory = new DefaultVideoEncoderFactory(mediaConnectionConfig.getEglBase().getWebrtcEglBase().getEglBaseContext(), false, false);
                }else{
                    encoderFactory = new SoftwareVideoEncoderFactory();
                }
                VideoDecoderFactory decoderFactory;
                if(MediaConfigureParamters.hardwareDecoder264Enabled()) {
                    decoderFactory = new DefaultVideoDecoderFactory(null);
                }else{
                    decoderFactory = new SoftwareVideoDecoderFactory();
                }
                // Kept in a field, unlike in initForDetect, so that enableAudioOutput can reach it
                // later and release can free it.
                mAudioDeviceModule = createJavaAudioDevice(mediaConnectionConfig);
                mFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setAudioDeviceModule(mAudioDeviceModule)
                        .setVideoDecoderFactory(decoderFactory)
                        .setVideoEncoderFactory(encoderFactory)
                        .createPeerConnectionFactory();
                // The same EGL context is passed for both the encoder and the decoder side.
                mFactory.setVideoHwAccelerationOptions(mediaConnectionConfig.getEglBase().getWebrtcEglBase().getEglBaseContext(),
                        mediaConnectionConfig.getEglBase().getWebrtcEglBase().getEglBaseContext());
                AMRTCLogger.debug(TAG, "webrtc version:" + PeerConnectionFactory.getSdkVersion());
                factoryInitListener.onInitSuccess();
            }
        });
    }

    /**
     * Joins field-trial entries into one string. For example, with congress mode off and BWE
     * enabled it returns
     * "HowlingSuppression/Enabled/WebRTC-Audio-ABWENoTWCC/Enabled/WebRTC-Audio-SendSideBwe/Enabled/".
     * Exactly one of the first two entries is present, and the allocator trial is appended only
     * when BWE is disabled.
     */
    private String getFieldTrials(AMRTCMediaConnectionConfig connectionConfig) {
        String fieldTrials = "";
        if( connectionConfig.isCongressMode()){
            fieldTrials += "AliMeeting-Congress/Enabled/";
        }else {
            fieldTrials += "HowlingSuppression/Enabled/";
        }
        // These two audio trials are appended in every mode.
        fieldTrials += "WebRTC-Audio-ABWENoTWCC/Enabled/";
        fieldTrials += "WebRTC-Audio-SendSideBwe/Enabled/";
        if (!connectionConfig.isEnableBWE()) {
            fieldTrials += "AliMeeting-BWE-AllocatorIgnoreBWE/Enabled/";
        }
        return fieldTrials;
    }

    /**
     * Congress mode is checked first, so it returns a stereo module even when isAudioEnable() is
     * false. Otherwise it returns null when audio is disabled, or a mono module with hardware echo
     * cancelling and noise suppression turned on.
     */
    AudioDeviceModule createJavaAudioDevice(AMRTCMediaConnectionConfig connectionConfig) {
        // Enable/disable HW Acoustic Echo Canceler.
        if( connectionConfig.isCongressMode() ){
            // Hardware echo cancelling and noise suppression are off here, and both input and
            // output are stereo.
            return JavaAudioDeviceModule.builder(connectionConfig.getContext())
                    .setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false)
                    .setAudioRecordErrorCallback(null)
                    .setAudioTrackErrorCallback(null)
                    .setUseStereoInput(true)
                    .setUseStereoOutput(true)
                    .createAudioDeviceModule();
        }else if( !connectionConfig.isAudioEnable()){
            // Returning null leaves the factory without a custom audio module, and leaves
            // mAudioDeviceModule null after init.
            AMRTCLogger.debug(TAG, " disable audio module");
            return null;
        }else {
            return JavaAudioDeviceModule.builder(connectionConfig.getContext())
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .setAudioRecordErrorCallback(null)
                    .setAudioTrackErrorCallback(null)
                    .createAudioDeviceModule();
        }
    }

    public void stopPreview() {
    }

    public void stopCameraCapture() {
        stopCameraCapture(false);
    }

    /**
     * Stops capture and clears the open flag. The capturer is disposed and dropped only when
     * release is true, so the public stopCameraCapture() keeps it for a later startCameraCapture.
     */
    private void stopCameraCapture(boolean release) {
        if (mVideoCapturer != null) {
            try {
                mVideoCapturer.stopCapture();
            } catch (InterruptedException e) {
                AMRTCLogger.error(TAG, "stop capture failed", e);
            }
            // The flag is cleared even when stopCapture was interrupted.
            mIsCameraOpen = false;
            if (release) {
                mVideoCapturer.dispose();
                mVideoCapturer = null;
            }
        }
    }

    /**
     * Restarts the kept capturer with the size and rate saved by createVideoTrackWithTrackId;
     * without a capturer it does nothing and the flag stays unchanged.
     */
    public void startCameraCapture() {
        if (mVideoCapturer != null) {
            mVideoCapturer.startCapture(mWidth, mHeight, mFps);
            mIsCameraOpen = true;
        }
    }

    public void stopScreenCapture() {
    }


    public MediaStream createScreenStreamWithId(String streamId) {
        mFactory.createLocalMediaStream(streamId);
        return null;
    }

    /**
     * Runs on the caller's thread and returns null only when there is no factory or the stream
     * cannot be created. A failed audio or video track is only logged, so the returned stream may
     * lack that track.
     */
    public MediaStream createVideoStreamWithId(String streamId,
                                               boolean hasAudio,
                                               boolean hasVideo,
                                               boolean useBeauty,
                                               boolean useBackCamera,
                                               int vWidth,
                                               int vHeight,
                                               int fps, CameraVideoCapturer.CameraEventsHandler eventHandler) {
        if (mFactory == null) {
            AMRTCLogger.error(TAG, " create video stream but factory is null");
            return null;
        }
        MediaStream mediaStream = mFactory.createLocalMediaStream(streamId);
        if (mediaStream == null) {
            AMRTCLogger.error(TAG, " create local video stream null with id " + streamId);
            return null;
        }
        if (hasAudio) {
            MediaConstraints audioConstraints = new MediaConstraints();
            AMRTCLogger.debug(TAG, "create audio processing");
            // Every audio processing key is set as mandatory with value "true".
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            // A source left by an earlier call is disposed first.
            if (mAudioSource != null) {
                mAudioSource.dispose();
            }
            mAudioSource = mFactory.createAudioSource(audioConstraints);
            AudioTrack audioTrack = mFactory.createAudioTrack(streamId, mAudioSource);
            if (audioTrack != null) {
                audioTrack.setEnabled(true);
                mediaStream.addTrack(audioTrack);
            } else {
                AMRTCLogger.error(TAG, " create audio track failed");
            }
        }
        if (hasVideo) {
            // The video track id is the stream id plus "v", for example "cam1" gives "cam1v",
            // while the audio track reuses the stream id itself.
            VideoTrack videoTrack = createVideoTrackWithTrackId(String.format("%sv", streamId), useBackCamera, vWidth, vHeight, useBeauty, fps, eventHandler);
            if (videoTrack != null) {
                mediaStream.addTrack(videoTrack);
            } else {
                AMRTCLogger.error(TAG, " create video track failed");
            }
        }
        return mediaStream;
    }

    /**
     * Returns true as soon as the task is queued; failing to open the file is only logged on the
     * executor thread.
     */
    public boolean startAecDump(final String filePath, final int limitFileSize) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file is created if missing and truncated if it exists.
                    ParcelFileDescriptor dumpFileDescriptor =
                            ParcelFileDescriptor.open(
                                    new File(filePath), ParcelFileDescriptor.MODE_READ_WRITE
                                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                    // detachFd hands the raw descriptor to the factory, and the
                    // ParcelFileDescriptor no longer owns it.
                    mFactory.startAecDump(dumpFileDescriptor.detachFd(), limitFileSize);
                } catch (IOException e) {
                    AMRTCLogger.error(TAG, "Can not open aecdump file", e);
                }
            }
        });
        return true;
    }

    /**
     * Queued behind any pending startAecDump, so a start followed by a stop runs in that order.
     */
    public void stopAecDump() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mFactory.stopAecDump();
            }
        });
    }

    public void startPlayAudio(final String filePath) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Teardown runs on the executor so that it follows any queued work. It frees the audio source,
     * stops and disposes the capturer, then disposes the video source, the factory, the audio
     * module and the log sink, in that order, and finally stops the tracer.
     */
    public void release() {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (mAudioSource != null) {
                    mAudioSource.dispose();
                    mAudioSource = null;
                }
                stopCameraCapture(true);
                mCameraEnumerator = null;
                if (mVideoSource != null) {
                    mVideoSource.dispose();
                    mVideoSource = null;
                }
                mConnectionConfig = null;
                if (mFactory != null) {
                    mFactory.dispose();
                    mFactory = null;
                }
                if (mAudioDeviceModule != null) {
                    mAudioDeviceModule.release();
                    mAudioDeviceModule = null;
                }
                if (mCallSessionFileRotatingLogSink != null) {
                    mCallSessionFileRotatingLogSink.dispose();
                    mCallSessionFileRotatingLogSink = null;
                }
                PeerConnectionFactory.shutdownInternalTracer();
                if(MediaConfigureParamters.webrtcSlsLogEnabled()){
                    PeerConnectionFactory.stopAccumulatedLoggable();
                }
            }
        });
        // shutdown lets the teardown task already queued run to completion, and clearing the field
        // means a later init will not log the unreleased executor warning.
        if (mExecutor != null && !mExecutor.isShutdown()) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    public void webrtcFileStop() {
        //Java层没有实现
    }

    /**
     * mFactory is checked on the caller's thread to avoid queuing work when there is no factory.
     * It is checked again inside the task, because a release queued earlier may have cleared it by
     * the time the task runs.
     */
    public void setConfigIntVar(final int key,final int value) {
        if (mFactory != null) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (mFactory != null) {
                        AMRTCLogger.debug(TAG, "setConfigIntVar key:" + key + " value:" + value);
                        mFactory.setConfigVar(key, value);
                    }
                }
            });
        }
    }

    public void setBeautyConfig(boolean isOpen) {
        //TODO java层没有实现
    }

    public String getComputerModel() {
        return "";
    }

    /**
     * True only while a capturer exists and startCameraCapture has run since the last stop.
     */
    public boolean isCameraOpen() {
        return mVideoCapturer != null && mIsCameraOpen;
    }

    /**
     * Delegates straight to the factory, so it needs init or initForDetect to have completed.
     */
    public PeerConnection createPeerConnectionWithConfiguration(PeerConnection.RTCConfiguration configuration,
                                                                MediaConstraints mediaConstraints,
                                                                PeerConnection.Observer observer) {
        return mFactory.createPeerConnection(configuration, mediaConstraints, observer);
    }

    public int getConfigIntVar(int key) {
        //TODO java层没有实现
        return 0;
    }

    /**
     * Runs on the caller's thread. The first call creates a capturer for the requested camera;
     * later calls reuse and stop the existing one, so useBackCamera and eventHandler only apply to
     * the first call. A new video source is built each time and capture restarts at the new size
     * and rate.
     */
    public VideoTrack createVideoTrackWithTrackId(String trackId,
                                                  boolean useBackCamera,
                                                  int vWidth,
                                                  int vHeight,
                                                  boolean beautyFlag,
                                                  int fps, CameraVideoCapturer.CameraEventsHandler eventHandler) {
        if (mVideoCapturer == null) {
            mVideoCapturer = createVideoCapture(mConnectionConfig.getContext(), useBackCamera, eventHandler);
        } else {
            try {
                mVideoCapturer.stopCapture();
            } catch (InterruptedException e) {
                AMRTCLogger.error(TAG, "stop capture failed");
            }
        }
        if (mVideoCapturer == null) {
            AMRTCLogger.error(TAG, "create video  capture failed");
            return null;
        }
        // The source is created from the capturer before capture starts. The size and rate are
        // saved so startCameraCapture can restart with the same values. A source left by an
        // earlier call is disposed first.
        if (mVideoSource != null) {
            mVideoSource.dispose();
        }
        mVideoSource = mFactory.createVideoSource(mVideoCapturer);
        // The source scales or drops frames to this size and rate, whatever the camera delivers.
        mVideoSource.adaptOutputFormat(vWidth, vHeight, fps);
        mWidth = vWidth;
        mHeight = vHeight;
        mFps = fps;
        // Capture starts before the track is created, using the values saved just above.
        startCameraCapture();
        VideoTrack videoTrack = mFactory.createVideoTrack(trackId, mVideoSource);
        videoTrack.setEnabled(true);
        return videoTrack;
    }

    /**
     * Camera2 is used only when the device supports it and the config asks for texture capture;
     * every other case uses Camera1 with the texture flag. The enumerator is cached and replaced
     * only when the needed kind changes, and camera indexes elsewhere refer to its device list.
     */
    private VideoCapturer createVideoCapture(final Context context, boolean useBackCamera, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (Camera2Enumerator.isSupported(context) && mConnectionConfig.isCaptureToTexture()) {
            if (mCameraEnumerator == null || !(mCameraEnumerator instanceof Camera2Enumerator)) {
                mCameraEnumerator = new Camera2Enumerator(context);
            }
            return createCameraCapture(mCameraEnumerator, useBackCamera, eventsHandler);
        } else {
            if (mCameraEnumerator == null || !(mCameraEnumerator instanceof Camera1Enumerator)) {
                mCameraEnumerator = new Camera1Enumerator(mConnectionConfig.isCaptureToTexture());
            }
            return createCameraCapture(mCameraEnumerator, useBackCamera, eventsHandler);
        }
    }

    /**
     * Two passes over the device names: first cameras with the requested facing, then all the
     * others. For example, with devices back "0" and front "1" and useBackCamera false, the first
     * pass returns a capturer for "1". Returns null when there are no devices or every
     * createCapturer call returns null.
     */
    private VideoCapturer createCameraCapture(CameraEnumerator enumerator, boolean useBackCamera, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        final String[] deviceNames = enumerator.getDeviceNames();
        AMRTCLogger.debug(TAG, "Looking for  cameras");
        if (useBackCamera) {
            // First, try to find back facing camera
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    AMRTCLogger.debug(TAG, "Creating back facing camera capturer.");
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
            // Back facing camera not found, try something else
            AMRTCLogger.debug(TAG, "Looking for other cameras.");
            // The fallback takes any camera that is not back facing, such as a front or external
            // camera.
            for (String deviceName : deviceNames) {
                if (!enumerator.isBackFacing(deviceName)) {
                    AMRTCLogger.debug(TAG, "Creating other camera capturer.");
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else {
            // First, try to find front facing camera
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    AMRTCLogger.debug(TAG, "Creating front facing camera capturer.");
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
            // Front facing camera not found, try something else
            AMRTCLogger.debug(TAG, "Looking for other cameras.");
            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    AMRTCLogger.debug(TAG, "Creating other camera capturer.");
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }
        // Reached only when no device produced a capturer; createVideoTrackWithTrackId then logs
        // and returns null.
        return null;
    }

    /**
     * Returns the position of the current camera in the cached enumerator's list. It returns -1
     * when the capturer is not a camera capturer, when there is no enumerator, or when the name is
     * not in the list.
     */
    public int getCurrentVideoInputIndex() {
        if (mVideoCapturer instanceof CameraVideoCapturer && mCameraEnumerator != null) {
            final CameraVideoCapturer cameraCapturer = (CameraVideoCapturer) mVideoCapturer;
            final String currentDeviceName = cameraCapturer.getCameraName();
            return Arrays.asList(mCameraEnumerator.getDeviceNames()).indexOf(currentDeviceName);
        }
        return -1;
    }

    public void changeVideoInputDevice(@Nullable SwitchDeviceCallBack callBack) {
        changeVideoInputDevice(-1, callBack);
    }

    /**
     * Queued on the executor. An index of 0 or more picks a device by position, wrapping with
     * modulo; any negative index lets the capturer pick the next camera itself. The callback is
     * only reached through the switch handler, so it is never called when there is no capturer or
     * it is not a camera capturer.
     */
    public void changeVideoInputDevice(final int index, @Nullable final SwitchDeviceCallBack callBack) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only a log line and an event are emitted here; the callback is not notified.
                if (mVideoCapturer == null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("warnMsg", "switch camera failed video capture is null");
                    AMRTCLogger.event(TAG, "switchVideoDeviceWarn", params);
                    AMRTCLogger.warn(TAG, "switch camera failed video capture is null");
                    return;
                }
                if (mVideoCapturer instanceof CameraVideoCapturer) {
                    final CameraVideoCapturer cameraCapturer = (CameraVideoCapturer) mVideoCapturer;
                    final CameraEnumerator enumerator = mCameraEnumerator;
                    String targetCameraName = null;
                    if(index >= 0 && enumerator != null){
                        final String[] deviceNames = mCameraEnumerator.getDeviceNames();
                        if(deviceNames != null && deviceNames.length > 0) {
                            // The modulo wraps indexes that are too large. For example, with 3
                            // devices an index of 4 selects device 1.
                            targetCameraName = deviceNames[index % deviceNames.length];
                        }
                    }
                    final String previousCameraName = cameraCapturer.getCameraName();
                    // No target name, because of a negative index, no enumerator or no devices,
                    // falls back to the capturer's own next-camera switch.
                    if(TextUtils.isEmpty(targetCameraName)) {
                        cameraCapturer.switchCamera(new CameraSwitchHandlerDelegate(previousCameraName, cameraCapturer, mCameraEnumerator, callBack));
                    }else{
                        cameraCapturer.switchCamera(targetCameraName, new CameraSwitchHandlerDelegate(previousCameraName, cameraCapturer, mCameraEnumerator, callBack));
                    }
                } else {
                    // As with a missing capturer, the callback is not notified here.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("warnMsg", "switch camera failed, video capture not camera capturer");
                    AMRTCLogger.event(TAG, "switchVideoDeviceWarn", params);
                }
            }
        });
    }

    public void changeAudioInputDevice(String deviceName) {
    }

    public void changeAudioOutputDevice(String deviceName) {
    }

    /**
     * currentIndex is the position of the camera in use after the attempt, or -1 when it cannot be
     * found.
     */
    public interface SwitchDeviceCallBack {
        void onDeviceSwitchCompleted(boolean succeed, int currentIndex, String errorMsg);
    }

    /**
     * Turns switch results into log events and a SwitchDeviceCallBack call. The capturer,
     * enumerator and callback are held weakly, so if the caller keeps no other reference to its
     * callback, it may be collected and the result silently dropped.
     */
    private static class CameraSwitchHandlerDelegate implements CameraVideoCapturer.CameraSwitchHandler {
        private String previousCameraName;
        /**
         * Left null when no callback was given; both handlers check for that before calling.
         */
        private WeakReference<SwitchDeviceCallBack> callBackDelegate = null;
        private WeakReference<CameraVideoCapturer> capturerInstance;
        private WeakReference<CameraEnumerator> cameraEnumerator;
        public CameraSwitchHandlerDelegate(String previousCameraName, CameraVideoCapturer capturer, CameraEnumerator cameraEnumerator, SwitchDeviceCallBack callBack) {
            this.previousCameraName = previousCameraName;
            this.cameraEnumerator = new WeakReference<>(cameraEnumerator);
            capturerInstance = new WeakReference<>(capturer);
            if (callBack != null) {
                callBackDelegate = new WeakReference<>(callBack);
            }
        }

        /**
         * The reported index comes from the capturer's current name, not from the cameraName
         * argument, and it is -1 if the capturer has been collected.
         */
        @Override
        public void onCameraSwitchDone(boolean isFrontCamera, String cameraName) {
            AMRTCLogger.info(TAG, "switch camera done " + isFrontCamera);
            CameraVideoCapturer capturer = capturerInstance.get();
            String afterCameraName = capturer != null ? capturer.getCameraName() : null;
            HashMap<String, String> params = new HashMap<>();
            params.put("before", previousCameraName);
            params.put("after", afterCameraName);
            AMRTCLogger.event(TAG, "switchVideoDevice", params);
            SwitchDeviceCallBack callBack = callBackDelegate == null ? null : callBackDelegate.get();
            if(callBack != null){
                callBack.onDeviceSwitchCompleted(true, mapCameraIndex(afterCameraName), null);
            }
        }

        @Override
        public void onCameraSwitchError(String errorDescription) {
            AMRTCLogger.error(TAG, "switch camera failed " + errorDescription);
            HashMap<String, String> params = new HashMap<>();
            params.put("warnMsg", errorDescription);
            AMRTCLogger.event(TAG, "switchVideoDeviceWarn", params);
            SwitchDeviceCallBack callBack = callBackDelegate == null ? null : callBackDelegate.get();
            // On error the index reflects whichever camera the capturer reports now, and is
            // reported with succeed false.
            CameraVideoCapturer capturer = capturerInstance.get();
            String afterCameraName = capturer != null ? capturer.getCameraName() : null;
            if(callBack != null){
                callBack.onDeviceSwitchCompleted(false, mapCameraIndex(afterCameraName), errorDescription);
            }
        }

        /**
         * Linear search of the enumerator's device names, returning the first exact match. For
         * example, names ["0","1"] and "1" give 1. It returns -1 for an empty name, a collected or
         * null enumerator, a null list, or no match.
         */
        private int mapCameraIndex(String cameraName){
            if(cameraEnumerator == null || TextUtils.isEmpty(cameraName)){
                return -1;
            }
            final CameraEnumerator enumerator = cameraEnumerator.get();
            if(enumerator == null){
                return -1;
            }
            final String[] deviceNames = enumerator.getDeviceNames();
            if(deviceNames == null){
                return -1;
            }
            int index = 0;
            for(String name : deviceNames){
                if(TextUtils.equals(name, cameraName)){
                    return index;
                }
                index++;
            }
            return -1;
        }
    }
}
