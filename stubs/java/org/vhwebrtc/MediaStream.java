// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// As in WebRTC, the track lists are plain lists that removeTrack changes, so a caller must not
// remove tracks while iterating over them.
package org.vhwebrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String mId;

    public MediaStream(String id) {
        mId = id;
    }

    public boolean addTrack(AudioTrack track) {
        if (track == null || audioTracks.contains(track)) {
            return false;
        }
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        if (track == null || videoTracks.contains(track)) {
            return false;
        }
        return videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    @Override
    public String toString() {
        return "[" + mId + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
