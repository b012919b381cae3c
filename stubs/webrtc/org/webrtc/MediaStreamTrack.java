/*
 * Stand-in for the maker's WebRTC build (org.webrtc), which no registry serves and whose native
 * code cannot load on the JVM: a track of the in-process stand-in engine.
 */
package org.webrtc;

public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum State { LIVE, ENDED }

    private final String mId;
    private volatile boolean mEnabled = true;
    private volatile State mState = State.LIVE;

    MediaStreamTrack(String id) {
        mId = id;
    }

    public String id() {
        return mId;
    }

    public abstract String kind();

    public boolean enabled() {
        return mEnabled;
    }

    /** Returns whether the enabled state changed. */
    public boolean setEnabled(boolean enable) {
        boolean changed = mEnabled != enable;
        mEnabled = enable;
        return changed;
    }

    public State state() {
        return mState;
    }

    /**
     * Only marks the track ENDED; the SDK's dispose frees the native track.
     */
    public void dispose() {
        mState = State.ENDED;
    }
}
