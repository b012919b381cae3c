/*
 * Stand-in for the maker's WebRTC build (org.webrtc): an audio track of the stand-in engine.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource mSource;

    /** A local track fed by a source, or a remote track (source null). */
    AudioTrack(String id, AudioSource source) {
        super(id);
        mSource = source;
    }

    AudioSource getSource() {
        return mSource;
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }
}
