package com.pelvador.vhallrtc.client;

import org.vhwebrtc.AudioTrack;
import org.vhwebrtc.MediaStreamTrack;
import org.vhwebrtc.StatsObserver;
import org.vhwebrtc.StatsReport;
import org.vhwebrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The media connection of one stream: the sending side of a published local stream, or the
 * receiving side of a subscribed remote stream. Its stats come from the tracks' own byte counters.
 */
public class Client {

    /**
     * Nominal packet payload used to derive packet counts from byte counts.
     */
    private static final int PACKET_BYTES = 1200;
    /**
     * Level reported for an enabled audio track, on WebRTC's 0..32767 scale.
     */
    private static final int NOMINAL_AUDIO_LEVEL = 1000;
    private static final int MAX_AUDIO_LEVEL = 32767;
    /**
     * Answers stats in call order on one daemon thread, as WebRTC answers on its own thread.
     */
    private static final ExecutorService STATS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Client-stats");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final boolean mSending;
    private volatile boolean mClosed = false;

    /**
     * @param sending true for a local (publishing) stream, whose reports count bytes sent; false
     *                for a remote (subscribed) stream, whose reports count bytes received
     */
    public Client(boolean sending) {
        mSending = sending;
    }

    /**
     * Stops answering stats.
     */
    public void close() {
        mClosed = true;
    }

    /**
     * Answers one "ssrc" report for the track soon after, on the stats thread (callers such as
     * StreamLogReport wait for the answer). Returns false (and calls nothing) when the client is
     * closed or an argument is null.
     */
    public boolean getStats(final StatsObserver observer, final MediaStreamTrack track) {
        if (mClosed || observer == null || track == null) {
            return false;
        }
        STATS.execute(new Runnable() {
            @Override
            public void run() {
                observer.onComplete(new StatsReport[]{buildSsrcReport(track)});
            }
        });
        return true;
    }

    private StatsReport buildSsrcReport(MediaStreamTrack track) {
        long bytes = track.getTransferredBytes();
        String ssrc = String.valueOf(System.identityHashCode(track) & 0xffffffffL);
        String direction = mSending ? "send" : "recv";
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("ssrc", ssrc));
        values.add(new StatsReport.Value("mediaType", track.kind()));
        values.add(new StatsReport.Value("googTrackId", track.id()));
        values.add(new StatsReport.Value("transportId", "Channel-" + track.kind() + "-1"));
        if (mSending) {
            values.add(new StatsReport.Value("bytesSent", String.valueOf(bytes)));
            values.add(new StatsReport.Value("packetsSent", String.valueOf(bytes / PACKET_BYTES)));
        } else {
            values.add(new StatsReport.Value("bytesReceived", String.valueOf(bytes)));
            values.add(new StatsReport.Value("packetsReceived", String.valueOf(bytes / PACKET_BYTES)));
        }
        values.add(new StatsReport.Value("packetsLost", "0"));
        if (track instanceof AudioTrack) {
            int level = 0;
            if (track.enabled()) {
                level = mSending ? NOMINAL_AUDIO_LEVEL
                        : (int) Math.min(MAX_AUDIO_LEVEL, Math.max(0, Math.round(NOMINAL_AUDIO_LEVEL * ((AudioTrack) track).getVolume())));
            }
            values.add(new StatsReport.Value(mSending ? "audioInputLevel" : "audioOutputLevel", String.valueOf(level)));
        } else if (track instanceof VideoTrack) {
            VideoTrack videoTrack = (VideoTrack) track;
            String suffix = mSending ? "Sent" : "Received";
            values.add(new StatsReport.Value("googFrameWidth" + suffix, String.valueOf(videoTrack.getLastFrameWidth())));
            values.add(new StatsReport.Value("googFrameHeight" + suffix, String.valueOf(videoTrack.getLastFrameHeight())));
        }
        return new StatsReport("ssrc_" + ssrc + "_" + direction, "ssrc", System.currentTimeMillis(),
                values.toArray(new StatsReport.Value[0]));
    }
}
