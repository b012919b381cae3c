/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a SurfaceView that takes video frames until
 * paused or released, reports the first frame and each resolution change to its RendererEvents (on
 * the thread that delivered the frame), and measures itself from the frame size and scaling type.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile RendererCommon.RendererEvents mEvents;
    private volatile boolean mReleased;
    private volatile boolean mMirror;
    private volatile float mMaxFps = Float.POSITIVE_INFINITY;
    private volatile RendererCommon.ScalingType mMatch = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private volatile RendererCommon.ScalingType mMismatch = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private volatile int mFrameWidth;
    private volatile int mFrameHeight;
    private int mFrameRotation;
    private boolean mFirstFrameRendered;
    private long mLastFrameNs;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        mEvents = events;
        mReleased = false;
        mFirstFrameRendered = false;
        mFrameWidth = 0;
        mFrameHeight = 0;
    }

    public void setMirror(boolean mirror) {
        // Only stored: the stub draws nothing, so mirroring has no visible effect, unlike the
        // library's renderer.
        mMirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        setScalingType(scalingType, scalingType);
    }

    public void setScalingType(RendererCommon.ScalingType matchOrientation,
            RendererCommon.ScalingType mismatchOrientation) {
        mMatch = matchOrientation;
        mMismatch = mismatchOrientation;
        post(this::requestLayout);
    }

    /** Renders at most fps frames a second; 0 pauses. */
    public void setFpsReduction(float fps) {
        mMaxFps = fps;
    }

    public void disableFpsReduction() {
        setFpsReduction(Float.POSITIVE_INFINITY);
    }

    public void pauseVideo() {
        setFpsReduction(0f);
    }

    public synchronized void release() {
        mReleased = true;
        mEvents = null;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        float fps = mMaxFps;
        long ts = frame.getTimestampNs();
        if (mReleased || fps <= 0f
                || (mFirstFrameRendered && ts - mLastFrameNs < (long) (1e9 / fps) * 9 / 10)) {
            return;
        }
        // The frame is only counted for size and events and never drawn, unlike the library's
        // renderer, which paints it through EGL.
        mLastFrameNs = ts;
        RendererCommon.RendererEvents events = mEvents;
        int w = frame.getRotatedWidth();
        int h = frame.getRotatedHeight();
        if (w != mFrameWidth || h != mFrameHeight || frame.getRotation() != mFrameRotation) {
            mFrameWidth = w;
            mFrameHeight = h;
            mFrameRotation = frame.getRotation();
            if (events != null) {
                boolean turned = mFrameRotation % 180 != 0;
                events.onFrameResolutionChanged(turned ? h : w, turned ? w : h, mFrameRotation);
            }
            post(this::requestLayout);
        }
        if (!mFirstFrameRendered) {
            mFirstFrameRendered = true;
            if (events != null) {
                events.onFirstFrameRendered();
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int maxW = getDefaultSize(Integer.MAX_VALUE, widthSpec);
        int maxH = getDefaultSize(Integer.MAX_VALUE, heightSpec);
        int fw = mFrameWidth;
        int fh = mFrameHeight;
        if (fw == 0 || fh == 0 || maxW == Integer.MAX_VALUE || maxH == Integer.MAX_VALUE) {
            setMeasuredDimension(maxW == Integer.MAX_VALUE ? 0 : maxW, maxH == Integer.MAX_VALUE ? 0 : maxH);
            return;
        }
        RendererCommon.ScalingType type = (fw > fh) == (maxW > maxH) ? mMatch : mMismatch;
        float scale = Math.min((float) maxW / fw, (float) maxH / fh);
        int w = Math.round(fw * scale);
        int h = Math.round(fh * scale);
        if (type == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
            w = maxW;
            h = maxH;
        } else if (type == RendererCommon.ScalingType.SCALE_ASPECT_BALANCED) {
            // BALANCED takes the midpoint of the fitted and full sizes here, while the library's
            // layout keeps at least a fixed fraction of the frame visible, so the measured sizes
            // differ.
            w = (w + maxW) / 2;
            h = (h + maxH) / 2;
        }
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
            w = maxW;
        }
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
            h = maxH;
        }
        setMeasuredDimension(w, h);
    }
}
