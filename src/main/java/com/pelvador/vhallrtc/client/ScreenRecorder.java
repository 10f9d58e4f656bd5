package com.pelvador.vhallrtc.client;

import android.media.projection.MediaProjection;

import com.pelvador.vhallrtc.common.LogManager;

/**
 * Screen capturer over a MediaProjection. The screen is treated as a device, like the camera: it
 * delivers frames of the requested size at the requested rate to its CapturerObserver. Stopping
 * the capture stops the projection, which cannot be restarted.
 */
public class ScreenRecorder extends VHCameraCapturer {

    private MediaProjection mMediaProjection;

    /**
     * @param resultCode      the result code of the screen capture permission request
     * @param mediaProjection the projection granted for it
     */
    public ScreenRecorder(int resultCode, MediaProjection mediaProjection) {
        super(null, null, false);
        mMediaProjection = mediaProjection;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (mMediaProjection == null) {
            LogManager.e("ScreenRecorder: startCapture without a projection.");
            return;
        }
        super.startCapture(width, height, framerate);
    }

    /**
     * Stops the frames and the projection. Unlike the WebRTC interface it throws nothing.
     */
    @Override
    public void stopCapture() {
        super.stopCapture();
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }
}
