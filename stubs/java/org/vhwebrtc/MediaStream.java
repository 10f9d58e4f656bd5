// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// The track lists are copy-on-write lists, so a caller may remove tracks while iterating over them
// (Stream.removeAudioTracks/removeVideoTracks do exactly that).
package org.vhwebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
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
