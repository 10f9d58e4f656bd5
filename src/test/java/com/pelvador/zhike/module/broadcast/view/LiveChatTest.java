/*
 * Robolectric tests that post JSON events into the room's channel through the test server and
 * check what the live room shows: chat rows, role icons, counters, banners, toasts and dialogs.
 * Each test starts from a fresh live BroadcastActivity built before it. post() swaps single quotes
 * for double quotes so the JSON can be written inline. rows() asks the chat adapter to create and
 * bind a holder for each position, and until() polls while moving the main looper's clock on.
 */
package com.pelvador.zhike.module.broadcast.view;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.module.broadcast.widget.PhotoPreviewDialog;
import com.pelvador.zhike.widget.MyImageSpan;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live room's chat and live messages: host_a's broadcast 1001 (auth_chat "1") is started, and
 * the room's IM joins channel ch_1001 through VHIM, PelvadorConnectService and the replacement
 * server's message and chat servers.
 */
public class LiveChatTest extends AppTest {

    /**
     * Every event in these tests is posted to this channel.
     */
    private static final String CH = "ch_1001";
    private BroadcastActivity activity;

    @Before
    public void startLive() throws Exception {
        // A new live activity per test keeps rows and counters from leaking between tests.
        activity = liveOnChannel();
    }

    @Test
    public void typedChatGoesOutByTheChatRouteAndComesBackAsAHostRow() throws Exception {
        activity.findViewById(R.id.tv_chat).performClick();
        EditText input = find(activity.getWindow().getDecorView(), EditText.class);
        // Sending with an empty input is refused with a toast before anything goes out.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForToast("请输入内容");

        // auth_chat "1": through the app server's send-msg
        input.setText("大家好");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(() -> rows().contains("张主播： 大家好"));
        // With auth chat on, the text goes through send-msg, so the server records one message and
        // the row carries the host icon.
        assertEquals(R.drawable.icon_chat_main, icon(rows().indexOf("张主播： 大家好")));
        assertEquals(1, server.messages("1001").size());

        // CHAT_ADGED turns auth chat off: the next text goes through VHIM
        post("{'service_type':'service_custom','data':{'type':'CHAT_ADGED','body':'0'}}");
        // authChat reads the activity's private auth_chat flag by reflection.
        until(() -> !authChat());
        activity.findViewById(R.id.tv_chat).performClick();
        input.setText("第二条");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(() -> rows().contains("张主播： 第二条"));
        assertEquals(R.drawable.icon_chat_main, icon(rows().indexOf("张主播： 第二条")));
        // The count stays at one, so the second text did not use send-msg.
        assertEquals(1, server.messages("1001").size());
    }

    @Test
    public void viewersTextImageAtDeleteAndToolPushRows() throws Exception {
        // msg_id v1 lets the DELETE_MESSAGE event below remove exactly this row.
        post("{'service_type':'service_im','msg_id':'v1','data':{'type':'text','text_content':'主播好'},"
                + "'context':{'nick_name':'小王','role':'admin'}}");
        post("{'service_type':'service_im','data':{'type':'image','text_content':''},'context':{'nick_name':'小李',"
                + "'role':'user','img_list':['" + server.url() + "upload/goods1.jpg','" + server.url() + "upload/goods2.jpg']}}");
        post("{'service_type':'service_im','data':{'type':'text','text_content':'看这里'},'context':{'nick_name':'小张',"
                + "'role':'assistant','at_list':[{'nick_name':'张主播','user_id':'10001'}]}}");
        for (String type : new String[]{"GOODS_PUSH", "RECOMMEND_CARD_PUSH", "NAIRE"}) {
            // Each push's content is itself JSON with a type; the escaped \' becomes \" after
            // post's replacement, a valid quote inside the JSON string.
            post("{'service_type':'service_im','data':{'type':'text','text_content':'{\\'type\\':\\'" + type
                    + "\\'}'},'context':{'nick_name':'助理','role':'assistant'}}");
        }
        until(() -> rows().size() == 6);
        assertEquals(Arrays.asList("小王： 主播好", "小李：", "小张：@张主播 看这里", "助理：推送了 商品，赶快看看吧",
                "助理：推送了 卡片，赶快看看吧", "助理：推送了 问卷，赶快参与吧"), rows());
        assertEquals(R.drawable.icon_chat_admin, icon(0));
        // The user row has no icon span, so icon() returns -1.
        assertEquals(-1, icon(1));
        assertEquals(R.drawable.icon_chat_assistant, icon(2));
        // Mentioning the host in at_list is expected to show the at-notice with the mentioned
        // nickname.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.at_notice_container).getVisibility());
        assertEquals("张主播：", ((TextView) activity.findViewById(R.id.nick_name)).getText().toString());

        ViewGroup thumbs = row(1).findViewById(R.id.fl_image);
        assertEquals(2, thumbs.getChildCount());
        // Clicking the second of the two thumbnails is expected to open a PhotoPreviewDialog.
        thumbs.getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoPreviewDialog);

        post("{'service_type':'service_custom','data':{'type':'DELETE_MESSAGE','body':{'msg_id':'v1'}}}");
        // Deleting v1 leaves five of the six rows.
        until(() -> rows().size() == 5);
        assertFalse(rows().contains("小王： 主播好"));
    }

    @Test
    public void roomEventsShowBannersCountsLikesAndGagToasts() throws Exception {
        post("{'service_type':'service_online','data':{'type':'Join'},'context':{'nick_name':'小王','role':'user'},'uv':5}");
        // Join is expected to show a welcome banner and to take the view count from uv.
        until(() -> text(R.id.tv_wel).equals("小王 来了") && text(R.id.tv_look_num).equals("5次观看"));
        post("{'service_type':'service_online','data':{'type':'Leave'},'context':{'nick_name':'小王','role':'user'},'uv':4}");
        post("{'service_type':'service_custom','data':{'type':'MARKET_TOOL','body':{'type':'TOAST_NUM'}}}");
        post("{'service_type':'service_custom','data':{'type':'ORDER_PAY','body':{'nick_name':'小张'}}}");
        post("{'service_type':'service_custom','data':{'type':'GAG_ALL'}}");
        post("{'service_type':'service_custom','data':{'type':'DISABLE_GAG_ALL'}}");
        // Leave's uv of 4 replaces the count, the tool event makes the likes read 13, and the
        // order banner replaces the welcome text.
        until(() -> text(R.id.tv_look_num).equals("4次观看") && text(R.id.tv_like_num).equals("13")
                && text(R.id.tv_wel).equals("小张  购买了商品"));
        // GAG_ALL and DISABLE_GAG_ALL are each expected to raise their own toast.
        waitForToast(activity.getString(R.string.banned_open));
        waitForToast(activity.getString(R.string.banned_close));
    }

    @Test
    public void forcedStopShowsItsDialogThenTheSummaryWithoutStopping() throws Exception {
        post("{'service_type':'service_custom','data':{'type':'DISABLE_LIVE'}}");
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("当前直播已被强制结束", ((TextView) dialog.findViewById(R.id.tv_info_title)).getText().toString());
        // tv_1 in the forced-stop dialog is expected to reveal the summary panel with the like
        // total.
        dialog.findViewById(R.id.tv_1).performClick();
        until(() -> activity.findViewById(R.id.cl_over).getVisibility() == View.VISIBLE
                && text(R.id.tv_over_like_num).equals("12"));
        // The server still reports LIVING, so leaving for the summary sent no stop request.
        assertEquals("LIVING", server.broadcast("1001").getString("status"));
    }

    private void post(String json) {
        server.post(CH, json.replace('\'', '"'));
    }

    /** Like waitFor, with the main looper's clock running on (for layout passes and banners). */
    private static void until(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each poll moves the clock on by 100 ms, so posted banners and layout passes get to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private boolean authChat() throws Exception {
        Field f = BroadcastActivity.class.getDeclaredField("auth_chat");
        f.setAccessible(true);
        return f.getBoolean(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Row i of the chat list, as its adapter draws it. */
    private View row(int i) {
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder is created and bound on each call, so reading a row never depends on which
        // rows the list has laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.recycle_view)).getAdapter().getItemCount(); i++) {
            // Trimmed so the expected strings need no padding.
            out.add(((TextView) row(i).findViewById(R.id.tv_text)).getText().toString().trim());
        }
        return out;
    }

    /** The drawable of a row's role icon, -1 when it has none. */
    private int icon(int i) {
        Spanned text = (Spanned) ((TextView) row(i).findViewById(R.id.tv_text)).getText();
        // Only the first character is checked, where a role icon span would sit;
        // getCreatedFromResId gives the resource the drawable came from.
        MyImageSpan[] spans = text.getSpans(0, 1, MyImageSpan.class);
        return spans.length == 0 ? -1 : shadowOf(spans[0].getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first search returning the first view of the given class, the view itself included, or
     * null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
