/*
 * Wraps a WebRTC MediaStream together with the options it was built from, and manages the render
 * views that show its first video track. The constructor copies the options; initStream then asks
 * the connection's media factory to create the stream and passes itself as the camera events
 * handler. playWithView attaches views as sinks and sets mirroring, and checkLocalStreamRender
 * re-applies the mirror setting. stopPlay, stopPlayWithView and close detach views, and close also
 * stops local camera capture. Camera events are forwarded to the stream event callback.
 */
package com.obravex.mediasdk.stream;

import android.content.Context;
import android.view.View;

import com.obravex.mediasdk.connection.AMRTCMediaConnection;
import com.obravex.mediasdk.device.AMRTCMediaDeviceManager;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.render.AMRTCRenderView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

public class AMRTCMediaStream implements CameraVideoCapturer.CameraEventsHandler {
    private static final String TAG = "AMRTCMediaStream";

    private MediaStream mMediaStream;
    private String mStreamId;
    private boolean video;  //增加判断是否具有视频数据
    private boolean screen; //s是否支持屏幕分享
    private boolean audio; ///是否有音频数据
    /**
     * Views currently attached as sinks of the first video track. playWithView adds a view at most
     * once, and stopPlay empties the list.
     */
    private List<AMRTCRenderView> mRenderViews = new ArrayList<>();
    private int mWidth;
    private int mHeight;
    private int mFps;
    private boolean useBackCamera; ///使用后置摄像头 默认使用前置
    private boolean useBeauty;
    private boolean mLocal;
    private String mType;
    private boolean main;
    private String mDisplay;
    /**
     * Stays at NET_GRADE_VIDEO (3) until updateNetGrade stores another value, which is not checked
     * against the NetGrade range.
     */
    private int mNetGrade = NetGrade.NET_GRADE_VIDEO;
    private String mNetStatus = NetStatus.STATUS_NORMAL;
    private AMRTCMediaStreamEventCallback mStreamEventCallback;
    /**
     * Set only when initStream creates the stream through the factory; close clears it after
     * stopping camera capture.
     */
    private AMRTCMediaConnection mMediaConnection;

    public AMRTCMediaStream(AMRTCMediaStreamOptions options, AMRTCMediaStreamEventCallback callback) {
        this(options, null, callback);
    }

    /**
     * The mediaStream argument may be null, in which case initStream is expected to create the
     * stream.
     */
    public AMRTCMediaStream(AMRTCMediaStreamOptions options, MediaStream mediaStream, AMRTCMediaStreamEventCallback callback) {
        this.mMediaStream = mediaStream;
        this.mStreamEventCallback = callback;
        video = options.isVideo();
        audio = options.isAudio();
        screen = options.isScreen();
        useBackCamera = options.isUseBackCamera();
        mDisplay = options.getDisplay();
        mType = options.getMtype();
        mWidth = options.getvWidth();
        mFps = options.getvFps();
        useBeauty = options.isUseBeaty();
        mHeight = options.getvHeight();
        mLocal = options.isLocal();
        mStreamId = options.getId();
        // main ends up false only for screen streams, which decides what getType returns.
        if (!screen) {
            main = true;
        }
    }

    /**
     * The stream is created only when audio or video is requested and the connection has a media
     * factory; otherwise mMediaStream and mMediaConnection keep their current values.
     */
    public void initStream(AMRTCMediaConnection mediaConnection) {
        if ((audio || video) && mediaConnection != null && mediaConnection.getMediaFactory() != null) {
            mMediaConnection = mediaConnection;
            mMediaStream = mediaConnection.getMediaFactory().createVideoStreamWithId(mStreamId, audio, video, useBeauty, useBackCamera,
                    mWidth, mHeight, mFps, this);
        }
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onMediaStreamChange(this, AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess);
        }
    }


    /**
     * Each camera handler maps one WebRTC camera event to a CameraEvent value and drops any
     * description string; it does nothing when no callback was given.
     */
    @Override
    public void onCameraError(String errorDescription) {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraError);
        }
    }


    @Override
    public void onCameraDisconnected() {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraDisconnected);
        }
    }


    @Override
    public void onCameraFreezed(String errorDescription) {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraFreezed);
        }
    }


    @Override
    public void onCameraOpening(String cameraName) {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraOpening);
        }
    }


    @Override
    public void onFirstFrameAvailable() {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.FirstFrameAvailable);
        }
    }


    @Override
    public void onCameraClosed() {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraClosed);
        }
    }


    /**
     * 获取媒体流
     *
     * @return
     */
    public MediaStream getMediaStream() {
        return mMediaStream;
    }

    /**
     * 是否有屏幕数据
     *
     * @return
     */
    public boolean isHasScreen() {
        return this.screen;
    }

    /**
     * 是否有视频数据
     *
     * @return
     */
    public boolean isHasVideo() {
        return this.video;
    }

    public String getStreamId() {
        return mStreamId;
    }

    /**
     * 是否是本地流
     *
     * @return
     */
    public boolean isLocal() {
        return mLocal;
    }


    /**
     * 更新网络质量
     *
     * @param grade
     */
    public void updateNetGrade(int grade) {
        mNetGrade = grade;
    }

    public int getNetGrade() {
        return mNetGrade;
    }

    public String getNetStatus() {
        return mNetStatus;
    }

    public void updateNetStatus(String status) {
        mNetStatus = status;
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface NetStatus {
        String STATUS_DISCONNECT = "DISCONNECTED";
        String STATUS_WEAK = "WEAK";
        String STATUS_NORMAL = "NORMAL";
    }


    /***
     * 停止播放
     **/
    public void stopPlay() {
        // With no stream or no video track, views cannot be unhooked from a track, so they are
        // only released. Otherwise each view is first removed as a sink. In both branches only
        // views whose isAutoRelease is true are released, and then the list is cleared.
        if (mRenderViews.size() > 0) {
            if (mMediaStream == null || mMediaStream.videoTracks.size() == 0) {
                for (AMRTCRenderView renderView : mRenderViews) {
                    AMRTCLogger.info(TAG, "release render view");
                    if (renderView.isAutoRelease()) {
                        renderView.release();
                    }
                }
                mRenderViews.clear();
                return;
            }
            VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
            // Returning here leaves mRenderViews unchanged.
            if (videoTrack == null) return;
            for (AMRTCRenderView renderView : mRenderViews) {
                videoTrack.removeSink(renderView);
                AMRTCLogger.info(TAG, "release render view");
                if (renderView.isAutoRelease()) {
                    renderView.release();
                }

            }
            mRenderViews.clear();
        }
    }

    public void stopPreview() {
    }

    /**
     * Does nothing unless the stream has a video track. A view already in the list, by equals, is
     * ignored. Local streams shown in an Android View are mirrored unless the current camera is a
     * back camera, and the camera index falls back to 0 when no factory is available. Local sinks
     * that are not Views are always mirrored, and remote streams are never mirrored.
     */
    public void playWithView(AMRTCRenderView view) {
        if (mMediaStream != null && mMediaStream.videoTracks.size() > 0) {
            VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
            if (videoTrack == null) {
                AMRTCLogger.warn(TAG, "can't find view track");
                return;
            }
            AMRTCLogger.info(TAG, mMediaStream.getId() + " playWithView " + view.hashCode());
            int index = mRenderViews.indexOf(view);
            if (index == -1) {
                mRenderViews.add(view);
                videoTrack.addSink(view);
                AMRTCLogger.debug(TAG, "add video sink " + view);
                if (isLocal()) {
                    if (view instanceof View) {
                        int cameraIndex = 0;
                        if (mMediaConnection != null && mMediaConnection.getMediaFactory() != null) {
                            cameraIndex = mMediaConnection.getMediaFactory().getCurrentVideoInputIndex();
                        }
                        Context context = ((View) view).getContext();
                        if (AMRTCMediaDeviceManager.isBackCamera(context, cameraIndex)) {
                            view.setMirror(false);
                        } else {
                            view.setMirror(true);
                        }
                    } else {
                        view.setMirror(true);//surface view default mirror
                    }
                    AMRTCLogger.warn(TAG, "set local mirror");
                } else {
                    view.setMirror(false);
                }
            }
        }
    }

    /**
     * Recomputes mirroring for every attached view from the current camera index: front camera
     * gives mirrored, back camera gives not mirrored. Unlike playWithView, this also applies to
     * sinks that are not Views, and remote streams are skipped.
     */
    public void checkLocalStreamRender(Context context) {
        if (!isLocal()) {
            return;
        }
        int cameraIndex = 0;
        if (mMediaConnection != null && mMediaConnection.getMediaFactory() != null) {
            cameraIndex = mMediaConnection.getMediaFactory().getCurrentVideoInputIndex();
        }
        boolean isBackCamera = AMRTCMediaDeviceManager.isBackCamera(context, cameraIndex);
        for (AMRTCRenderView view : mRenderViews) {
            if (view != null) {
                view.setMirror(!isBackCamera);
            }
        }
    }

    /**
     * 停止媒体播放和预览
     */
    public void stopAllPlayView() {
        // Views are detached and released as stopPlay does.
        stopPlay();
    }

    /**
     * 停止播放
     */
    public void stopPlayWithView(AMRTCRenderView view) {
        // Exceptions from removeSink are swallowed, and the view still leaves the list. The view
        // is not released here, unlike in stopPlay. Without a video track the view stays in the
        // list.
        if (view != null && mMediaStream != null && mMediaStream.videoTracks.size() > 0) {
            try {
                VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
                videoTrack.removeSink(view);
                AMRTCLogger.info(TAG, mMediaStream.getId() + " stop play view " + view);
            } catch (Exception e) {
            }
            mRenderViews.remove(view);
        }
    }


    /**
     * Constant false; the useBeauty option is only passed to the factory in initStream.
     */
    public boolean getBeautyFlag() {
        return false;
    }


    /**
     * Returns the live list, so changes the caller makes affect what stopPlay and
     * checkLocalStreamRender act on.
     */
    public List<AMRTCRenderView> getVideoSink() {
        return mRenderViews;
    }


    /**
     * Yields "main" for every stream built without screen and "screen" otherwise; the mType option
     * plays no part.
     */
    public String getType() {

        if (main) {
            return "main";
        } else if (screen) {
            return "screen";
        }
        return null;
    }


    public boolean isMain() {
        return main;
    }

    /**
     * Replaces the stream without moving sinks, so views already in mRenderViews are not attached
     * to the new tracks.
     */
    public void setMediaStream(MediaStream mediaStream) {
        this.mMediaStream = mediaStream;
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface NetGrade {
        /**
         * Ordered from audio only (0) to HD video (5); higher means better quality.
         */
        int NET_GRADE_AUDIO = 0;
        int NET_GRADE_VERY_WEAK_VIDEO = 1;
        int NET_GRADE_WEAK_VIDEO = 2;
        int NET_GRADE_VIDEO = 3;
        int NET_GRADE_GOOD_VIDEO = 4;
        int NET_GRADE_HD_VIDEO = 5;
    }

    /**
     * Views are detached first. Camera capture is stopped only for local video streams that still
     * hold a connection with a factory. Clearing the connection afterwards means a second close
     * skips stopCameraCapture.
     */
    public void close() {
        stopPlay();
        if (isLocal() && video && mMediaConnection != null && mMediaConnection.getMediaFactory() != null) {
            mMediaConnection.getMediaFactory().stopCameraCapture();
            mMediaConnection = null;
        }
    }
}
