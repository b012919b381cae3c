/*
 * Stand-in for the maker's WebRTC build (org.webrtc): receiver of video frames.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
