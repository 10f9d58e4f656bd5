// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
package org.vhwebrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
