/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a video source. Frames its capturer hands to
 * getCapturerObserver() are scaled down to the adaptOutputFormat size (orientation kept), thinned
 * to its frame rate, and passed to the source's tracks.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    private final List<VideoTrack> mTracks = new CopyOnWriteArrayList<>();
    private volatile int mWidth;
    private volatile int mHeight;
    private volatile int mFps;
    private long mLastFrameNs;

    private final CapturerObserver mObserver = new CapturerObserver() {
        // Only logs here; the library's observer also sets the source's state from success, and
        // takes it out of live on stop.
        @Override
        public void onCapturerStarted(boolean success) {
            Logging.d("VideoSource", "Capturer started: " + success);
        }

        @Override
        public void onCapturerStopped() {
            Logging.d("VideoSource", "Capturer stopped");
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            deliver(frame);
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return mObserver;
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }

    void addTrack(VideoTrack track) {
        mTracks.add(track);
    }

    private void deliver(VideoFrame frame) {
        if (state() != State.LIVE) {
            return;
        }
        long ts = frame.getTimestampNs();
        int fps = mFps;
        if (fps > 0 && mLastFrameNs != 0 && ts - mLastFrameNs < 900_000_000L / fps) {
            return;
        }
        mLastFrameNs = ts;
        int w = frame.getRotatedWidth();
        int h = frame.getRotatedHeight();
        int aw = mWidth;
        int ah = mHeight;
        if (aw > 0 && ah > 0) {
            if ((aw > ah) != (w > h)) {
                aw = mHeight;
                ah = mWidth;
            }
            double scale = Math.min(1.0, Math.min((double) w / aw, (double) h / ah));
            w = (int) Math.round(aw * scale);
            h = (int) Math.round(ah * scale);
        }
        int rotation = frame.getRotation();
        VideoFrame out = rotation % 180 == 0 ? new VideoFrame(w, h, rotation, ts)
                : new VideoFrame(h, w, rotation, ts);
        for (VideoTrack track : mTracks) {
            if (track.state() == MediaStreamTrack.State.ENDED) {
                mTracks.remove(track);
            } else {
                track.onFrame(out);
            }
        }
    }

    @Override
    public void dispose() {
        mTracks.clear();
        super.dispose();
    }
}
