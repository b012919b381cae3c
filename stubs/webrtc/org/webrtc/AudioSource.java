/*
 * Stand-in for the maker's WebRTC build (org.webrtc): an audio source of the stand-in engine.
 */
package org.webrtc;

/**
 * Carries no native handle or state.
 */
public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
