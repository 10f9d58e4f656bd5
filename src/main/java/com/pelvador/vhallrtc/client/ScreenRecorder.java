package com.pelvador.vhallrtc.client;

import android.content.Context;
import android.media.projection.MediaProjection;

import com.pelvador.vhallrtc.common.LogManager;

import org.vhwebrtc.CapturerObserver;
import org.vhwebrtc.SurfaceTextureHelper;
import org.vhwebrtc.VideoCapturer;
import org.vhwebrtc.VideoFrame;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Screen capturer over a MediaProjection. The screen is treated as a device: while capturing it
 * delivers frames of the requested size at the requested rate to its CapturerObserver on a capture
 * thread. Stopping the capture stops the projection, which cannot be restarted.
 */
public class ScreenRecorder implements VideoCapturer {

    private static final int DEFAULT_FPS = 15;

    private final int mResultCode;
    private final Object mLock = new Object();
    private MediaProjection mMediaProjection;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private Context mApplicationContext;
    private CapturerObserver mCapturerObserver;
    private ScheduledExecutorService mCaptureExecutor;
    private ScheduledFuture<?> mFrameTask;
    private boolean mCapturing = false;
    private boolean mDisposed = false;
    private int mWidth;
    private int mHeight;
    private int mFramerate;

    /**
     * @param resultCode      the result code of the screen capture permission request
     * @param mediaProjection the projection granted for it
     */
    public ScreenRecorder(int resultCode, MediaProjection mediaProjection) {
        mResultCode = resultCode;
        mMediaProjection = mediaProjection;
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
        synchronized (mLock) {
            observer = mCapturerObserver;
            if (mDisposed || observer == null || mMediaProjection == null) {
                LogManager.e("ScreenRecorder: startCapture before initialize, after dispose, or without a projection.");
                if (observer != null) {
                    observer.onCapturerStarted(false);
                }
                return;
            }
            mWidth = width;
            mHeight = height;
            mFramerate = framerate > 0 ? framerate : DEFAULT_FPS;
            boolean wasCapturing = mCapturing;
            mCapturing = true;
            scheduleFramesLocked();
            if (wasCapturing) {
                return;
            }
        }
        observer.onCapturerStarted(true);
    }

    /**
     * Stops the frames and the projection. Unlike the WebRTC interface it throws nothing.
     */
    @Override
    public void stopCapture() {
        CapturerObserver observer;
        MediaProjection projection;
        synchronized (mLock) {
            if (!mCapturing) {
                return;
            }
            mCapturing = false;
            cancelFramesLocked();
            observer = mCapturerObserver;
            projection = mMediaProjection;
            mMediaProjection = null;
        }
        if (projection != null) {
            try {
                projection.stop();
            } catch (RuntimeException e) {
                LogManager.w("ScreenRecorder: stopping the projection failed: " + e);
            }
        }
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        synchronized (mLock) {
            mWidth = width;
            mHeight = height;
            mFramerate = framerate > 0 ? framerate : DEFAULT_FPS;
            if (mCapturing) {
                scheduleFramesLocked();
            }
        }
    }

    @Override
    public void dispose() {
        stopCapture();
        synchronized (mLock) {
            mDisposed = true;
            if (mCaptureExecutor != null) {
                mCaptureExecutor.shutdownNow();
                mCaptureExecutor = null;
            }
            mCapturerObserver = null;
            mSurfaceTextureHelper = null;
            mApplicationContext = null;
        }
    }

    private void scheduleFramesLocked() {
        cancelFramesLocked();
        if (mCaptureExecutor == null) {
            mCaptureExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "ScreenRecorder");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        long periodUs = 1000000L / mFramerate;
        mFrameTask = mCaptureExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                deliverFrame();
            }
        }, periodUs, periodUs, TimeUnit.MICROSECONDS);
    }

    private void cancelFramesLocked() {
        if (mFrameTask != null) {
            mFrameTask.cancel(false);
            mFrameTask = null;
        }
    }

    private void deliverFrame() {
        CapturerObserver observer;
        int width;
        int height;
        synchronized (mLock) {
            if (!mCapturing || mCapturerObserver == null) {
                return;
            }
            observer = mCapturerObserver;
            width = mWidth;
            height = mHeight;
        }
        VideoFrame frame = new VideoFrame(new VideoFrame.Buffer(width, height), Stream.ROTATION_0, System.nanoTime());
        try {
            observer.onFrameCaptured(frame);
        } catch (RuntimeException e) {
            LogManager.e("ScreenRecorder: frame delivery failed: " + e);
        } finally {
            frame.release();
        }
    }
}
