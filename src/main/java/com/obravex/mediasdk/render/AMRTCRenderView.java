/*
 * Video sink contract for render views, covering mirroring, frame-rate reduction, scaling, pausing
 * and release state. The two-argument setScalingType picks a scaling mode according to whether
 * frame and view orientations match.
 */
package com.obravex.mediasdk.render;

import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

public interface AMRTCRenderView extends VideoSink {

    void setMirror(boolean mirror);

    void release();

    void pauseVideo();

    boolean isReleased();

    boolean isAutoRelease();

    void setFpsReduction(float fpsReduction);

    void setAutoRelease(boolean autoRelease);

    void disableFpsReduction();

    void setScalingType(RendererCommon.ScalingType scalingType);

    void setScalingType(RendererCommon.ScalingType scalingTypeMatchOrientation, RendererCommon.ScalingType
            scalingTypeMismatchOrientation);
}
