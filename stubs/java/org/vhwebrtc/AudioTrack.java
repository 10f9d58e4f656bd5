// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
package org.vhwebrtc;

public class AudioTrack extends MediaStreamTrack {

    /**
     * Nominal audio bitrate used for the byte counter.
     */
    private static final int NOMINAL_BITRATE_KBPS = 32;

    private final AudioSource mSource;
    private volatile double mVolume = 1.0;

    public AudioTrack(String id, AudioSource source) {
        super(id, "audio", NOMINAL_BITRATE_KBPS);
        mSource = source;
    }

    /**
     * Playout volume, 0 to 10 as in WebRTC.
     */
    public void setVolume(double volume) {
        mVolume = volume;
    }

    /**
     * Stand-in only: the last volume set.
     */
    public double getVolume() {
        return mVolume;
    }
}
