/*
 * Stand-in for the maker's WebRTC build (org.webrtc): where a capturer reports its state and frames.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
