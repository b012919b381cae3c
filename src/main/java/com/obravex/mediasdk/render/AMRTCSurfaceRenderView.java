/*
 * SurfaceViewRenderer that also tracks whether it has been released and whether it should be
 * released automatically. The remaining AMRTCRenderView methods are met by ones inherited from
 * SurfaceViewRenderer.
 */
package com.obravex.mediasdk.render;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class AMRTCSurfaceRenderView extends SurfaceViewRenderer implements AMRTCRenderView {


    public AMRTCSurfaceRenderView(Context context) {
        super(context);
    }

    public AMRTCSurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Once set, this flag is never cleared, so a released view keeps reporting true.
     */
    private boolean isReleased = false;
    /**
     * Defaults to automatic release until setAutoRelease changes it.
     */
    private boolean autoRelease = true;

    @Override
    public void release() {
        // The flag is set before the renderer is torn down, so it already reads true while
        // super.release runs.
        isReleased = true;
        super.release();
    }

    @Override
    public boolean isReleased() {
        return isReleased;
    }

    @Override
    public boolean isAutoRelease() {
        return autoRelease;
    }

    @Override
    public void setAutoRelease(boolean autoRelease) {
        this.autoRelease = autoRelease;
    }

}
