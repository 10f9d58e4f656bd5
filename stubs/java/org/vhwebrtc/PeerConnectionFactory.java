// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// It makes plain stand-in streams, sources and tracks; there is no native engine behind them.
package org.vhwebrtc;

public class PeerConnectionFactory {

    private boolean mDisposed = false;

    public PeerConnectionFactory() {
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id, source);
    }

    public void dispose() {
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
