/*
 * Tests Stream in two ways: through two room members built on VHInteractive against the
 * replacement server, and as local streams built directly on a new PeerConnectionFactory. Each
 * Peer records every RoomDelegate call as a name and its arguments. A test makes calls and then
 * waits with await for the callback it expects. local() builds a local stream from JSON options.
 * options() disposes that stream and parses its toString as JSON, so the publish options can be
 * checked. field() reads private fields by reflection to reach the camera capturer and its frame
 * observer.
 */
package com.pelvador.vhallrtc.client;

import com.pelvador.ilss.VHInteractive;
import com.pelvador.zhike.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.vhwebrtc.CapturerObserver;
import org.vhwebrtc.EglBase;
import org.vhwebrtc.PeerConnectionFactory;
import org.vhwebrtc.VideoFrame;
import org.vhwebrtc.VideoTrack;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StreamTest extends AppTest {

    @Test
    public void aPublishedStreamReachesTheOtherMemberAndIsControlledThroughTheSignalling() throws Exception {
        Peer host = new Peer("h");
        Peer guest = new Peer("g");
        // The guest asks for frame resolution type 3 with two spatial layers and gives "cam" as
        // the attribute string; the host gets both back on the remote stream.
        Stream local = guest.rtc.createLocalStream(new JSONObject("{\"frameResolutionType\":3,\"numSpatialLayers\":2}"), "cam");
        guest.rtc.publish();
        // The added Stream is the second argument of onDidAddStream.
        Stream remote = (Stream) host.await("onDidAddStream")[1];
        assertEquals("g", remote.userId);
        assertEquals("cam", remote.getAttributes());
        // The two spatial layers requested by the guest reach the host as the remote stream's
        // simulcast layer count.
        assertEquals(2, remote.getSimulcastLayers());
        assertEquals(Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue(), remote.getStreamType());
        ((Room) host.await("onDidConnect")[0]).subscribe(remote);
        host.await("onDidSubscribeStream");
        assertTrue(remote.hasAudio() && remote.hasVideo());

        // Callbacks add to this list while waitFor reads its size, so the list is a
        // CopyOnWriteArrayList.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        local.muteAudio((code, error) -> codes.add(code));
        // Muting on the guest reaches the host only as onDidUpdateOfStream; the remote audio track
        // is checked after that event.
        host.await("onDidUpdateOfStream");
        assertFalse(remote.mediaStream.audioTracks.get(0).enabled());
        remote.switchDualStream(1, (code, error) -> codes.add(code));
        remote.setMixLayoutMainScreen(remote.streamId, (code, error) -> codes.add(code));
        remote.setMixLayoutMainScreen("0", (code, error) -> codes.add(code));
        waitFor(() -> codes.size() == 4);
        // The four codes come in arrival order: mute, dual-stream switch, main screen set to the
        // remote's own stream id, and last the main screen set to "0", which the server answers
        // with 404.
        assertEquals("[200, 200, 200, 404]", codes.toString());

        Map<String, String> levels = new ConcurrentHashMap<>();
        // The audio-info callback merges its whole stats map in, which brings the audioInputLevel
        // key; the SSRC callback stores each media type's bytesSent under that type.
        local.getRTCAudioInfo((total, index, stats) -> levels.putAll(stats));
        local.getSsrcStats((type, kbps, stats) -> levels.put(type, stats.get("bytesSent")));
        waitFor(() -> levels.containsKey("video") && levels.containsKey("audioInputLevel"));
        assertEquals("0", levels.get("audioInputLevel"));
        assertTrue(Long.parseLong(levels.get("video")) > 0);

        // Releasing the guest ends both local tracks at once, before the host has seen the
        // removal.
        guest.rtc.release();
        assertFalse(local.hasAudio() || local.hasVideo());
        // The host's onDidRemoveStream carries a Stream equal to the one it was given when the
        // stream was added.
        assertEquals(remote, host.await("onDidRemoveStream")[1]);
        host.rtc.release();
    }

    @Test
    public void localOptionsTakeTheTableRowThenTheExplicitKeys() throws Exception {
        // Example: type 3 supplies height 360 and min/current bitrates 170/275, while the explicit
        // keys replace width with 500, fps with 20 and max bitrate with 400.
        JSONObject o = options("{\"frameResolutionType\":3,\"videoWidth\":500,\"maxBitrateKbps\":400,\"videoFps\":20}");
        assertEquals("500x360 20fps 170/275/400", o.get("videoWidth") + "x" + o.get("videoHeight") + " " + o.get("videoFps")
                + "fps " + o.get("minBitrateKbps") + "/" + o.get("currentBitrateKbps") + "/" + o.get("maxBitrateKbps"));
        // A "simulcast" object appears only when numSpatialLayers asks for more than one layer and
        // the codec preference is not H264, as the three checks below show.
        assertFalse(o.has("simulcast"));
        o = options("{\"frameResolutionType\":9}");
        assertEquals("176x114", o.get("videoWidth") + "x" + o.get("videoHeight"));
        assertEquals(2, options("{\"numSpatialLayers\":2}").getJSONObject("simulcast").getInt("numSpatialLayers"));
        assertFalse(options("{\"numSpatialLayers\":2,\"videoCodecPreference\":\"H264\"}").has("simulcast"));
        assertFalse(options("{\"numSpatialLayers\":1}").has("simulcast"));

        // streamType 0 keeps only audio and 1 keeps only video; the unused kind is also turned off
        // in streamOption.
        Stream audio = local("{\"streamType\":0}");
        Stream video = local("{\"streamType\":1}");
        assertTrue(audio.hasAudio() && !audio.hasVideo() && !audio.streamOption.getBoolean("video"));
        assertTrue(video.hasVideo() && !video.hasAudio() && !video.streamOption.getBoolean("audio"));
        audio.dispose();
        video.dispose();
        assertFalse(audio.hasAudio() || video.hasVideo());
    }

    @Test
    public void statsGiveEachTracksBitrateFromItsByteCount() throws Exception {
        Stream s = local("{}");
        // The stream is given a Client before its stats start.
        s.client = new Client(true);
        Map<String, List<Long>> rates = new ConcurrentHashMap<>();
        // Each callback gives a media type and a kbps value; the rates are kept per type in
        // arrival order.
        s.startStats((type, kbps, stats) -> rates.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(kbps));
        waitFor(() -> rates.size() == 2 && rates.get("video").size() > 1 && rates.get("audio").size() > 1);
        // Stats stop before dispose, so no sample arrives after the tracks end.
        s.stopStats();
        s.dispose();
        // The first video sample is 0 because there is no earlier byte count to take a difference
        // from; the second is near 500 kbps, and audio near 32.
        assertEquals(0L, (long) rates.get("video").get(0));
        assertEquals(500, rates.get("video").get(1), 25);
        assertEquals(32, rates.get("audio").get(1), 3);
    }

    @Test
    public void cameraFramesAreCroppedInBufferSizeAndOnlyACameraChangesFormat() throws Exception {
        Stream s = local("{}");
        // A 16:9 proportion is set before the frame is fed in, so the crop rule applies to it.
        s.setPublishProportion(Room.VHPublishProportion.PUBLIS_STREAM_16_9);
        VHCameraCapturer camera = (VHCameraCapturer) field(s, "mVideoCapturerAndroid");
        // Stopping the capturer means that only the frame fed in by hand reaches the track.
        camera.stopCapture();
        // a camera held upright: its 1280x720 buffer turned by 90 degrees is already 16:9
        ((CapturerObserver) field(camera, "mCapturerObserver"))
                .onFrameCaptured(new VideoFrame(new VideoFrame.Buffer(1280, 720), Stream.ROTATION_90, 0));
        VideoTrack track = s.mediaStream.videoTracks.get(0);
        // The track reports the buffer size turned by the rotation, with nothing cropped.
        assertEquals("720x1280", track.getLastFrameWidth() + "x" + track.getLastFrameHeight());
        s.dispose();

        Stream audio = local("{\"streamType\":0}");
        // The stream is marked as published but has no camera; ChangeCarameFormat must return
        // without throwing.
        audio.isPublish = true;
        audio.ChangeCarameFormat(640, 360, 15);
        audio.dispose();
        // a remote stream whose info has no user
        assertEquals(2, new Stream("s", new JSONObject("{\"streamType\":2}"), null).getStreamType());
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static Stream local(String options) throws Exception {
        // Each call creates its own EglBase and factory; the last constructor argument is null.
        return new Stream(RuntimeEnvironment.getApplication(), EglBase.create(), new PeerConnectionFactory(), new JSONObject(options), null);
    }

    /** The options a local stream publishes with. */
    private static JSONObject options(String options) throws Exception {
        // Disposing first stops the stream's tracks; its toString still gives the options as JSON.
        Stream s = local(options);
        s.dispose();
        return new JSONObject(s.toString());
    }

    /** A member of broadcast 1007's room, entered through VHInteractive; it records its room events. */
    private final class Peer {
        /**
         * This list is appended to from delegate calls and never cleared, so older events stay
         * visible to await.
         */
        final List<Object[]> events = new CopyOnWriteArrayList<>();
        /**
         * The proxy records the method name and argument array of every RoomDelegate call and
         * returns null.
         */
        final VHInteractive rtc = new VHInteractive(RuntimeEnvironment.getApplication(), (Room.RoomDelegate) Proxy.newProxyInstance(
                Room.RoomDelegate.class.getClassLoader(), new Class<?>[]{Room.RoomDelegate.class}, (p, m, args) -> {
                    events.add(new Object[]{m.getName(), args});
                    return null;
                }));

        /**
         * onFailure does nothing, so a failed init shows up only as waitFor failing after 10 s.
         */
        Peer(String uid) throws Exception {
            // The lambda can only change an element of an effectively final array, so a
            // one-element array carries the flag.
            boolean[] ready = new boolean[1];
            rtc.init("hd_1007", server.broadcast("1007").getString("access_token"), "lss_1007", "live", "administrator",
                    new VHInteractive.InitCallback() {
                        @Override
                        public void onSuccess() {
                            ready[0] = true;
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                        }
                    });
            waitFor(() -> ready[0]);
            rtc.enterRoom("{\"join_uid\":\"" + uid + "\"}");
            await("onDidConnect");
        }

        /**
         * Each poll scans every recorded event and keeps the last match, so the result is the
         * latest call with that name, even one that happened before await was called.
         */
        Object[] await(String name) throws Exception {
            Object[][] found = new Object[1][];
            waitFor(() -> {
                for (Object[] e : events) {
                    if (e[0].equals(name)) {
                        found[0] = (Object[]) e[1];
                    }
                }
                return found[0] != null;
            });
            return found[0];
        }
    }
}
