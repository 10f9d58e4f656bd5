// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
package org.vhwebrtc;

public class AudioSource {

    private final MediaConstraints mConstraints;

    public AudioSource(MediaConstraints constraints) {
        mConstraints = constraints;
    }
}
