/*
 * Runs LocalDispatch against the shared test server: a listener records each onEvent as an
 * "event|msg|url" string and counts onStop calls. Tests then wait for, or check directly, the
 * exact strings expected. The cases cover a normal dispatch, a resolution switch, a subtitle
 * stream, a fallback when dispatch is unreachable, and the stop, reSet and release lifecycle. A
 * final case races onStart against release on the lock object.
 */
package com.pelvador.player;

import com.pelvador.zhike.AppTest;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LocalDispatchTest extends AppTest {

    /**
     * The stream url that the server's dispatch answer for room r1 is expected to yield.
     */
    private static final String LIVE = "rtmp://127.0.0.1/live/r1";

    // "event|msg|url" as the listener got them, possibly on background threads
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger stops = new AtomicInteger();

    private LocalDispatch dispatch() {
        LocalDispatch ld = new LocalDispatch();
        ld.setDispatchListener(new DispatchListener() {
            @Override
            public void onStop() {
                stops.incrementAndGet();
            }

            @Override
            public void onEvent(int event, String msg, String url) {
                events.add(event + "|" + msg + "|" + url);
            }
        });
        return ld;
    }

    /**
     * Builds the expected string for a resolution-change event, for example "changed(\"480p\",
     * LIVE + \"_480p\")".
     */
    private static String changed(String dpi, String url) {
        return Constants.Event.EVENT_DPI_CHANGED + "|" + dpi + "|" + url;
    }

    private void waitForEvent(String event) throws Exception {
        waitFor(() -> events.contains(event));
    }

    @Test
    public void startFetchesDispatchThenSwitchesResolutionAndSubtitleStream() throws Exception {
        LocalDispatch ld = dispatch();
        ld.onStart(server.url() + "dispatch?room=r1", "rtmp://backup/live/r1");
        waitForEvent(changed(Constants.Rate.DPI_SAME, LIVE));
        // The resolution list event carries the list as msg and an empty url.
        assertTrue(events.contains(Constants.Event.EVENT_DPI_LIST + "|[\"same\",\"360p\",\"480p\",\"720p\",\"a\"]|"));

        // Switching to DPI_XHD appends "_720p" to the live url.
        ld.onStart(Constants.Rate.DPI_XHD);
        waitForEvent(changed("720p", LIVE + "_720p"));

        ld.support_live_subtitle = true;
        ld.mCurrentStreamType = Constants.Rate.FLV_URL;
        ld.onStart();
        // With subtitles on and the FLV stream type, the url becomes the server's
        // live/r1_720p_subtitle.flv.
        waitForEvent(changed("720p", server.url() + "live/r1_720p_subtitle.flv"));
    }

    @Test
    public void unreachableDispatchFallsBackToDefaults() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        dispatch().onStart("http://127.0.0.1:" + port + "/dispatch?room=r1", "rtmp://backup/live/r1");
        // When dispatch cannot be reached, the backup url is used at DPI_SAME.
        waitForEvent(changed(Constants.Rate.DPI_SAME, "rtmp://backup/live/r1"));
    }

    @Test
    public void stopResumesFromKeptDataWhileResetAndReleaseEndIt() throws Exception {
        LocalDispatch ld = dispatch();
        ld.onStart(server.url() + "dispatch?room=r1", "");
        ld.onStart(Constants.Rate.DPI_HD);
        waitForEvent(changed("480p", LIVE + "_480p"));
        // The original url stays the plain live url even after a resolution switch.
        assertEquals(LIVE, ld.getOriginalUrl());

        ld.stop();
        assertEquals(1, stops.get());
        assertTrue(ld.resumeAble());
        events.clear();
        ld.onStart();
        // After stop, onStart replays the kept 480p url at once; the check runs without waiting.
        assertTrue(events.contains(changed("480p", LIVE + "_480p")));

        // reSet forgets the address and the data: a start without them finds no stream
        ld.reSet();
        assertFalse(ld.resumeAble());
        events.clear();
        ld.onStart();
        // Exactly one event is sent, and it reports no stream.
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith(Constants.Event.EVENT_NO_STREAM + "|"));

        ld.release();
        assertEquals(2, stops.get());
        assertFalse(ld.resumeAble());
        events.clear();
        ld.onStart();
        // After release, onStart sends nothing at all.
        assertTrue(events.isEmpty());
    }

    @Test
    public void aReleaseThatTakesTheSwitchFirstEndsAWaitingStart() throws Exception {
        LocalDispatch ld = dispatch();
        Field field = LocalDispatch.class.getDeclaredField("mDispatchSwitch");
        field.setAccessible(true);
        Throwable[] failure = new Throwable[1];
        Thread start = new Thread(() -> {
            try {
                ld.onStart();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        // The test thread holds mDispatchSwitch's monitor, so the start thread blocks. release
        // runs on the thread that already owns the monitor, so if it locks the same object it
        // enters without waiting. The start thread must then finish without throwing.
        synchronized (field.get(ld)) {
            start.start();
            waitFor(() -> start.getState() == Thread.State.BLOCKED);
            ld.release();
        }
        start.join();
        assertNull(failure[0]);
    }
}
