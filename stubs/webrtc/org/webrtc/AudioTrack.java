/*
 * Stand-in for the maker's WebRTC build (org.webrtc): an audio track of the stand-in engine.
 */
package org.webrtc;

/**
 * Built from a string id, with kind fixed to audio.
 */
public class AudioTrack extends MediaStreamTrack {
    /** A local or a remote track. */
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }
}
