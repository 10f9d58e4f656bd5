/*
 * Drives BroadcastActivity against the replacement server through the info panel, the 3-2-1
 * countdown, going live on VHLivePusher, the controls, and the end summary. open() signs host_a
 * in, starts the home screen, and from there starts the room. It waits, through enterRoom, for the
 * info panel or the room's closing. live() adds the countdown and waits for the pusher to reach
 * START. Private fields are read by reflection. Dialogs are found through ShadowDialog, and
 * network changes are simulated on the shadow ConnectivityManager.
 */
package com.pelvador.zhike.module.broadcast.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvador.lss.push.VHLivePusher;
import com.pelvador.player.Constants;
import com.pelvador.push.VHAudioCapture;
import com.pelvador.push.VHLivePushConfig;
import com.pelvador.push.VHVideoCaptureView;
import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.http.ApiFactory;
import com.pelvador.zhike.module.login.LoginActivity;
import com.pelvador.zhike.module.main.view.MainListActivity;
import com.pelvador.zhike.widget.MyImageSpan;
import com.pelvador.zhike.widget.OutDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The broadcast room on its pusher path, entered from the home screen as the app does, against the
 * replacement server.
 */
public class BroadcastRoomTest extends AppTest {

    /**
     * Every room opened by open() is kept here so it can be closed after the test.
     */
    private final List<ActivityController<BroadcastActivity>> rooms = new ArrayList<>();

    /** Closes the rooms still open, so their timers and listeners stop with the test. */
    @After
    public void closeRooms() {
        for (ActivityController<BroadcastActivity> c : rooms) {
            // Rooms that a test already destroyed are skipped.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** Signs host_a in, opens the home screen and from it the room; waits for the info panel. */
    private ActivityController<BroadcastActivity> open(String id, String orientation, boolean scan) throws Exception {
        signIn("host_a");
        Activity home = start(MainListActivity.class, new Intent()).get();
        // The scan flag is passed on to the room; the landscape test passes true.
        BroadcastActivity.startActivity(home, false, scan, false, id, orientation);
        ActivityController<BroadcastActivity> c = enterRoom(home);
        rooms.add(c);
        return c;
    }

    /** Taps start and runs the 3-2-1 countdown; returns the numbers it showed. */
    private static String countDown(BroadcastActivity room) throws Exception {
        room.findViewById(R.id.tv_info_start).performClick();
        TextView num = room.findViewById(R.id.tv_time_num);
        waitFor(() -> num.getVisibility() == View.VISIBLE);
        StringBuilder shown = new StringBuilder();
        while (num.getVisibility() == View.VISIBLE) {
            shown.append(num.getText());
            // Each pass moves the main looper clock on by 1 s, so the text is read once per number
            // until the countdown view hides.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return shown.toString();
    }

    /** Opens the room and goes live in it. */
    private ActivityController<BroadcastActivity> live(String id, String orientation, boolean scan) throws Exception {
        ActivityController<BroadcastActivity> c = open(id, orientation, scan);
        countDown(c.get());
        // Going live is done only when the pusher reports START.
        waitFor(() -> pusher(c.get()).getState() == Constants.State.START);
        return c;
    }

    private static VHLivePusher pusher(BroadcastActivity room) throws Exception {
        return get(room, "pusher");
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The OutDialog showing now, or null. */
    private static OutDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs are scanned from newest to oldest, so the most recent OutDialog that is still
        // showing wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof OutDialog && shown.get(i).isShowing()) {
                return (OutDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Waits for the OutDialog with this message and clicks its second button (tv_2). */
    private static OutDialog confirm(String message) throws Exception {
        waitFor(() -> dialog() != null);
        OutDialog d = dialog();
        // The title is checked before clicking, so confirming the wrong dialog fails the test.
        assertEquals(message, ((TextView) d.findViewById(R.id.tv_info_title)).getText().toString());
        d.findViewById(R.id.tv_2).performClick();
        return d;
    }

    private static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Up sets a connected Wi-Fi network and down sets none; the broadcast that follows lets
        // the app's receivers see the change.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void enteringShowsTheInfoPanelWithItsStatusTagAndAFailedLoadCloses() throws Exception {
        BroadcastActivity room = open("1001", "Y", false).get();
        // Texts are listed in layout order and only for views that are visible.
        assertEquals(Arrays.asList("预告", "新品发布会", "张主播", "2024-06-01 20:00", "竖屏", "常规延迟", "开始直播"),
                texts(room.findViewById(R.id.cl_info)));

        room = open("1003", "Y", false).get();
        CharSequence tag = text(room, R.id.tv_info_tag).getText();
        // The two leading spaces hold the image span, whose drawable is icon_live.
        assertEquals("  直播中", tag.toString());
        MyImageSpan[] icon = ((Spanned) tag).getSpans(0, 1, MyImageSpan.class);
        assertEquals(R.mipmap.icon_live, shadowOf(icon[0].getDrawable()).getCreatedFromResId());

        assertEquals("结束", text(open("1004", "Y", false).get(), R.id.tv_info_tag).getText().toString());

        // An id the server does not know ends in a toast and the room closing.
        room = open("9999", "Y", false).get();
        waitForToast("活动不存在");
        assertTrue(room.isFinishing());
    }

    @Test
    public void startCountsDownThenGoesLiveOnThePusher() throws Exception {
        BroadcastActivity room = open("1001", "Y", false).get();
        // Each second of looper time shows one number, giving "321".
        assertEquals("321", countDown(room));
        waitForToast("直播开始");
        assertEquals(View.GONE, room.findViewById(R.id.cl_info).getVisibility());
        assertEquals("LIVING", server.broadcast("1001").getString("status"));
        // Exactly one start report reaches the server.
        waitFor(() -> server.reports().size() == 1);
        JSONObject report = server.reports().get(0);
        assertEquals("1001", report.getString("activity_id"));
        assertEquals("app", report.getString("type"));
        VHLivePusher pusher = pusher(room);
        assertEquals(Constants.State.START, pusher.getState());
        // The pusher gets the broadcast's room and access token as sent by the server.
        assertEquals("lss_1001", get(pusher, "liveRoom"));
        assertEquals(server.broadcast("1001").getString("access_token"), get(pusher, "accessToken"));
        assertEquals("12", text(room, R.id.tv_like_num).getText().toString());
        TextView clock = text(room, R.id.tv_top_time);
        // The clock is zero-padded, so comparing strings orders the times correctly.
        waitFor(() -> clock.getText().toString().compareTo("00:00:01") >= 0);
    }

    @Test
    public void refusedStartsCloseTheRoom() throws Exception {
        BroadcastActivity room = open("1005", "Y", false).get();
        countDown(room);
        waitFor(() -> dialog() != null);
        // A refused start leaves the room open until the dialog is confirmed.
        assertFalse(room.isFinishing());
        confirm("您的直播套餐已用尽，无法发起直播。");
        assertTrue(room.isFinishing());

        room = open("1003", "Y", false).get();
        countDown(room);
        waitForToast("直播已在进行中");
        assertTrue(room.isFinishing());

        // The session ends during the countdown: the start is refused with 10030.
        BroadcastActivity last = open("1001", "Y", false).get();
        last.findViewById(R.id.tv_info_start).performClick();
        waitFor(() -> last.findViewById(R.id.tv_time_num).getVisibility() == View.VISIBLE);
        // Logging out on the server during the countdown makes the session invalid before the
        // start request is sent.
        ApiFactory.getApiSingleton().loginOut(AppConstants.getRequestBody(new HashMap<>())).blockingFirst();
        // Three seconds finish the countdown, which sends the start that the server refuses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForToast("请重新登录");
        assertTrue(last.isFinishing());
        assertEquals(null, UserManger.mUserResponse);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The refused start leaves the broadcast in PREPARE.
        assertEquals("PREPARE", server.broadcast("1001").getString("status"));
    }

    @Test
    public void controlsToggleCameraBeautyAndMicrophone() throws Exception {
        BroadcastActivity room = live("1001", "Y", false).get();
        VHVideoCaptureView camera = room.findViewById(R.id.captureView);
        // The camera starts on the front side; the button switches it.
        assertTrue(camera.isFrontCamera());
        room.findViewById(R.id.iv_camera).performClick();
        assertFalse(camera.isFrontCamera());

        View beauty = room.findViewById(R.id.iv_beauty);
        beauty.performClick();
        waitForToast("已关闭美颜");
        // Turning beauty off sets level 0 and turning it back on sets 3, each with its own icon.
        assertEquals(0, camera.getBeautyLevel());
        assertEquals(R.mipmap.icon_beauty_off, shadowOf(beauty.getBackground()).getCreatedFromResId());
        beauty.performClick();
        waitForToast("已开启美颜");
        assertEquals(3, camera.getBeautyLevel());
        assertEquals(R.mipmap.icon_beauty_open, shadowOf(beauty.getBackground()).getCreatedFromResId());

        View voice = room.findViewById(R.id.iv_voice);
        VHAudioCapture mic = get(room, "mAudioCapture");
        voice.performClick();
        waitForToast("已关闭麦克风");
        assertFalse(mic.isEnable());
        assertEquals(R.mipmap.icon_voice_close, shadowOf(voice.getBackground()).getCreatedFromResId());
        voice.performClick();
        waitForToast("已开启麦克风");
        assertTrue(mic.isEnable());
        assertEquals(R.mipmap.icon_voice_open, shadowOf(voice.getBackground()).getCreatedFromResId());
    }

    @Test
    public void endingAsksThenStopsAndShowsTheSummary() throws Exception {
        ActivityController<BroadcastActivity> c = live("1001", "Y", false);
        BroadcastActivity room = c.get();
        room.findViewById(R.id.iv_close).performClick();
        confirm("确定结束当前直播?");
        // The summary is ready once its like count shows the server's 12.
        waitFor(() -> "12".equals(text(room, R.id.tv_over_like_num).getText().toString()));
        JSONObject b = server.broadcast("1001");
        assertEquals("PLAYBACK", b.getString("status"));
        // This room was opened with scan false and ends as "list"; the landscape test, opened with
        // scan true, ends as "qrcode".
        assertEquals("list", b.getString("live_method"));
        assertEquals(Constants.State.STOP, pusher(room).getState());
        // The elapsed milliseconds are turned into whole seconds under a fixed 00:00, so this
        // expected text holds only for a live run of under a minute.
        String seconds = String.format("00:00:%02d", (b.getLongValue("ended_at") - b.getLongValue("started_at")) / 1000);
        assertEquals(Arrays.asList("张主播", seconds, "直播时长", "0", "观看人数", "0", "聊天数", "12", "点赞数"),
                texts(room.findViewById(R.id.cl_over)).subList(0, 9));
        room.findViewById(R.id.iv_error_btn).performClick();
        assertTrue(room.isFinishing());
        c.pause().stop().destroy();

        // Back in the room the broadcast shows as playback; closing the info panel leaves at once.
        BroadcastActivity again = open("1001", "Y", false).get();
        assertEquals("回放", text(again, R.id.tv_info_tag).getText().toString());
        // From the info panel, close leaves at once, with no dialog.
        again.findViewById(R.id.iv_close).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void endingDuringTheCountdownLeavesWithoutGoingLive() throws Exception {
        BroadcastActivity room = open("1001", "Y", false).get();
        room.findViewById(R.id.tv_info_start).performClick();
        waitFor(() -> room.findViewById(R.id.tv_time_num).getVisibility() == View.VISIBLE);
        room.findViewById(R.id.iv_close).performClick();
        confirm("确定结束当前直播?");
        assertTrue(room.isFinishing());
        // Running past the length of the countdown shows that no start is sent after leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("PREPARE", server.broadcast("1001").getString("status"));
        // The pusher never started, so it stays IDLE.
        assertEquals(Constants.State.IDLE, pusher(room).getState());
    }

    @Test
    public void backgroundPausesAndReturnResumesThePusher() throws Exception {
        ActivityController<BroadcastActivity> c = live("1001", "Y", false);
        // Leaving the foreground pauses the pusher, and coming back starts it again.
        c.pause().stop();
        assertEquals(Constants.State.PAUSE, pusher(c.get()).getState());
        c.restart().resume();
        waitFor(() -> pusher(c.get()).getState() == Constants.State.START);
    }

    @Test
    public void lostNetworkOffersARetryThatWaitsForTheNetwork() throws Exception {
        BroadcastActivity room = live("1001", "Y", false).get();
        network(false);
        // A second loss event must not open a second dialog.
        network(false);
        OutDialog retry = confirm("直播异常，请检查网络设置");
        // Retrying while offline only shows a toast and keeps the dialog open.
        waitForToast("请检查网络设置");
        assertTrue(retry.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof OutDialog).count());
        network(true);
        waitForToast("网络连接成功");
        retry.findViewById(R.id.tv_2).performClick();
        assertFalse(retry.isShowing());
        // After the network returns, the retry closes the dialog and the pusher is in START.
        assertEquals(Constants.State.START, pusher(room).getState());
    }

    @Test
    public void landscapeRotatesForTheLiveAndBackForTheSummary() throws Exception {
        signIn("host_a");
        Map<String, String> form = new HashMap<>();
        form.put("title", "横屏直播");
        form.put("start_time", "2024-06-10 20:00");
        form.put("is_portrait", "N");
        form.put("is_playback", "N");
        // A new landscape broadcast without playback is created through the API first, so its id
        // is new.
        String id = JSON.parseObject(ApiFactory.getApiSingleton().createBroadcast(AppConstants.getParam(form))
                .blockingFirst().getData()).getString("activity_id");

        BroadcastActivity room = live(id, "N", true).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.getRequestedOrientation());
        // The landscape room sets screenOri 0 in the pusher config.
        assertEquals(0, ((VHLivePushConfig) get(pusher(room), "config")).screenOri);
        for (int tool : new int[]{R.id.fl_question, R.id.iv_card, R.id.iv_qe, R.id.iv_pro}) {
            assertEquals(View.GONE, room.findViewById(tool).getVisibility());
        }
        // The back key asks the same end question as the close button.
        room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirm("确定结束当前直播?");
        waitFor(() -> pusher(room).getState() == Constants.State.STOP);
        JSONObject b = server.broadcast(id);
        // A broadcast with is_playback "N" ends as FINISH rather than PLAYBACK.
        assertEquals("FINISH", b.getString("status"));
        assertEquals("qrcode", b.getString("live_method"));
        // The summary is shown in portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, room.getRequestedOrientation());
        assertEquals(View.VISIBLE, room.findViewById(R.id.cl_over).getVisibility());
    }
}
