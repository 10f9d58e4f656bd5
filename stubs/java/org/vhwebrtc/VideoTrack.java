// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// Frames that reach the track's source are handed to every sink while the track is enabled.
package org.vhwebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    /**
     * Nominal video bitrate used for the byte counter.
     */
    private static final int NOMINAL_BITRATE_KBPS = 500;

    private final VideoSource mSource;
    private final List<VideoSink> mSinks = new CopyOnWriteArrayList<>();
    private volatile int mLastFrameWidth = 0;
    private volatile int mLastFrameHeight = 0;

    public VideoTrack(String id, VideoSource source) {
        super(id, "video", NOMINAL_BITRATE_KBPS);
        mSource = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !mSinks.contains(sink)) {
            mSinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        mSinks.remove(sink);
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        mSinks.clear();
        if (mSource != null) {
            mSource.removeTrack(this);
        }
    }

    /**
     * Stand-in only: rotated width and height of the last frame that went through the track, or 0.
     */
    public int getLastFrameWidth() {
        return mLastFrameWidth;
    }

    public int getLastFrameHeight() {
        return mLastFrameHeight;
    }

    void deliverFrame(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        mLastFrameWidth = frame.getRotatedWidth();
        mLastFrameHeight = frame.getRotatedHeight();
        for (VideoSink sink : mSinks) {
            sink.onFrame(frame);
        }
    }
}
