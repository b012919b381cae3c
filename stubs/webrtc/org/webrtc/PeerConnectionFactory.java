/*
 * Stand-in for the maker's WebRTC build (org.webrtc): the engine's factory. It keeps what
 * initialize() and its builder were given, makes streams, sources, tracks and peer connections of
 * the in-process stand-in engine, and writes an AEC dump of the audio setup it was given.
 */
package org.webrtc;

import android.content.Context;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static final String TAG = "PeerConnectionFactory";
    private static volatile InitializationOptions sInitOptions;
    private static volatile boolean sTracing;
    private static Loggable sAccumulated;

    private final Options mOptions;
    private final AudioDeviceModule mAudioDeviceModule;
    private final Map<Integer, Integer> mConfigVars = new ConcurrentHashMap<>();
    private final List<AudioTrack> mAudioTracks = new CopyOnWriteArrayList<>();
    private volatile boolean mDisposed;
    private OutputStream mAecDump;
    private long mAecDumpLeft;
    private long mAecDumpStartMs;

    public static class InitializationOptions {
        final Context mContext;
        String mFieldTrials = "";
        String mMediaConfigs;
        boolean mVideoHwAcceleration = true;
        boolean mInternalTracer;

        private InitializationOptions(Context context) {
            mContext = context;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        public static class Builder {
            private final InitializationOptions mOptions;

            Builder(Context context) {
                mOptions = new InitializationOptions(context);
            }

            public Builder setFieldTrials(String fieldTrials) {
                mOptions.mFieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableVideoHwAcceleration(boolean enable) {
                mOptions.mVideoHwAcceleration = enable;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                mOptions.mInternalTracer = enable;
                return this;
            }

            public Builder setMediaConfigs(String mediaConfigs) {
                mOptions.mMediaConfigs = mediaConfigs;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return mOptions;
            }
        }
    }

    public static class Options {
        /** Bits of network adapter types whose interfaces are not used. */
        public int networkIgnoreMask;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options mOptions;
        private AudioDeviceModule mAudioDeviceModule;

        Builder() {
        }

        public Builder setOptions(Options options) {
            mOptions = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            mAudioDeviceModule = audioDeviceModule;
            return this;
        }

        /** The stand-in moves blank frames without coding them: the codec factories go unused. */
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (sInitOptions == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(this);
        }
    }

    private PeerConnectionFactory(Builder builder) {
        mOptions = builder.mOptions;
        mAudioDeviceModule = builder.mAudioDeviceModule;
        Logging.d(TAG, "Factory created: networkIgnoreMask=" + networkIgnoreMask() + ", adm="
                + mAudioDeviceModule);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void initialize(InitializationOptions options) {
        // Only stores the options and the tracer flag; unlike the real library, which loads the
        // native library and applies the field trials here, this stub loads nothing and applies
        // nothing.
        sInitOptions = options;
        sTracing = options.mInternalTracer;
        Logging.d(TAG, "Initialized: fieldTrials=" + options.mFieldTrials + ", mediaConfigs="
                + options.mMediaConfigs + ", videoHwAcceleration=" + options.mVideoHwAcceleration
                + ", internalTracer=" + sTracing);
    }

    static String getFieldTrials() {
        InitializationOptions options = sInitOptions;
        return options != null ? options.mFieldTrials : "";
    }

    static String getMediaConfigs() {
        InitializationOptions options = sInitOptions;
        return options != null ? options.mMediaConfigs : null;
    }

    public static String getSdkVersion() {
        return "stand-in-1.0";
    }

    /** Engine log messages reach loggable until their total size would pass maxBytes (<= 0: no cap). */
    public static synchronized void startAccumulatedLoggable(Loggable loggable, int maxBytes) {
        stopAccumulatedLoggable();
        AtomicLong left = new AtomicLong(maxBytes > 0 ? maxBytes : Long.MAX_VALUE);
        sAccumulated = (message, severity, tag) -> {
            if (left.addAndGet(-message.getBytes(StandardCharsets.UTF_8).length) >= 0) {
                loggable.onLogMessage(message, severity, tag);
            }
        };
        Logging.addReceiver(sAccumulated);
    }

    public static synchronized void stopAccumulatedLoggable() {
        if (sAccumulated != null) {
            Logging.removeReceiver(sAccumulated);
            sAccumulated = null;
        }
    }

    public static void shutdownInternalTracer() {
        if (sTracing) {
            sTracing = false;
            Logging.d(TAG, "Internal tracer stopped");
        }
    }

    private int networkIgnoreMask() {
        return mOptions != null ? mOptions.networkIgnoreMask : 0;
    }

    private void checkAlive() {
        if (mDisposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed");
        }
    }

    public MediaStream createLocalMediaStream(String label) {
        checkAlive();
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        // The constraints are ignored and a plain source comes back, whereas the real library
        // passes them to the native audio source to set up its audio processing.
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        AudioTrack track = new AudioTrack(id);
        mAudioTracks.add(track);
        return track;
    }

    /** The capturer is initialized to hand its frames to the new source. */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        checkAlive();
        VideoSource source = new VideoSource();
        if (capturer != null) {
            capturer.initialize(null, sInitOptions.mContext, source.getCapturerObserver());
        }
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkAlive();
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        checkAlive();
        Logging.d(TAG, "Creating peer connection");
        return new PeerConnection(config, constraints, observer, networkIgnoreMask());
    }

    public void setConfigVar(int key, int value) {
        mConfigVars.put(key, value);
        Logging.d(TAG, "Config var " + key + " = " + value);
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        // Only logs whether the two contexts are the same; the real library hands these EGL
        // contexts to its hardware video codec factories, but this stub keeps neither of them.
        Logging.d(TAG, "Video hw acceleration contexts set, shared=" + (localEglContext == remoteEglContext));
    }

    /**
     * Takes over the descriptor: writes the audio setup the engine was given (at most limitBytes,
     * <= 0 for no limit) and closes it at stopAecDump.
     */
    public synchronized boolean startAecDump(int fileDescriptor, int limitBytes) {
        stopAecDump();
        try {
            mAecDump = openDescriptor(fileDescriptor);
        } catch (IOException e) {
            Logging.e(TAG, "Cannot open aec dump descriptor " + fileDescriptor, e);
            return false;
        }
        mAecDumpLeft = limitBytes > 0 ? limitBytes : Long.MAX_VALUE;
        mAecDumpStartMs = System.currentTimeMillis();
        // The real library records binary data from its audio processing into the descriptor; this
        // stub writes these text lines of its own setup instead, and the limit is counted against
        // their UTF-8 bytes.
        StringBuilder dump = new StringBuilder("aecdump start ").append(mAecDumpStartMs)
                .append("\nfieldTrials ").append(getFieldTrials())
                .append("\nadm ").append(mAudioDeviceModule)
                .append("\nconfigVars ").append(mConfigVars).append('\n');
        for (AudioTrack track : mAudioTracks) {
            dump.append("track ").append(track.id()).append(" enabled=").append(track.enabled())
                    .append(" state=").append(track.state()).append('\n');
        }
        writeAecDump(dump.toString());
        return true;
    }

    public synchronized void stopAecDump() {
        if (mAecDump == null) {
            return;
        }
        writeAecDump("aecdump stop after " + (System.currentTimeMillis() - mAecDumpStartMs) + " ms\n");
        try {
            mAecDump.close();
        } catch (IOException e) {
            Logging.e(TAG, "Closing aec dump failed", e);
        }
        mAecDump = null;
    }

    private void writeAecDump(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int n = (int) Math.min(bytes.length, mAecDumpLeft);
        try {
            mAecDump.write(bytes, 0, n);
            mAecDumpLeft -= n;
        } catch (IOException e) {
            Logging.e(TAG, "Writing aec dump failed", e);
        }
    }

    /** A FileDescriptor set to the number (java.io opened to this module, see the pom's argLine). */
    private static OutputStream openDescriptor(int fd) throws IOException {
        try {
            FileDescriptor descriptor = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(descriptor, fd);
            return new FileOutputStream(descriptor);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("Cannot take over descriptor " + fd, e);
        }
    }

    public void dispose() {
        // Unlike the real library, which frees the native factory here, this stub only marks
        // itself disposed and closes any AEC dump; tracks and peer connections made earlier are
        // left alone.
        mDisposed = true;
        stopAecDump();
        Logging.d(TAG, "Factory disposed");
    }
}
