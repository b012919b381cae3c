/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a producer of video frames.
 */
package org.webrtc;

import android.content.Context;

/**
 * The library's interface also declares changeCaptureFormat and isScreencast.
 */
public interface VideoCapturer {
    /** Frames and start/stop go to observer; the helper may be null. */
    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
