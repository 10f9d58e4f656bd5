// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
package org.vhwebrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * Camera events, reported by the capturer as the device opens, delivers and closes.
     */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    /**
     * Result of switchCamera.
     */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
