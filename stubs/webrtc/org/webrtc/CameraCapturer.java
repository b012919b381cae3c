/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a camera of a CameraEnumerator. Once
 * initialized and started it sends blank frames of the asked size at the asked rate from its own
 * thread, and reports the camera's life to its CameraEventsHandler.
 */
package org.webrtc;

import android.content.Context;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class CameraCapturer implements CameraVideoCapturer {
    private static final String TAG = "CameraCapturer";
    private final CameraEnumerator mEnumerator;
    private final CameraEventsHandler mEvents;
    private volatile String mCameraName;
    private volatile CapturerObserver mObserver;
    private ScheduledExecutorService mExecutor;
    private volatile Thread mThread;
    private volatile ScheduledFuture<?> mTask;
    private boolean mFirstFrame;

    CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler events) {
        mEnumerator = enumerator;
        mCameraName = cameraName;
        mEvents = events;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, Context context,
            CapturerObserver observer) {
        mObserver = observer;
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                mThread = t;
                return t;
            });
        }
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (mExecutor == null || mExecutor.isShutdown()) {
            throw new IllegalStateException("Capturer not initialized or disposed");
        }
        if (mTask != null) {
            return;
        }
        mExecutor.execute(() -> {
            if (mEvents != null) {
                mEvents.onCameraOpening(mCameraName);
            }
            Logging.d(TAG, "Opening camera " + mCameraName + " " + width + "x" + height + "@" + framerate);
            if (width <= 0 || height <= 0 || framerate <= 0) {
                mObserver.onCapturerStarted(false);
                if (mEvents != null) {
                    mEvents.onCameraError("Bad capture format " + width + "x" + height + "@" + framerate);
                }
            } else {
                mObserver.onCapturerStarted(true);
            }
        });
        if (width > 0 && height > 0 && framerate > 0) {
            mFirstFrame = true;
            mTask = mExecutor.scheduleAtFixedRate(() -> sendFrame(width, height),
                    0, 1_000_000_000L / framerate, TimeUnit.NANOSECONDS);
        }
    }

    private void sendFrame(int width, int height) {
        try {
            // Each frame is built only from the asked size and the current time, at a fixed timer
            // rate, while the library's capturer delivers the camera's own images as they arrive.
            mObserver.onFrameCaptured(new VideoFrame(width, height, 0, System.nanoTime()));
        } catch (RuntimeException e) {
            // A failing receiver must not end the periodic capture.
            Logging.e(TAG, "Frame receiver failed", e);
        }
        if (mFirstFrame) {
            mFirstFrame = false;
            if (mEvents != null) {
                mEvents.onFirstFrameAvailable();
            }
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Future<?> closed;
        synchronized (this) {
            if (mTask == null) {
                return;
            }
            mTask.cancel(false);
            mTask = null;
            closed = mExecutor.submit(() -> {
                mObserver.onCapturerStopped();
                Logging.d(TAG, "Camera closed " + mCameraName);
                if (mEvents != null) {
                    mEvents.onCameraClosed();
                }
            });
        }
        if (Thread.currentThread() != mThread) {
            try {
                closed.get();
            } catch (ExecutionException e) {
                Logging.e(TAG, "Closing camera failed", e);
            }
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (mExecutor != null) {
                mExecutor.shutdown();
            }
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        String[] names = mEnumerator.getDeviceNames();
        int index = Arrays.asList(names).indexOf(mCameraName);
        if (names.length < 2) {
            switchTo(null, handler, "No camera to switch to");
        } else {
            switchTo(names[(index + 1) % names.length], handler, null);
        }
    }

    @Override
    public void switchCamera(String cameraName, CameraSwitchHandler handler) {
        boolean known = Arrays.asList(mEnumerator.getDeviceNames()).contains(cameraName);
        switchTo(known ? cameraName : null, handler, "Unknown camera: " + cameraName);
    }

    private synchronized void switchTo(String name, CameraSwitchHandler handler, String error) {
        // The switch only changes the name and succeeds even when capture is not running, while
        // the library's CameraCapturer reopens the camera and reports a switch error when the
        // camera is not running.
        Runnable switcher = () -> {
            if (name == null) {
                Logging.w(TAG, error);
                if (handler != null) {
                    handler.onCameraSwitchError(error);
                }
                return;
            }
            mCameraName = name;
            if (mTask != null) {
                mFirstFrame = true;
                if (mEvents != null) {
                    mEvents.onCameraOpening(name);
                }
            }
            Logging.d(TAG, "Switched to camera " + name);
            if (handler != null) {
                handler.onCameraSwitchDone(mEnumerator.isFrontFacing(name), name);
            }
        };
        if (mExecutor == null || mExecutor.isShutdown()) {
            switcher.run();
        } else {
            mExecutor.execute(switcher);
        }
    }

    @Override
    public String getCameraName() {
        return mCameraName;
    }
}
