/*
 * Owns a WebRTC EglBase that is created on construction and freed by release.
 */
package com.obravex.mediasdk.render;

import org.webrtc.EglBase;

public class AMRTCEglBase {


    public EglBase getWebrtcEglBase() {
        return mEglBase;
    }

    private EglBase mEglBase;

    public AMRTCEglBase() {
        this.mEglBase = EglBase.create();
    }

    /**
     * The surface is released before the context itself. The field is then nulled, so a second
     * release does nothing and getWebrtcEglBase returns null afterwards.
     */
    public void release() {
        if (mEglBase != null) {
            mEglBase.releaseSurface();
            mEglBase.release();
            mEglBase = null;
        }
    }


}
