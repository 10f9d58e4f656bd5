/*
 * Covers the dialogs behind the live room's tool buttons: products, cards, questionnaires,
 * questions and answers, and mute-all, plus the channel messages that update them. Most tests go
 * through open, which makes one live room per test with liveOnChannel, keeps it in room, taps a
 * button and waits for the new dialog of the wanted class. list and row then reach into that
 * dialog's RecyclerView. The checks compare rendered texts with records read through server.find,
 * server.broadcast and server.messages, and post injects channel messages. Some tests build a
 * dialog directly on a bare Activity to reach states the live room does not give.
 */
package com.pelvador.zhike.module.broadcast.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.alibaba.fastjson.JSONObject;
import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.data.CardListResponse;
import com.pelvador.zhike.data.QuestionAnswerListDataBean.ListsBean;
import com.pelvador.zhike.module.broadcast.view.BroadcastActivity;
import com.pelvador.zhike.widget.BannedDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's room tools in broadcast 1001's live room, against the replacement server. What the
 * server announces reaches the room through its channel; messages of the viewers and the console
 * are posted into the channel.
 */
public class RoomToolsTest extends AppTest {

    /**
     * The room of the current test, set lazily by open or directly. JUnit makes a new instance for
     * each test method, so it never carries over between tests.
     */
    private BroadcastActivity room;

    @Test
    public void products() throws Exception {
        RecyclerView rv = list(open(R.id.iv_pro, ProDialog.class));
        // The first page holds 20 products; scrolling to its last row loads the next page, which
        // brings the count to 25.
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        // The exact texts of row 0 in view order, including its three action labels.
        assertEquals(asList("01", " 【臻选】直播好物01号", "免费", "¥60.00", "库存101件", "下架", "置顶", "推送讲解"),
                texts(row(rv, 0)));
        assertTrue(texts(row(rv, 1)).contains("取消置顶"));
        assertTrue(texts(row(rv, 2)).containsAll(asList("已下架", "上架")));
        assertTrue(texts(row(rv, 4)).containsAll(asList("   【优品】限时秒杀", "秒杀价", "库存20件")));
        rv.scrollToPosition(19);
        waitFor(() -> rv.getAdapter().getItemCount() == 25);

        // tv_push marks the product as being explained: the server sets is_explain to "1" and a
        // push message is sent to the room chat.
        row(rv, 0).findViewById(R.id.tv_push).performClick();
        waitFor(() -> "推送了 商品，赶快参与吧".equals(lastChat()));
        assertEquals("1", server.find("goods", "1001", "5001").getString("is_explain"));
        // The count falls back to 20 because the change reloads the list from its first page.
        waitFor(() -> texts(row(rv, 0)).contains("取消讲解") && rv.getAdapter().getItemCount() == 20);
        row(rv, 0).findViewById(R.id.tv_push).performClick();
        // each change reloads the list: the next one waits for it, so an older load cannot land last
        waitFor(() -> texts(row(rv, 0)).contains("推送讲解"));

        // tv_sold toggles the product off and on the shelf, with a toast each way.
        row(rv, 0).findViewById(R.id.tv_sold).performClick();
        waitForToast("商品已下架");
        waitFor(() -> texts(row(rv, 0)).contains("已下架"));
        row(rv, 0).findViewById(R.id.tv_sold).performClick();
        waitForToast("商品已上架");
        // Row 1 starts pinned, so its tv_top unpins it; row 3 does not, so its tap pins it and the
        // server's goods 5004 gets top 1.
        row(rv, 1).findViewById(R.id.tv_top).performClick();
        waitForToast("取消置顶成功");
        row(rv, 3).findViewById(R.id.tv_top).performClick();
        waitForToast("置顶成功");
        assertEquals(1, server.find("goods", "1001", "5004").getIntValue("top"));
    }

    @Test
    public void cards() throws Exception {
        RecyclerView rv = list(open(R.id.iv_card, CardDialog.class));
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertTrue(texts(row(rv, 0)).containsAll(asList("关注公众号", "120人浏览 / 35人跳转")));
        // tv_push_over stays hidden until the card has been pushed.
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.tv_push_over).getVisibility());
        View push = row(rv, 0).findViewById(R.id.tv_push);
        push.performClick();
        // The push button disables itself at once, before the server answers, and is enabled again
        // after 3 seconds of main-looper time.
        assertFalse(push.isEnabled());
        waitForToast("推送成功");
        waitFor(() -> "推送了 卡片，赶快参与吧".equals(lastChat()));
        waitFor(() -> row(rv, 0).findViewById(R.id.tv_push_over).getVisibility() == View.VISIBLE);
        // The adapter's own item counts the push, going from 0 to 1.
        assertEquals(1, ((CardListResponse.ListBean) ((CardDialog.Adapter) rv.getAdapter()).getItem(0)).push_num);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(push.isEnabled());
    }

    @Test
    public void failedLaterPageIsAskedForAgain() throws Exception {
        signIn("host_a");
        // The dialog is built on a plain Activity for broadcast 1003; the sign-in comes first
        // because the dialog's requests use the current user's token.
        CardDialog d = new CardDialog(Robolectric.setupActivity(Activity.class), "1003", content -> { });
        d.show();
        RecyclerView rv = list(d);
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        // broadcast 1003 has 21 cards; page 2 is asked for after the server ended the session
        UserManger.mUserResponse.token = "expired";
        rv.scrollToPosition(19);
        waitForToast("请重新登录");
        // signed in again, the host scrolls up and down again: page 2 is asked for once more
        signIn("host_a");
        // row(rv, 0) scrolls back to the top, so the smooth scroll down reaches the end again and
        // asks for page 2 once more.
        row(rv, 0);
        rv.smoothScrollToPosition(19);
        // Smooth scrolling advances with the clock, so 2 seconds of idling lets it reach the last
        // row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 21 means page 2, holding the single extra card, has arrived.
        waitFor(() -> rv.getAdapter().getItemCount() == 21);
    }

    @Test
    public void questionnaires() throws Exception {
        RecyclerView rv = list(open(R.id.iv_qe, QuestionDialog.class));
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertTrue(texts(row(rv, 0)).containsAll(asList("观看体验调查", "5个问题 已回收12份答案")));
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.tv_push_over).getVisibility());
        row(rv, 0).findViewById(R.id.tv_push).performClick();
        waitForToast("推送成功");
        waitFor(() -> "推送了 问卷，赶快参与吧".equals(lastChat()));
        // Pushing sets publish to "Y" on the server's questionnaire 8001.
        assertEquals("Y", server.find("naires", "1001", "8001").getString("publish"));
        waitFor(() -> row(rv, 0).findViewById(R.id.tv_push_over).getVisibility() == View.VISIBLE);
    }

    @Test
    public void questionsAndAnswers() throws Exception {
        QuestionAnswerDialog d = open(R.id.fl_question, QuestionAnswerDialog.class);
        // The lists live in private fields, read by reflection; 2 questions are unanswered out of
        // 4.
        RecyclerView noReply = field(d, "recyclerViewNoReply");
        RecyclerView all = field(d, "recyclerViewAll");
        assertEquals(2, noReply.getAdapter().getItemCount());
        assertEquals(4, all.getAdapter().getItemCount());
        // Row 1 of the full list is a question with two answers; its texts include both answer
        // bodies and their public and private labels.
        View answered = row(all, 1);
        assertTrue(texts(answered).containsAll(asList("有优惠券吗？", "关注后可领取", "助理", "公开", "直播间下单立减", "私密")));
        ViewGroup images = ((RecyclerView) answered.findViewById(R.id.recycle_view_an)).getChildAt(0)
                .findViewById(R.id.fl_image);
        assertEquals(1, images.getChildCount());
        // The adapter data holds the image's full address under server.url().
        assertEquals(server.url() + "upload/goods1.jpg",
                ((QaAdapter) all.getAdapter()).getItem(1).answers.get(0).content.imgList.get(0));

        // The switch hides Q&A for viewers; the server's qa_show turns false.
        d.findViewById(R.id.switch_qa).performClick();
        waitFor(() -> !server.broadcast("1001").getBooleanValue("qa_show"));
        // tv_deal answers the first unanswered question: it leaves the unanswered list and row 0
        // of the full list shows the host's reply.
        row(noReply, 0).findViewById(R.id.tv_deal).performClick();
        waitForToast("推送成功");
        waitFor(() -> noReply.getAdapter().getItemCount() == 1);
        assertTrue(texts(row(all, 0)).contains("张主播 在直播中回复"));
    }

    @Test
    public void muteEveryone() throws Exception {
        BannedDialog d = open(R.id.iv_more, BannedDialog.class);
        Switch sw = d.findViewById(R.id.sw_banned);
        // The switch starts unchecked because gag is not set for broadcast 1001.
        assertFalse(sw.isChecked());
        sw.performClick();
        waitFor(() -> texts(d.getWindow().getDecorView()).contains("全员禁言已开启"));
        assertEquals("Y", server.broadcast("1001").getString("gag"));
        waitForToast("已开启全员禁言");
        // Mute-all is lifted from another device; the open dialog unchecks its switch and changes
        // its label with no tap.
        fromOtherDevice("user/gag-all", "activity_id", "1001", "cancel", "Y");
        waitFor(() -> !sw.isChecked());
        assertTrue(texts(d.getWindow().getDecorView()).contains("全员禁言已关闭"));
    }

    @Test
    public void createdCardsAndQuestionnairesComeOnTop() throws Exception {
        RecyclerView cards = list(open(R.id.iv_card, CardDialog.class));
        waitFor(() -> cards.getAdapter().getItemCount() == 3);
        // a push of a card the list does not hold, then one created on the console
        post("MARKET_TOOL", "{'type':'RECOMMEND_CARD_PUSH','recommend_card_id':'7999'}");
        post("MARKET_TOOL", "{'type':'RECOMMEND_CARD_CREATE','recommend_card_id':'7009','data':{'title':'新卡片'}}");
        // The count going from 3 to 4 shows that the push of 7999, a card the list does not hold,
        // added no row and only the created card did.
        waitFor(() -> cards.getAdapter().getItemCount() == 4);
        assertTrue(texts(row(cards, 0)).contains("新卡片"));
        // The created card comes first with push_num 0, followed by the three cards already held.
        assertEquals(asList(0, 0, 2, 0), pushNums((CardDialog.Adapter) cards.getAdapter()));
        ShadowDialog.getLatestDialog().dismiss();

        RecyclerView naires = list(open(R.id.iv_qe, QuestionDialog.class));
        waitFor(() -> naires.getAdapter().getItemCount() == 3);
        // question_num 2 becomes "2个问题" with zero answers collected.
        post("MARKET_TOOL", "{'type':'NAIRE_CREATE','data':{'naire_id':'8009','question_num':2,'question':{'title':'新问卷'}}}");
        waitFor(() -> naires.getAdapter().getItemCount() == 4);
        assertTrue(texts(row(naires, 0)).containsAll(asList("新问卷", "2个问题 已回收0份答案")));
    }

    @Test
    public void questionMessagesUpdateOpenDialogOrLightRedDot() throws Exception {
        // room is set here so that the later open reuses this live room; qa_an_point is the Q&A
        // red dot.
        View dot = (room = liveOnChannel()).findViewById(R.id.qa_an_point);
        // With no Q&A dialog open, a pushed question lights the dot.
        post("QUESTION_PUSH", "{'question_field':{'id':'9010','content':{'txt':'新问题'}}}");
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        QuestionAnswerDialog d = open(R.id.fl_question, QuestionAnswerDialog.class);
        // Opening the dialog clears the dot.
        assertEquals(View.GONE, dot.getVisibility());
        QaAdapter noReply = field(d, "noReplyAdapter");
        QaAdapter all = field(d, "allAdapter");
        post("QUESTION_PUSH", "{'question_field':{'id':'9011','content':{'txt':'又一个问题'}}}");
        // With the dialog open, the pushed question 9011 is appended after the unanswered 9001 and
        // 9003.
        waitFor(() -> ids(noReply).equals(asList("9001", "9003", "9011")));
        // These four messages answer 9011, delete 9001, mark 9002 as quality and delete answer
        // 9102, which belongs to 9002.
        post("QUESTION_ANSWER", "{'question':{'id':'9011','content':{'txt':'又一个问题'},'status':'1'}}");
        post("QUESTION_DELETE", "{'question_id':'9001'}");
        post("QUESTION_IS_QUALITY", "{'question_id':'9002','is_quality':1}");
        post("DELETE_ANSWER", "{'answer_id':'9102'}");
        // in the order posted: the last one applied means all were
        waitFor(() -> all.getItem(ids(all).indexOf("9002")).answers.size() == 1);
        // Only 9003 stays unanswered, since 9011 was answered and 9001 deleted.
        assertEquals(asList("9003"), ids(noReply));
        assertFalse(ids(all).contains("9001"));
        // the answered question stays once, where its push put it
        assertEquals(ids(all).size() - 1, ids(all).indexOf("9011"));
        assertEquals(1, all.getItem(ids(all).indexOf("9002")).is_quality);
        // show "2" from another device turns Q&A off: the switch unchecks and the dot stays
        // hidden.
        fromOtherDevice("tool/change", "activity_id", "1001", "show", "2");
        waitFor(() -> !((Switch) d.findViewById(R.id.switch_qa)).isChecked());
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void unansweredListOpensAtItsNewestQuestion() throws Exception {
        List<ListsBean> questions = new ArrayList<>();
        // Fifteen local questions with ids 0 to 14 are passed as both the unanswered and the full
        // list.
        for (int i = 0; i < 15; i++) {
            ListsBean q = new ListsBean(String.valueOf(i));
            q.content.txt = "问题" + i;
            questions.add(q);
        }
        QuestionAnswerDialog d = new QuestionAnswerDialog(Robolectric.setupActivity(Activity.class),
                "1001", true, questions, questions);
        d.show();
        waitFor(() -> true);
        RecyclerView noReply = field(d, "recyclerViewNoReply");
        // Position 14 is the last of the 15 items, so the unanswered list opens scrolled to its
        // end.
        assertEquals(14, ((LinearLayoutManager) noReply.getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void emptyOrFailedFirstPageShowsEmptyHint() throws Exception {
        signIn("host_a");
        Activity activity = Robolectric.setupActivity(Activity.class);
        // 1003 has no products and 9999 is no broadcast at all; both show only the title, the
        // close label and the empty hint, and the failed one also gives the "活动不存在" toast checked
        // after the loop.
        for (String id : new String[]{"1003", "9999"}) {
            ProDialog d = new ProDialog(activity, id, content -> { });
            d.show();
            waitFor(() -> d.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
            assertEquals(asList("商品推荐", "关闭", "暂无商品～"), texts(d.getWindow().getDecorView()));
        }
        waitForToast("活动不存在");
    }

    // ---- helpers ----

    /** Taps a tool button of the live room and returns the dialog of that class it shows. */
    private <T extends Dialog> T open(int button, Class<T> cls) throws Exception {
        // The first call goes live, so several open calls in one test share one room.
        if (room == null) {
            room = liveOnChannel();
        }
        // Remembering the latest dialog keeps a dialog shown earlier from satisfying the wait; the
        // new one must also be of the wanted class.
        Dialog before = ShadowDialog.getLatestDialog();
        room.findViewById(button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && cls.isInstance(ShadowDialog.getLatestDialog()));
        return cls.cast(ShadowDialog.getLatestDialog());
    }

    private static RecyclerView list(Dialog d) {
        return d.findViewById(R.id.recycle_view);
    }

    /** The row at a position, scrolled into view. */
    private static View row(RecyclerView rv, int position) throws Exception {
        // scrollToPosition only asks for a scroll; the holder exists only after layout, hence the
        // wait.
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the last chat message sent to the room said. */
    private String lastChat() {
        List<JSONObject> chat = server.messages("1001");
        // Returns null when the room has no messages, otherwise context.txt of the last one.
        return chat.isEmpty() ? null : chat.get(chat.size() - 1).getJSONObject("context").getString("txt");
    }

    /** Posts a room message into the channel as the viewers or the console send it (body: JSON, single quotes). */
    private void post(String type, String body) {
        // Single quotes are swapped for double quotes after the whole text is built, so a body
        // cannot hold a literal apostrophe. For example post("QUESTION_DELETE",
        // "{'question_id':'9001'}") sends
        // {"service_type":"service_custom","data":{"type":"QUESTION_DELETE","body":{"question_id":"9001"}},"context":{}}.
        server.post("ch_1001", ("{'service_type':'service_custom','data':{'type':'" + type + "','body':" + body
                + "},'context':{}}").replace('\'', '"'));
    }

    /**
     * push_num of each card, in adapter order.
     */
    private static List<Integer> pushNums(CardDialog.Adapter adapter) {
        List<Integer> out = new ArrayList<>();
        for (CardListResponse.ListBean c : adapter.getData()) {
            out.add(c.push_num);
        }
        return out;
    }

    /**
     * Question ids in adapter order, used to check order and membership after channel messages.
     */
    private static List<String> ids(QaAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (ListsBean q : adapter.getData()) {
            out.add(q.id);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, and throws
        // NoSuchFieldException for a wrong name; a wrong T fails at the caller's assignment.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
