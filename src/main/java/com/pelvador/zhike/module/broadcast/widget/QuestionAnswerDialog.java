/*
 * Shows a live session's questions in a bottom dialog with two pager tabs: unanswered questions
 * (tab 0) and all questions (tab 1). Each tab is a RecyclerView built in code and handed to the
 * ViewPager by ContentPagerAdapter. The constructor copies the caller's two lists, and onCreate
 * binds them to two QaAdapters and scrolls each to its last item. After that the lists change only
 * through setMsgData, which the owner calls with each incoming IM push, while the toggle switch
 * sends its state to the server through changeQuestion. Both tabs share one empty label, which
 * onPageSelected and deletions re-evaluate using the selected tab kept in position.
 */
package com.pelvador.zhike.module.broadcast.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.BaseBottomDialog;
import com.pelvador.zhike.data.QuestionAnswerListDataBean;
import com.pelvador.zhike.data.QuestionAnswerPushData;
import com.pelvador.zhike.data.ResponseImMessageInfo;
import com.pelvador.zhike.module.broadcast.net.BroadcastNetWrapper;
import com.pelvador.zhike.module.broadcast.net.BroadcastRequestBean;
import com.pelvador.zhike.utils.DensityUtils;
import com.pelvador.zhike.utils.ListUtils;
import com.pelvador.zhike.widget.NoScrollViewPager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QuestionAnswerDialog extends BaseBottomDialog implements ViewPager.OnPageChangeListener {
    private RecyclerView recyclerViewAll;
    private RecyclerView recyclerViewNoReply;
    private QaAdapter allAdapter;
    private QaAdapter noReplyAdapter;
    private Switch switch_qa;
    private String activity_id;
    private boolean isShow;
    /**
     * Copies of the caller's lists, later bound to the adapters in onCreate. Both constructor list
     * arguments must be non-null, or addAll throws NullPointerException.
     */
    private List<QuestionAnswerListDataBean.ListsBean> listsAll = new ArrayList<>();
    private List<QuestionAnswerListDataBean.ListsBean> listsNoReply = new ArrayList<>();
    private TextView tv_empty;
    private TabLayout tab_title;
    private NoScrollViewPager content_container;
    /**
     * Tab titles in page order. Its length is the page count, so index 0 is the unanswered list
     * and index 1 the full list, matching instantiateItem and onPageSelected.
     */
    private static final int[] TITLES = {R.string.no_reply, R.string.all_qa_an};
    /**
     * Selected tab index. It starts at 0 because the pager opens on the first page, and
     * QUESTION_DELETE reads it to decide whether an empty unanswered list should show the empty
     * label.
     */
    private int position = 0;

    public QuestionAnswerDialog(@NonNull Context context, String activity_id, boolean isShow, List<QuestionAnswerListDataBean.ListsBean> listsAll, List<QuestionAnswerListDataBean.ListsBean> todoLists) {
        super(context);
        this.activity_id = activity_id;
        this.isShow = isShow;
        this.listsAll.clear();
        listsNoReply.clear();
        this.listsAll.addAll(listsAll);
        listsNoReply.addAll(todoLists);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_answer_dialog_user);
        // Both RecyclerViews are created before the pager adapter is set, because
        // ContentPagerAdapter adds these exact instances as its pages instead of inflating its
        // own.
        recyclerViewNoReply = new RecyclerView(mContext);
        recyclerViewAll = new RecyclerView(mContext);
        tab_title = findViewById(R.id.tab_title);
        tv_empty = findViewById(R.id.tv_empty);
        switch_qa = findViewById(R.id.switch_qa);
        view_bg = findViewById(R.id.view_bg);
        content_container = findViewById(R.id.content_container);
        content_container.setAdapter(new ContentPagerAdapter());
        // A limit of 2 keeps both pages alive while switching tabs, so each RecyclerView keeps its
        // adapter and scroll position.
        content_container.setOffscreenPageLimit(2);
        tab_title.setupWithViewPager(content_container);
        // Page changes are routed to this dialog so onPageSelected can show or hide the shared
        // empty label for the tab now shown.
        content_container.setOnPageChangeListener(this);
        switch_qa.setChecked(isShow);
        // Tapping the root area around the panel closes the dialog.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewGroup.LayoutParams layoutParams = view_bg.getLayoutParams();
        // The panel is two thirds of the screen height. Multiplying before dividing keeps
        // precision: 1920 px gives 1280.
        layoutParams.height = DensityUtils.getScreenHeight() * 2 / 3;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view_bg.setLayoutParams(layoutParams);
        // This is a click listener, not a checked-change listener. As a result, setChecked calls
        // from MENU_PUSH or from the failure rollback in changeQuestion do not send another
        // request.
        switch_qa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeQuestion();
            }
        });
        recyclerViewNoReply.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerViewAll.setLayoutManager(new LinearLayoutManager(mContext));
        noReplyAdapter = new QaAdapter(mContext, false);
        recyclerViewNoReply.setAdapter(noReplyAdapter);
        noReplyAdapter.setNewData(listsNoReply);
        // The newest items sit at the end of each list, so the view starts on the last one. The
        // count check avoids scrolling to position -1 when the list is empty.
        if (noReplyAdapter.getItemCount() != 0) {
            recyclerViewNoReply.scrollToPosition(noReplyAdapter.getItemCount() - 1);
        }
        allAdapter = new QaAdapter(mContext, true);
        allAdapter.setNewData(listsAll);
        recyclerViewAll.setAdapter(allAdapter);
        if (allAdapter.getItemCount() != 0) {
            recyclerViewAll.scrollToPosition(allAdapter.getItemCount() - 1);
        }
        // The unanswered tab is the one shown first, so the empty label's starting state comes
        // from that list.
        if (ListUtils.isEmpty(noReplyAdapter.getData())) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }
    }

    @SuppressLint("CheckResult")
    private void changeQuestion() {
        // Sends the switch's new checked state for this activity. Success needs no UI change,
        // because the switch already shows the new state.
        BroadcastNetWrapper.changeQuestion(new BroadcastRequestBean(activity_id, switch_qa.isChecked(), false)).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The click has already flipped the switch, so on failure flipping it again
                // restores the state the server still holds; the error message is then shown.
                switch_qa.setChecked(!switch_qa.isChecked());
                baseShowToast(throwable.getMessage());
            }
        });
    }

    /**
     * Applies one IM push to both lists. The message data must be a JSON object whose "body"
     * string fastjson parses into QuestionAnswerPushData, and messages whose service type is not
     * "service_custom" are ignored. Any exception during parsing or handling is caught and
     * printed, so a bad message leaves the lists with whatever changes were already made.
     */
    public void setMsgData(ResponseImMessageInfo messageInfo, String type) {
        try {
            JSONObject jsonObject = new JSONObject(messageInfo.getData());
            if (!TextUtils.equals("service_custom", messageInfo.getService_type()))
                return;

            switch (type) {
                case "QUESTION_DEAL"://处理问题
                    if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                        QuestionAnswerPushData body = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                        if (body != null) {
                            if (body.question == null) {
                                return;
                            }
                            // Matching relies on ListsBean.equals. For a known question, status
                            // and deal_user are copied onto every entry with the same id; an
                            // unknown question is appended and scrolled into view.
                            if (allAdapter.getData().contains(body.question)) {

                                for (int i = 0; i < allAdapter.getData().size(); i++) {
                                    QuestionAnswerListDataBean.ListsBean listsBean = allAdapter.getData().get(i);
                                    if (TextUtils.equals(listsBean.id, body.question.id)) {
                                        listsBean.status = body.question.status;
                                        listsBean.deal_user = body.deal_user;
                                    }
                                }
                                allAdapter.notifyDataSetChanged();
                            } else {
                                allAdapter.addData(body.question);
                                recyclerViewAll.scrollToPosition(allAdapter.getItemCount() - 1);
                            }

                            // A question that has been dealt with leaves the unanswered tab:
                            // indexOf finds the first equal entry and remove drops it.
                            if (noReplyAdapter.getData().contains(body.question)) {
                                int i = noReplyAdapter.getData().indexOf(body.question);
                                noReplyAdapter.remove(i);
                            }
                        }
                    }
                    break;
                case "QUESTION_PUSH"://推送问题
                    if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                        QuestionAnswerPushData body = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                        if (body != null) {
                            if (body.question_field == null) {
                                return;
                            }
                            // A new question is added to the end of both lists, and each list
                            // scrolls to show it. disableLoadMoreIfNotFullPage turns off load-more
                            // while a list does not fill its screen. The empty label is hidden
                            // because the unanswered list now has an entry.
                            allAdapter.addData(body.question_field);
                            recyclerViewAll.scrollToPosition(allAdapter.getItemCount() - 1);
                            allAdapter.disableLoadMoreIfNotFullPage(recyclerViewAll);
                            noReplyAdapter.addData(body.question_field);
                            recyclerViewNoReply.scrollToPosition(noReplyAdapter.getItemCount() - 1);
                            noReplyAdapter.disableLoadMoreIfNotFullPage(recyclerViewNoReply);
                            tv_empty.setVisibility(View.GONE);
                        }
                    }
                    break;
                case "QUESTION_ANSWER"://回答问题
                    if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                        QuestionAnswerPushData body = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                        if (body != null) {
                            if (body.question == null) {
                                return;
                            }
                            // A question already listed is replaced by its answered form; an
                            // unknown one is appended to the end and scrolled into view.
                            int known = allAdapter.getData().indexOf(body.question);
                            if (known >= 0) {
                                allAdapter.getData().set(known, body.question);
                                allAdapter.notifyDataSetChanged();
                            } else {
                                allAdapter.addData(body.question);
                                recyclerViewAll.scrollToPosition(allAdapter.getItemCount() - 1);
                            }
                            // An answered question leaves the unanswered tab, the same way as in
                            // QUESTION_DEAL.
                            if (noReplyAdapter.getData().contains(body.question)) {
                                int i = noReplyAdapter.getData().indexOf(body.question);
                                noReplyAdapter.remove(i);
                            }
                        }
                    }
                    break;
                case "QUESTION_IS_QUALITY"://是否优质
                    if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                        QuestionAnswerPushData body = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                        if (body != null) {
                            // A bean holding only the question id acts as a probe for contains.
                            // The loop then sets is_quality on every entry with that id, in the
                            // full list only.
                            QuestionAnswerListDataBean.ListsBean listsBean = new QuestionAnswerListDataBean.ListsBean(body.question_id);
                            if (allAdapter.getData().contains(listsBean)) {
                                for (QuestionAnswerListDataBean.ListsBean bean : allAdapter.getData()) {
                                    if (TextUtils.equals(bean.id, body.question_id)) {
                                        bean.is_quality = body.is_quality;
                                    }
                                }
                                allAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case "DELETE_ANSWER"://删除回答
                    if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                        QuestionAnswerPushData body = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                        if (body != null) {
                            // A probe holding only the answer id. Each question in the full list
                            // that contains an equal answer loses the first such answer, and then
                            // the whole list is redrawn.
                            QuestionAnswerListDataBean.ListsBean.AnswersBean answersBean = new QuestionAnswerListDataBean.ListsBean.AnswersBean(body.answer_id);
                            for (QuestionAnswerListDataBean.ListsBean bean : allAdapter.getData()) {
                                if (!ListUtils.isEmpty(bean.answers) && bean.answers.contains(answersBean)) {
                                    bean.answers.remove(answersBean);
                                }
                            }
                            allAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case "QUESTION_DELETE"://删除问题
                    if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                        QuestionAnswerPushData body = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                        if (body != null) {
                            // The question is removed from both lists using a probe that holds
                            // only its id, and each adapter is redrawn only if its list held the
                            // question.
                            QuestionAnswerListDataBean.ListsBean listsBean = new QuestionAnswerListDataBean.ListsBean(body.question_id);
                            if (allAdapter.getData().contains(listsBean)) {
                                allAdapter.getData().remove(listsBean);
                                allAdapter.notifyDataSetChanged();
                            }
                            if (noReplyAdapter.getData().contains(listsBean)) {
                                noReplyAdapter.getData().remove(listsBean);
                                noReplyAdapter.notifyDataSetChanged();
                            }
                            // This branch can only show the empty label, never hide it. The label
                            // appears when the full list is empty, or when the unanswered tab is
                            // selected and its list is empty.
                            if (ListUtils.isEmpty(allAdapter.getData())) {
                                tv_empty.setVisibility(View.VISIBLE);
                            }
                            if (position == 0 && ListUtils.isEmpty(noReplyAdapter.getData())) {
                                tv_empty.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case "MENU_PUSH"://菜单推送
                    if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                        QuestionAnswerPushData body = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                        // Only "questions" menu pushes matter: show 1 turns the switch on and 2
                        // turns it off, each with a toast, and any other value is ignored.
                        // setChecked does not fire the click listener, so no request goes back to
                        // the server.
                        if (TextUtils.equals(body.type, "questions")) {
                            if (body.show == 1) {//开启
                                switch_qa.setChecked(true);
                                baseShowToast(R.string.qa_open);
                            } else if (body.show == 2) {//关闭
                                switch_qa.setChecked(false);
                                baseShowToast(R.string.qa_close);
                            }
                        }
                    }
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Both pages share one label, so each tab switch recomputes it from that tab's list: page
        // 0 checks the unanswered list and page 1 the full list.
        position = i;
        if (position == 0) {
            if (ListUtils.isEmpty(noReplyAdapter.getData())) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        } else if (position == 1) {
            if (ListUtils.isEmpty(allAdapter.getData())) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Serves the two prebuilt RecyclerViews as pager pages. The page object returned is the view
     * itself, which is why isViewFromObject compares by identity.
     */
    private class ContentPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // getCount is the length of TITLES, so only positions 0 and 1 are requested; the last
            // branch returns the label without adding it to the container.
            if (position == 0) {
                container.addView(recyclerViewNoReply, params);
                return recyclerViewNoReply;
            } else if (position == 1) {
                container.addView(recyclerViewAll, params);
                return recyclerViewAll;
            } else {
                return tv_empty;
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return (view == object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // setupWithViewPager reads these titles to label the tabs.
            return mContext.getString(TITLES[position]);
        }
    }
}
