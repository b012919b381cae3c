/*
 * Stand-in for the maker's WebRTC build (org.webrtc): the stand-in's frames carry no pixels, so
 * this only names the capture thread it was made for.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    private final String mThreadName;

    private SurfaceTextureHelper(String threadName) {
        mThreadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    String getThreadName() {
        return mThreadName;
    }

    public void dispose() {
    }
}
