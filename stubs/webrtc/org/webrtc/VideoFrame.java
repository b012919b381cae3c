/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a blank video frame, which only carries its
 * size, rotation and capture time.
 */
package org.webrtc;

/**
 * No pixel buffer: the library's frame wraps a Buffer and has getBuffer(), retain() and release().
 */
public class VideoFrame {
    private final int mWidth;
    private final int mHeight;
    private final int mRotation;
    private final long mTimestampNs;

    public VideoFrame(int width, int height, int rotation, long timestampNs) {
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mTimestampNs = timestampNs;
    }

    public int getRotatedWidth() {
        return mRotation % 180 == 0 ? mWidth : mHeight;
    }

    public int getRotatedHeight() {
        return mRotation % 180 == 0 ? mHeight : mWidth;
    }

    public int getRotation() {
        return mRotation;
    }

    public long getTimestampNs() {
        return mTimestampNs;
    }
}
