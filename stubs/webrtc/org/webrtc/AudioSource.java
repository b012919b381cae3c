/*
 * Stand-in for the maker's WebRTC build (org.webrtc): an audio source made with its constraints.
 */
package org.webrtc;

public class AudioSource extends MediaSource {
    private final MediaConstraints mConstraints;

    AudioSource(MediaConstraints constraints) {
        mConstraints = constraints;
    }

    MediaConstraints getConstraints() {
        return mConstraints;
    }
}
