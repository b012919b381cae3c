/*
 * Stand-in for the maker's WebRTC build (org.webrtc.audio): an audio device module that keeps the
 * settings it was built with and its speaker mute state; the stand-in plays and records no sound.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioRecordErrorCallback {
    }

    public interface AudioTrackErrorCallback {
    }

    private final Builder mSettings;
    private volatile boolean mSpeakerMute;

    private JavaAudioDeviceModule(Builder settings) {
        mSettings = settings;
    }

    public static Builder builder(Context context) {
        // The context is dropped; the library's builder keeps it to set up the audio devices.
        return new Builder();
    }

    public static class Builder {
        private boolean mHardwareAec;
        private boolean mHardwareNs;
        private boolean mStereoInput;
        private boolean mStereoOutput;

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            mHardwareAec = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            mHardwareNs = use;
            return this;
        }

        /**
         * The callback is ignored here; the library's builder stores it and reports recording
         * errors to it.
         */
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            return this;
        }

        public Builder setUseStereoInput(boolean stereo) {
            mStereoInput = stereo;
            return this;
        }

        public Builder setUseStereoOutput(boolean stereo) {
            mStereoOutput = stereo;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        mSpeakerMute = mute;
    }

    /** The stand-in holds no device, so there is nothing to free. */
    @Override
    public void release() {
    }

    @Override
    public String toString() {
        return "JavaAudioDeviceModule{hwAec=" + mSettings.mHardwareAec + ", hwNs=" + mSettings.mHardwareNs
                + ", stereoIn=" + mSettings.mStereoInput + ", stereoOut=" + mSettings.mStereoOutput
                + ", speakerMute=" + mSpeakerMute + "}";
    }
}
