/*
 * Stand-in for the maker's WebRTC build (org.webrtc): writes the engine's log messages at or above
 * a severity to numbered files in a folder, starting a new file when the current one would pass
 * the size. Nothing is written when it is created disabled.
 */
package org.webrtc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Here maxFileSize caps each file and old files are never removed, so disk use keeps growing; the
 * library's sink keeps its whole set of rotated files within that size.
 */
public class CallSessionFileRotatingLogSink {
    private final File mDir;
    private final long mMaxFileSize;
    private final Logging.Severity mSeverity;
    private final String mPrefix = "webrtc_" + System.currentTimeMillis() + "_";
    private final Loggable mReceiver = this::write;
    private FileOutputStream mOut;
    private long mSize;
    private int mIndex;

    public CallSessionFileRotatingLogSink(String dirPath, int maxFileSize, Logging.Severity severity,
            boolean enable) {
        mDir = new File(dirPath);
        mMaxFileSize = maxFileSize;
        mSeverity = severity;
        if (enable) {
            mDir.mkdirs();
            Logging.addReceiver(mReceiver);
        }
    }

    private synchronized void write(String message, Logging.Severity severity, String tag) {
        if (severity.ordinal() < mSeverity.ordinal() || severity == Logging.Severity.LS_NONE) {
            return;
        }
        byte[] line = (System.currentTimeMillis() + " " + severity + " " + tag + ": " + message + "\n")
                .getBytes(StandardCharsets.UTF_8);
        try {
            if (mOut != null && mSize > 0 && mSize + line.length > mMaxFileSize) {
                mOut.close();
                mOut = null;
            }
            if (mOut == null) {
                mOut = new FileOutputStream(new File(mDir, mPrefix + mIndex++ + ".log"));
                mSize = 0;
            }
            mOut.write(line);
            mSize += line.length;
        } catch (IOException e) {
            mOut = null;
        }
    }

    public synchronized void dispose() {
        Logging.removeReceiver(mReceiver);
        try {
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException ignored) {
            // nothing left to write
        }
        mOut = null;
    }
}
