// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// There is no network here: a track stands for a media device and counts the bytes it would have
// carried, at a nominal bitrate, for as long as it is enabled, so that stats can be answered from it.
package org.vhwebrtc;

public abstract class MediaStreamTrack {

    private final String mId;
    private final String mKind;
    /**
     * Nominal payload rate while enabled, in bytes per millisecond (kbps / 8).
     */
    private final double mBytesPerMs;
    private boolean mEnabled = true;
    private boolean mDisposed = false;
    private double mBytes = 0;
    private long mLastUpdateMs;

    protected MediaStreamTrack(String id, String kind, int nominalBitrateKbps) {
        mId = id;
        mKind = kind;
        mBytesPerMs = nominalBitrateKbps / 8.0;
        mLastUpdateMs = System.currentTimeMillis();
    }

    public String id() {
        return mId;
    }

    /**
     * "audio" or "video".
     */
    public String kind() {
        return mKind;
    }

    public synchronized boolean enabled() {
        return mEnabled;
    }

    public synchronized boolean setEnabled(boolean enable) {
        settle();
        mEnabled = enable;
        return true;
    }

    public synchronized void dispose() {
        settle();
        mDisposed = true;
    }

    /**
     * Stand-in only: the bytes this track has carried so far. It grows with elapsed time at the
     * nominal bitrate while the track is enabled and not disposed.
     */
    public synchronized long getTransferredBytes() {
        settle();
        return (long) mBytes;
    }

    private void settle() {
        long now = System.currentTimeMillis();
        if (mEnabled && !mDisposed && now > mLastUpdateMs) {
            mBytes += (now - mLastUpdateMs) * mBytesPerMs;
        }
        mLastUpdateMs = now;
    }
}
