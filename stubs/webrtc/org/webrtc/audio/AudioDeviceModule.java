/*
 * Stand-in for the maker's WebRTC build (org.webrtc.audio): the device that plays and records audio.
 */
package org.webrtc.audio;

/**
 * The library's interface also declares setMicrophoneMute and getNativeAudioDeviceModulePointer.
 */
public interface AudioDeviceModule {
    void setSpeakerMute(boolean mute);

    void release();
}
