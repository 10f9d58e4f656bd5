/*
 * Drives the host's low-latency broadcast screen from the home list to the live room, checking
 * each step against the test server held by AppTest. The room's published streams are read with
 * server.rtc.streams under the key "hd_" plus the broadcast id. The broadcast record is read with
 * server.broadcast, whose status moves to LIVING and later to PLAYBACK. Every test starts through
 * open, which signs in as host_a, clicks the broadcast's row and enters the room. live adds the
 * start tap and a wait for LIVING, so the assertions after it see a broadcast that is already on
 * air.
 */
package com.pelvador.zhike.module.broadcast.view;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.module.main.view.MainListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoDelayLiveTest extends AppTest {

    @Test
    public void startPublishesIntoTheRoomAndGoesLiveOnceMixed() throws Exception {
        // live returns only once the server reports LIVING, so the stream and mix checks below see
        // a finished publish.
        ActivityController<BroadcastActivity> room = live("1007");
        // Exactly one stream is expected, owned by the host's RTC identity and published with 25
        // fps options.
        List<JSONObject> streams = server.rtc.streams("hd_1007");
        assertEquals(1, streams.size());
        assertEquals("10001_host", streams.get(0).getString("owner"));
        assertEquals(25, streams.get(0).getJSONObject("options").getIntValue("videoFps"));
        // rtc_broadcasts holds one entry per mix request the screen sent; one entry means mixing
        // started exactly once.
        JSONArray bypass = server.broadcast("1007").getJSONArray("rtc_broadcasts");
        assertEquals(1, bypass.size());
        // Both sides are parsed to JSONObject so that key order and formatting of the profile text
        // cannot fail the comparison.
        assertEquals(JSON.parseObject(Room.getProfile(9).toString()), bypass.getJSONObject(0).getJSONObject("layout").getJSONObject("profile"));
        assertFalse(room.get().isFinishing());
        room.destroy();
    }

    @Test
    public void theRoomOfAnEndedBroadcastRefusesTheHostAndTheScreenCloses() throws Exception {
        // Broadcast 1006 is opened without waiting for LIVING, because the server refuses this
        // host there and the wait would never end.
        ActivityController<BroadcastActivity> room = open("1006");
        goLive(room.get());
        waitForToast("当前房间异常");
        // After the refusal toast the activity must be closing itself.
        assertTrue(room.get().isFinishing());
        room.destroy();
    }

    @Test
    public void controlsReachTheRoomAndTheBackgroundUnpublishesUntilTheEnd() throws Exception {
        ActivityController<BroadcastActivity> room = live("1007");
        BroadcastActivity a = room.get();
        // The voice button toggles, so two taps bring the mute back to false; each tap goes
        // through tap to clear the double-click guard.
        tap(a.findViewById(R.id.iv_voice));
        // muted reads the server's copy of the stream, so this waits for the mute to reach the
        // room and not just the icon.
        waitFor(() -> muted(true));
        tap(a.findViewById(R.id.iv_voice));
        waitFor(() -> muted(false));
        tap(a.findViewById(R.id.iv_camera));
        tap(a.findViewById(R.id.iv_beauty));
        waitForToast("已关闭美颜");
        // The first stream id is kept so that the republish after resume can be told apart from
        // the original stream.
        String first = server.rtc.streams("hd_1007").get(0).getString("id");
        // Pausing the activity stands for going to the background, and the stream must leave the
        // room.
        room.pause();
        waitFor(() -> server.rtc.streams("hd_1007").isEmpty());
        room.resume();
        waitFor(() -> server.rtc.streams("hd_1007").size() == 1);
        // A different id shows that resume published a new stream.
        assertFalse(first.equals(server.rtc.streams("hd_1007").get(0).getString("id")));
        tap(a.findViewById(R.id.iv_close));
        // tv_2 of the confirm dialog is the button that ends the live.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_2));
        // Ending adds a second rtc_broadcasts entry whose status is 2; after that the streams
        // leave and the broadcast turns to PLAYBACK.
        waitFor(() -> server.broadcast("1007").getJSONArray("rtc_broadcasts").size() == 2);
        assertEquals(2, server.broadcast("1007").getJSONArray("rtc_broadcasts").getJSONObject(1).getIntValue("status"));
        waitFor(() -> server.rtc.streams("hd_1007").isEmpty());
        assertEquals("PLAYBACK", server.broadcast("1007").getString("status"));
        // cl_over is the end-of-live panel.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cl_over).getVisibility());
        room.destroy();
    }

    @Test
    public void comingBackAfterTheServerEndedTheLiveShowsTheSummary() throws Exception {
        ActivityController<BroadcastActivity> room = live("1007");
        room.pause();
        // Waiting until the stream is gone makes the server see a host with nothing published
        // before the stop arrives.
        waitFor(() -> server.rtc.streams("hd_1007").isEmpty());
        // The server ends a live whose host stayed away; here it is asked to, as the host's other device would.
        fromOtherDevice("activity/stop-live", "activity_id", "1007", "default_reply", "N");
        // On resume the screen learns the live has ended, shows the timeout toast and shows the
        // end panel.
        room.resume();
        waitForToast("切到后台超时，已自动结束直播");
        assertEquals(View.VISIBLE, room.get().findViewById(R.id.cl_over).getVisibility());
        // Resuming into an ended live must not publish again.
        assertTrue(server.rtc.streams("hd_1007").isEmpty());
        room.destroy();
    }

    // ---- helpers ----

    private boolean muted(boolean audio) {
        // Reads muteStream.audio of the first stream of broadcast 1007 only, so it fits only tests
        // that went live there; get(0) throws if the room has no stream.
        return server.rtc.streams("hd_1007").get(0).getJSONObject("muteStream").getBooleanValue("audio") == audio;
    }

    /** Opens the broadcast from host_a's list, taps start and waits until it is live. */
    private ActivityController<BroadcastActivity> live(String id) throws Exception {
        ActivityController<BroadcastActivity> room = open(id);
        goLive(room.get());
        // LIVING is set by the server once the host's stream is mixed, which is the end state the
        // tests build on.
        waitFor(() -> "LIVING".equals(server.broadcast(id).getString("status")));
        return room;
    }

    private ActivityController<BroadcastActivity> open(String id) throws Exception {
        // Signing in before the home list starts lets the list load host_a's broadcasts.
        signIn("host_a");
        MainListActivity home = start(MainListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainListActivity.class)).get();
        RecyclerView list = home.findViewById(R.id.recycle_view);
        // The row is matched by the title the server holds for the id, so the test does not rely
        // on list order.
        String title = server.broadcast(id).getString("title");
        // A one-element array lets the lambda store the found row, since a captured local must be
        // effectively final.
        View[] item = new View[1];
        waitFor(() -> {
            // Only rows currently laid out are scanned, polling until the list has loaded; if the
            // title appears in several rows the last one wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(title)) {
                    item[0] = list.getChildAt(i);
                }
            }
            return item[0] != null;
        });
        item[0].performClick();
        // enterRoom is handed the home screen after the click and yields the controller of the
        // BroadcastActivity that was started.
        return enterRoom(home);
    }

    private static void tap(View view) {
        // Past OnNoDoubleClickListener's interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // Running the posted work after the click lets the caller read the result at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
