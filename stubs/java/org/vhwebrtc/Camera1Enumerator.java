// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// It reports a fixed pair of cameras (one back, one front) instead of asking the device.
package org.vhwebrtc;

public class Camera1Enumerator {

    private static final String BACK_CAMERA = "Camera 0, Facing back, Orientation 90";
    private static final String FRONT_CAMERA = "Camera 1, Facing front, Orientation 270";

    private final boolean mCaptureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        mCaptureToTexture = captureToTexture;
    }

    public String[] getDeviceNames() {
        return new String[]{BACK_CAMERA, FRONT_CAMERA};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(deviceName);
    }
}
