// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
package org.vhwebrtc;

/**
 * Media constraints. The stand-in carries no entries: nothing in the app reads them.
 */
public class MediaConstraints {

    public MediaConstraints() {
    }

    @Override
    public String toString() {
        return "mandatory: [], optional: []";
    }
}
