/*
 * Stand-in for the maker's WebRTC build (org.webrtc): an EGL base. The stand-in draws no pixels,
 * so it only hands out its context until released.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context mContext = new Context() {
    };
    private volatile boolean mReleased;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (mReleased) {
            throw new IllegalStateException("EglBase released");
        }
        return mContext;
    }

    /**
     * Empty here; the library's EglBase destroys its EGL surface.
     */
    public void releaseSurface() {
    }

    public void release() {
        mReleased = true;
    }
}
