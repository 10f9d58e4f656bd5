/*
 * Generates timed VideoFrames for a CapturerObserver while keeping a selected camera name from a
 * Camera1Enumerator. startCapture and changeCaptureFormat store the size and rate and reschedule a
 * fixed-rate task on one lazily created daemon thread. That task calls deliverFrame, which copies
 * state under mLock and then calls the observer and events handler without holding the lock.
 * stopCapture cancels the task, switchCamera moves the name along the list, and dispose stops,
 * shuts the thread down and refuses any later start; every mutable field is read and written under
 * mLock.
 */
package com.pelvador.vhallrtc.client;

import android.content.Context;

import com.pelvador.vhallrtc.common.LogManager;

import org.vhwebrtc.Camera1Enumerator;
import org.vhwebrtc.CameraVideoCapturer;
import org.vhwebrtc.CapturerObserver;
import org.vhwebrtc.SurfaceTextureHelper;
import org.vhwebrtc.VideoFrame;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Camera capturer with beautify settings. The camera is treated as a device: the capturer keeps
 * its state (device, format, running, beautify) and, while capturing, delivers frames of the
 * requested size at the requested rate to its CapturerObserver on a capture thread. Camera events
 * go to the optional CameraEventsHandler.
 */
public class VHCameraCapturer implements CameraVideoCapturer {

    /**
     * Used whenever a rate of zero or less is asked for, so the frame period division never
     * divides by zero.
     */
    private static final int DEFAULT_FPS = 15;
    private static final int MAX_BEAUTIFY_LEVEL = 5;

    private final Camera1Enumerator mEnumerator;
    private final CameraEventsHandler mEventsHandler;
    private final boolean mCaptureToTexture;
    /**
     * Guards every mutable field below; both the public calls and the capture thread take it.
     */
    private final Object mLock = new Object();

    private String mDeviceName;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private Context mApplicationContext;
    private CapturerObserver mCapturerObserver;
    private ScheduledExecutorService mCaptureExecutor;
    private ScheduledFuture<?> mFrameTask;
    private boolean mCapturing = false;
    private boolean mDisposed = false;
    /**
     * Cleared by a fresh start and by each switch, so onFirstFrameAvailable fires once after each
     * of them.
     */
    private boolean mFirstFrameReported = false;
    private int mWidth;
    private int mHeight;
    private int mFramerate;
    private boolean mBeautifyEnabled = false;
    private int mBeautifyLevel = 0;

    /**
     * @param deviceName       a name from {@link Camera1Enumerator#getDeviceNames()}; an unknown
     *                         name or null picks the first camera
     * @param eventsHandler    camera events, or null
     * @param captureToTexture whether frames would be captured to a texture
     */
    public VHCameraCapturer(String deviceName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        mEnumerator = new Camera1Enumerator(captureToTexture);
        mEventsHandler = eventsHandler;
        mCaptureToTexture = captureToTexture;
        String[] names = mEnumerator.getDeviceNames();
        // With no cameras at all the name stays null, which makes every later startCapture report
        // failure.
        if (deviceName != null && Arrays.asList(names).contains(deviceName)) {
            mDeviceName = deviceName;
        } else {
            mDeviceName = names.length > 0 ? names[0] : null;
        }
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        synchronized (mLock) {
            mSurfaceTextureHelper = surfaceTextureHelper;
            mApplicationContext = applicationContext;
            mCapturerObserver = capturerObserver;
        }
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        CapturerObserver observer;
        String deviceName;
        synchronized (mLock) {
            observer = mCapturerObserver;
            deviceName = mDeviceName;
            // Reports failure to whichever of observer and handler exist; nothing is scheduled in
            // this case.
            if (mDisposed || observer == null || deviceName == null) {
                LogManager.e("VHCameraCapturer: startCapture before initialize, after dispose, or without a camera.");
                if (observer != null) {
                    observer.onCapturerStarted(false);
                }
                if (mEventsHandler != null) {
                    mEventsHandler.onCameraError("Camera is not available.");
                }
                return;
            }
            // A second start while running only reschedules with the new format: it returns before
            // the events below and leaves the first-frame flag as it is.
            if (mCapturing) {
                LogManager.w("VHCameraCapturer: already capturing; the format is changed instead.");
            }
            mWidth = width;
            mHeight = height;
            // Example: 30 gives a 33333 µs period in scheduleFramesLocked; 0 or -1 becomes 15, a
            // 66666 µs period.
            mFramerate = framerate > 0 ? framerate : DEFAULT_FPS;
            boolean wasCapturing = mCapturing;
            mCapturing = true;
            scheduleFramesLocked();
            if (wasCapturing) {
                return;
            }
            // Cleared in the same locked block as the scheduling, so the capture thread cannot
            // deliver a frame in between and miss the first-frame report.
            mFirstFrameReported = false;
        }
        if (mEventsHandler != null) {
            mEventsHandler.onCameraOpening(deviceName);
        }
        observer.onCapturerStarted(true);
    }

    /**
     * Stops the frames and reports the stop. Unlike the WebRTC interface it throws nothing.
     */
    @Override
    public void stopCapture() {
        CapturerObserver observer;
        synchronized (mLock) {
            // Makes repeated stops, including the one inside dispose, report onCapturerStopped and
            // onCameraClosed at most once per start.
            if (!mCapturing) {
                return;
            }
            mCapturing = false;
            cancelFramesLocked();
            observer = mCapturerObserver;
        }
        if (observer != null) {
            observer.onCapturerStopped();
        }
        if (mEventsHandler != null) {
            mEventsHandler.onCameraClosed();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        synchronized (mLock) {
            mWidth = width;
            mHeight = height;
            mFramerate = framerate > 0 ? framerate : DEFAULT_FPS;
            // While stopped the values are only stored, and the next startCapture replaces them
            // with its own arguments.
            if (mCapturing) {
                scheduleFramesLocked();
            }
        }
    }

    @Override
    public void dispose() {
        // Runs first and takes the lock itself, so the stop callbacks fire before the references
        // below are dropped.
        stopCapture();
        synchronized (mLock) {
            mDisposed = true;
            if (mCaptureExecutor != null) {
                // Interrupts any delivery in progress; mDisposed stays true, so startCapture
                // refuses from here on.
                mCaptureExecutor.shutdownNow();
                mCaptureExecutor = null;
            }
            mCapturerObserver = null;
            mSurfaceTextureHelper = null;
            mApplicationContext = null;
        }
    }

    /**
     * Moves to the next camera in the enumerator's list (back and front alternate).
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        // Read before taking the lock; the same array is used for the size check and the index
        // lookup.
        String[] names = mEnumerator.getDeviceNames();
        String next;
        boolean capturing;
        synchronized (mLock) {
            if (mDisposed) {
                reportSwitchError(switchEventsHandler, "Camera capturer is disposed.");
                return;
            }
            if (names.length < 2) {
                reportSwitchError(switchEventsHandler, "No camera to switch to.");
                return;
            }
            // Cycles through the list: with two names, index 0 gives 1 and 1 gives 0; a name no
            // longer listed gives -1 and so names[0].
            int index = Arrays.asList(names).indexOf(mDeviceName);
            next = names[(index + 1) % names.length];
            mDeviceName = next;
            capturing = mCapturing;
            mFirstFrameReported = false;
        }
        // The frame task is left running as it is; only the opening event is reported, and only
        // while capturing.
        if (capturing && mEventsHandler != null) {
            mEventsHandler.onCameraOpening(next);
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(mEnumerator.isFrontFacing(next));
        }
    }

    public void setEnableBeautify(boolean enable) {
        synchronized (mLock) {
            mBeautifyEnabled = enable;
        }
    }

    /**
     * Beautify strength, clamped to 0..5; 0 turns the effect off.
     */
    public void setBeautifyLevel(int level) {
        synchronized (mLock) {
            // Example: -3 gives 0, 9 gives 5, 3 stays 3.
            mBeautifyLevel = Math.max(0, Math.min(MAX_BEAUTIFY_LEVEL, level));
        }
    }

    private void reportSwitchError(CameraSwitchHandler handler, String error) {
        LogManager.e("VHCameraCapturer: " + error);
        if (handler != null) {
            handler.onCameraSwitchError(error);
        }
    }

    private void scheduleFramesLocked() {
        // Cancels any earlier task so a format change never leaves two tasks sending frames.
        cancelFramesLocked();
        // The thread is created once and reused across stops and restarts until dispose shuts it
        // down; as a daemon it does not keep the process alive.
        if (mCaptureExecutor == null) {
            mCaptureExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "VHCameraCapturer");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        long periodUs = 1000000L / mFramerate;
        // The first frame comes one period after scheduling, not at once.
        mFrameTask = mCaptureExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                deliverFrame();
            }
        }, periodUs, periodUs, TimeUnit.MICROSECONDS);
    }

    private void cancelFramesLocked() {
        if (mFrameTask != null) {
            // false lets a delivery already running finish; deliveries that start after the stop
            // end at deliverFrame's own mCapturing check.
            mFrameTask.cancel(false);
            mFrameTask = null;
        }
    }

    private void deliverFrame() {
        CapturerObserver observer;
        boolean first;
        int width;
        int height;
        synchronized (mLock) {
            // Checked again under the lock because the task can still fire after stopCapture or
            // dispose.
            if (!mCapturing || mCapturerObserver == null) {
                return;
            }
            observer = mCapturerObserver;
            width = mWidth;
            height = mHeight;
            // Read and set in one locked step so only one delivery reports the first frame.
            first = !mFirstFrameReported;
            mFirstFrameReported = true;
        }
        if (first && mEventsHandler != null) {
            mEventsHandler.onFirstFrameAvailable();
        }
        VideoFrame frame = new VideoFrame(new VideoFrame.Buffer(width, height), Stream.ROTATION_0, System.nanoTime());
        try {
            observer.onFrameCaptured(frame);
        } catch (RuntimeException e) {
            LogManager.e("VHCameraCapturer: frame delivery failed: " + e);
        } finally {
            // Released whether or not the observer succeeded.
            frame.release();
        }
    }
}
