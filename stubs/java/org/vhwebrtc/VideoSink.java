// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
package org.vhwebrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
