// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// The capturer observer forwards each captured frame to the video tracks made from this source.
package org.vhwebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

    private final boolean mIsScreencast;
    private final List<VideoTrack> mTracks = new CopyOnWriteArrayList<>();
    private volatile boolean mCapturerRunning = false;

    private final CapturerObserver mCapturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            mCapturerRunning = success;
        }

        @Override
        public void onCapturerStopped() {
            mCapturerRunning = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : mTracks) {
                track.deliverFrame(frame);
            }
        }
    };

    public VideoSource(boolean isScreencast) {
        mIsScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return mCapturerObserver;
    }

    void addTrack(VideoTrack track) {
        mTracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        mTracks.remove(track);
    }
}
