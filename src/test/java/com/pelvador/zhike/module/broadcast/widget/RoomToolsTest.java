package com.pelvador.zhike.module.broadcast.widget;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvador.ims.VHIM;
import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.data.CardListResponse;
import com.pelvador.zhike.data.QuestionAnswerListDataBean.ListsBean;
import com.pelvador.zhike.data.UserResponse;
import com.pelvador.zhike.module.broadcast.view.BroadcastActivity;
import com.pelvador.zhike.widget.BannedDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
 * The host's room tools in broadcast 1001's live room, against the replacement server. The room's
 * channel is not there yet: what the server announces (and hand-made messages) reach the room
 * through its IM client, as the channel would deliver them.
 */
public class RoomToolsTest extends AppTest {

    private BroadcastActivity room;
    private int delivered;

    @Test
    public void products() throws Exception {
        RecyclerView rv = list(open(R.id.iv_pro, ProDialog.class));
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals(asList("01", " 【臻选】直播好物01号", "免费", "¥60.00", "库存101件", "下架", "置顶", "推送讲解"),
                texts(row(rv, 0)));
        assertTrue(texts(row(rv, 1)).contains("取消置顶"));
        assertTrue(texts(row(rv, 2)).containsAll(asList("已下架", "上架")));
        assertTrue(texts(row(rv, 4)).containsAll(asList("   【优品】限时秒杀", "秒杀价", "库存20件")));
        rv.scrollToPosition(19);
        waitFor(() -> rv.getAdapter().getItemCount() == 25);

        row(rv, 0).findViewById(R.id.tv_push).performClick();
        waitFor(() -> "推送了 商品，赶快参与吧".equals(lastChat()));
        assertEquals("1", server.find("goods", "1001", "5001").getString("is_explain"));
        deliverAnnounced();
        waitFor(() -> texts(row(rv, 0)).contains("取消讲解") && rv.getAdapter().getItemCount() == 20);
        row(rv, 0).findViewById(R.id.tv_push).performClick();
        waitFor(() -> "0".equals(server.find("goods", "1001", "5001").getString("is_explain")));

        row(rv, 0).findViewById(R.id.tv_sold).performClick();
        waitForToast("商品已下架");
        deliverAnnounced();
        waitFor(() -> texts(row(rv, 0)).contains("已下架"));
        row(rv, 0).findViewById(R.id.tv_sold).performClick();
        waitForToast("商品已上架");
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
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.tv_push_over).getVisibility());
        View push = row(rv, 0).findViewById(R.id.tv_push);
        push.performClick();
        assertFalse(push.isEnabled());
        waitForToast("推送成功");
        waitFor(() -> "推送了 卡片，赶快参与吧".equals(lastChat()));
        deliverAnnounced();
        waitFor(() -> row(rv, 0).findViewById(R.id.tv_push_over).getVisibility() == View.VISIBLE);
        assertEquals(1, ((CardListResponse.ListBean) ((CardDialog.Adapter) rv.getAdapter()).getItem(0)).push_num);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(push.isEnabled());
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
        assertEquals("Y", server.find("naires", "1001", "8001").getString("publish"));
        deliverAnnounced();
        waitFor(() -> row(rv, 0).findViewById(R.id.tv_push_over).getVisibility() == View.VISIBLE);
    }

    @Test
    public void questionsAndAnswers() throws Exception {
        QuestionAnswerDialog d = open(R.id.fl_question, QuestionAnswerDialog.class);
        RecyclerView noReply = field(d, "recyclerViewNoReply");
        RecyclerView all = field(d, "recyclerViewAll");
        assertEquals(2, noReply.getAdapter().getItemCount());
        assertEquals(4, all.getAdapter().getItemCount());
        View answered = row(all, 1);
        assertTrue(texts(answered).containsAll(asList("有优惠券吗？", "关注后可领取", "助理", "公开", "直播间下单立减", "私密")));
        ViewGroup images = ((RecyclerView) answered.findViewById(R.id.recycle_view_an)).getChildAt(0)
                .findViewById(R.id.fl_image);
        assertEquals(1, images.getChildCount());
        assertEquals(server.url() + "upload/goods1.jpg",
                ((QaAdapter) all.getAdapter()).getItem(1).answers.get(0).content.imgList.get(0));

        d.findViewById(R.id.switch_qa).performClick();
        waitFor(() -> !server.broadcast("1001").getBooleanValue("qa_show"));
        row(noReply, 0).findViewById(R.id.tv_deal).performClick();
        waitForToast("推送成功");
        deliverAnnounced();
        waitFor(() -> noReply.getAdapter().getItemCount() == 1);
        assertTrue(texts(row(all, 0)).contains("张主播 在直播中回复"));
    }

    @Test
    public void muteEveryone() throws Exception {
        BannedDialog d = open(R.id.iv_more, BannedDialog.class);
        Switch sw = d.findViewById(R.id.sw_banned);
        assertFalse(sw.isChecked());
        sw.performClick();
        waitFor(() -> texts(d.getWindow().getDecorView()).contains("全员禁言已开启"));
        assertEquals("Y", server.broadcast("1001").getString("gag"));
        deliverAnnounced();
        waitForToast("已开启全员禁言");
        // Lifted elsewhere (another device of the host).
        deliver(message("DISABLE_GAG_ALL", null));
        assertFalse(sw.isChecked());
        assertTrue(texts(d.getWindow().getDecorView()).contains("全员禁言已关闭"));
    }

    @Test
    public void createdCardsAndQuestionnairesComeOnTop() throws Exception {
        RecyclerView cards = list(open(R.id.iv_card, CardDialog.class));
        waitFor(() -> cards.getAdapter().getItemCount() == 3);
        deliver(tool("{'type':'RECOMMEND_CARD_CREATE','recommend_card_id':'7009','data':{'title':'新卡片'}}"));
        deliver(tool("{'type':'RECOMMEND_CARD_PUSH','recommend_card_id':'7999'}"));
        assertEquals(4, cards.getAdapter().getItemCount());
        assertTrue(texts(row(cards, 0)).contains("新卡片"));
        assertEquals(asList(0, 0, 2, 0), pushNums((CardDialog.Adapter) cards.getAdapter()));
        ShadowDialog.getLatestDialog().dismiss();

        RecyclerView naires = list(open(R.id.iv_qe, QuestionDialog.class));
        waitFor(() -> naires.getAdapter().getItemCount() == 3);
        deliver(tool("{'type':'NAIRE_CREATE','data':{'naire_id':'8009','question_num':2,'question':{'title':'新问卷'}}}"));
        assertEquals(4, naires.getAdapter().getItemCount());
        assertTrue(texts(row(naires, 0)).containsAll(asList("新问卷", "2个问题 已回收0份答案")));
    }

    @Test
    public void questionMessagesUpdateOpenDialogOrLightRedDot() throws Exception {
        View dot = live().findViewById(R.id.qa_an_point);
        deliver(message("QUESTION_PUSH", "{'question_field':{'id':'9010','content':{'txt':'新问题'}}}"));
        assertEquals(View.VISIBLE, dot.getVisibility());
        QuestionAnswerDialog d = open(R.id.fl_question, QuestionAnswerDialog.class);
        assertEquals(View.GONE, dot.getVisibility());
        QaAdapter noReply = field(d, "noReplyAdapter");
        QaAdapter all = field(d, "allAdapter");
        deliver(message("QUESTION_PUSH", "{'question_field':{'id':'9011','content':{'txt':'又一个问题'}}}"));
        assertEquals(asList("9001", "9003", "9011"), ids(noReply));
        deliver(message("QUESTION_ANSWER", "{'question':{'id':'9011','content':{'txt':'又一个问题'},'status':'1'}}"));
        deliver(message("QUESTION_DELETE", "{'question_id':'9001'}"));
        deliver(message("QUESTION_IS_QUALITY", "{'question_id':'9002','is_quality':1}"));
        deliver(message("DELETE_ANSWER", "{'answer_id':'9102'}"));
        assertEquals(asList("9003"), ids(noReply));
        assertFalse(ids(all).contains("9001"));
        assertEquals("9011", ids(all).get(ids(all).size() - 1));
        ListsBean q = all.getItem(ids(all).indexOf("9002"));
        assertEquals(1, q.is_quality);
        assertEquals(1, q.answers.size());
        deliver(message("MENU_PUSH", "{'type':'questions','show':2}"));
        assertFalse(((Switch) d.findViewById(R.id.switch_qa)).isChecked());
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void unansweredListOpensAtItsNewestQuestion() throws Exception {
        List<ListsBean> questions = new ArrayList<>();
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
        assertEquals(14, ((LinearLayoutManager) noReply.getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void emptyOrFailedFirstPageShowsEmptyHint() throws Exception {
        UserManger.saveToLocal(JSON.parseObject(server.signIn("host_a").toJSONString(), UserResponse.class),
                RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.setupActivity(Activity.class);
        for (String id : new String[]{"1003", "9999"}) {
            ProDialog d = new ProDialog(activity, id, content -> { });
            d.show();
            waitFor(() -> d.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
            assertEquals(asList("商品推荐", "关闭", "暂无商品～"), texts(d.getWindow().getDecorView()));
        }
        waitForToast("活动不存在");
    }

    // ---- helpers ----

    /** Signs host_a in and opens broadcast 1001 as the list does, then starts the live. */
    private BroadcastActivity live() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserManger.saveToLocal(JSON.parseObject(server.signIn("host_a").toJSONString(), UserResponse.class), app);
        Activity list = Robolectric.setupActivity(Activity.class);
        BroadcastActivity.startActivity(list, false, false, "1001", "Y");
        room = start(BroadcastActivity.class, waitForStarted(list)).get();
        waitFor(() -> room.findViewById(R.id.cl_info).getVisibility() == View.VISIBLE);
        room.findViewById(R.id.tv_info_start).performClick();
        waitFor(() -> room.findViewById(R.id.pr_time).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> field(room, "mIm") != null);
        return room;
    }

    /** Taps a tool button of the live room and returns the dialog of that class it shows. */
    private <T extends Dialog> T open(int button, Class<T> cls) throws Exception {
        if (room == null) {
            live();
        }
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
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the last chat message sent to the room said. */
    private String lastChat() {
        List<JSONObject> chat = server.messages("1001");
        return chat.isEmpty() ? null : chat.get(chat.size() - 1).getJSONObject("context").getString("txt");
    }

    /** Hands a message to the room's IM client as the channel delivers it. */
    private void deliver(String json) throws Exception {
        VHIM im = field(room, "mIm");
        im.onMessage(json);
        waitFor(() -> true);
    }

    /** Delivers what the server announced to the room since the last call. */
    private void deliverAnnounced() throws Exception {
        List<JSONObject> announced = server.announced("1001");
        assertTrue(announced.size() > delivered);
        for (; delivered < announced.size(); delivered++) {
            deliver(announced.get(delivered).toJSONString());
        }
    }

    /** A room message of the given type, body given as JSON with single quotes (or null). */
    private static String message(String type, String body) {
        JSONObject data = new JSONObject();
        data.put("type", type);
        if (body != null) {
            data.put("body", JSON.parseObject(body.replace('\'', '"')).toJSONString());
        }
        JSONObject m = new JSONObject();
        m.put("channel", "ch_1001");
        m.put("service_type", "service_custom");
        m.put("data", data.toJSONString());
        m.put("context", "{\"role\":\"host\"}");
        return m.toJSONString();
    }

    private static String tool(String body) {
        return message("MARKET_TOOL", body);
    }

    private static List<Integer> pushNums(CardDialog.Adapter adapter) {
        List<Integer> out = new ArrayList<>();
        for (CardListResponse.ListBean c : adapter.getData()) {
            out.add(c.push_num);
        }
        return out;
    }

    private static List<String> ids(QaAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (ListsBean q : adapter.getData()) {
            out.add(q.id);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
