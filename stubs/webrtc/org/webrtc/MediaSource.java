/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a source of a track's media.
 */
package org.webrtc;

public abstract class MediaSource {
    /**
     * The SDK's enum also has INITIALIZING and MUTED.
     */
    public enum State { LIVE, ENDED }

    private volatile State mState = State.LIVE;

    public State state() {
        return mState;
    }

    public void dispose() {
        mState = State.ENDED;
    }
}
