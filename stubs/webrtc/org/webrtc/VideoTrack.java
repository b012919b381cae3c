/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a video track of the stand-in engine. Frames
 * handed to it reach its sinks while it is enabled and live.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> mSinks = new CopyOnWriteArrayList<>();
    /** A local track fed by a source, or a remote track fed by its peer connection. */
    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        // A null sink is ignored here, while the library's addSink throws
        // IllegalArgumentException.
        if (sink != null && !mSinks.contains(sink)) {
            mSinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        mSinks.remove(sink);
    }

    /** Hands a frame to the sinks (the engine's own path: source or peer connection). */
    void onFrame(VideoFrame frame) {
        if (!enabled() || state() != State.LIVE) {
            return;
        }
        for (VideoSink sink : mSinks) {
            sink.onFrame(frame);
        }
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    @Override
    public void dispose() {
        mSinks.clear();
        super.dispose();
    }
}
