/*
 * Lists an activity's questionnaires, building on BaseListDialog, which supplies the list view,
 * refresh layout, empty label, page counter, parsed message body and activity_id used here.
 * loadData fetches the page held in page and either replaces the list (page 1) or appends to it,
 * ending load-more once a page has fewer than 20 items. setMsgData applies IM pushes to the loaded
 * rows. Each row's push button calls push, which sends the questionnaire and then announces it
 * through the ISendMsg given to the constructor.
 */
package com.pelvador.zhike.module.broadcast.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.zhike.R;
import com.pelvador.zhike.data.QuestionDataResponse;
import com.pelvador.zhike.data.ResponseImMessageInfo;
import com.pelvador.zhike.module.broadcast.net.BroadcastNetWrapper;
import com.pelvador.zhike.module.broadcast.net.BroadcastRequestBean;
import com.pelvador.zhike.utils.ListUtils;

import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * 问卷列表
 */
public class QuestionDialog extends BaseListDialog {
    private Adapter adapter;

    public QuestionDialog(@NonNull Context context, String activity_id, ISendMsg im) {
        super(context,im);
        // activity_id is an inherited field, and it keys every request this dialog makes.
        this.activity_id=activity_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("问卷");
        adapter=new Adapter();
        setAdapter(adapter);
        setEmpty(R.drawable.icon_empty_question,"暂无问卷～");

    }

    @Override
    public void setMsgData(ResponseImMessageInfo messageInfo,String type){
        super.setMsgData(messageInfo,type);
        List<QuestionDataResponse> data = adapter.getData();
        if (baseMsgBody==null)
            return;
        String id="";
        if (!TextUtils.isEmpty(baseMsgBody.id)){
            id=baseMsgBody.id;
        }else if (baseMsgBody.data!=null&&!TextUtils.isEmpty(baseMsgBody.data.naire_id)){
            id=baseMsgBody.data.naire_id;
        }else {
            return;
        }
        QuestionDataResponse dataResponse=new QuestionDataResponse(id);
        switch (baseMsgBody.type){
            case "NAIRE"://推送
                // A pushed questionnaire is marked "Y", which keeps its pushed label visible in
                // convert.
                if (data.contains(dataResponse)){
                    data.get(data.indexOf(dataResponse)).publish="Y";
                    adapter.notifyDataSetChanged();
                }
                break;
            case "NAIRE_CREATE"://创建
                // A newly created questionnaire is inserted at the top with its question count and
                // title, and the empty label is hidden.
                if (baseMsgBody.data!=null){
                    dataResponse.question_num=baseMsgBody.data.question_num;
                    if (baseMsgBody.data.question!=null)
                        dataResponse.title=baseMsgBody.data.question.title;
                }
                adapter.addData(0,dataResponse);
                adapter.disableLoadMoreIfNotFullPage(recyclerView);
                tv_empty.setVisibility(View.GONE);
                break;
        }


    }

    @Override
    @SuppressLint("CheckResult")
    protected void loadData() {
        // The refresh spinner stops at once; the list updates when the response arrives.
        refreshLayout.setRefreshing(false);
        // The answer is handled by the page asked for: a refresh may reset page meanwhile.
        final int requestPage = page;
        BroadcastNetWrapper.getQuestionList(new BroadcastRequestBean(activity_id, requestPage)).subscribe(new Consumer<List<QuestionDataResponse>>() {
            @Override
            public void accept(List<QuestionDataResponse> dto) {
                // 20 is treated as the page size, so any shorter page is the last. Example: 45
                // items arrive as 20, 20 and 5, and the third page calls loadMoreEnd, which shows
                // the end footer. A short first page instead uses loadMoreEnd(true), which hides
                // the load-more view, and an empty later page does the same.
                if (requestPage == 1) {
                    adapter.setNewData(dto);
                    if (ListUtils.isEmpty(dto)) {
                        tv_empty.setVisibility(View.VISIBLE);
                    }else {
                        tv_empty.setVisibility(View.GONE);
                        if (dto.size()<20)
                            adapter.loadMoreEnd(true);
                    }
                } else {
                    tv_empty.setVisibility(View.GONE);
                    if (dto != null && dto.size() > 0) {
                        adapter.addData(dto);
                        if (dto.size() < 20)
                            adapter.loadMoreEnd();
                        else
                            adapter.loadMoreComplete();
                    } else
                        adapter.loadMoreEnd(true);

                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                baseShowToast(throwable.getMessage());
                // A first-page failure clears the list and shows the empty view. A later-page
                // failure rolls the page back and resets load-more so scrolling tries it again.
                if (requestPage==1){
                    tv_empty.setVisibility(View.VISIBLE);
                    adapter.setNewData(null);
                    adapter.disableLoadMoreIfNotFullPage(recyclerView);
                }else {
                    page = requestPage - 1;
                    adapter.loadMoreComplete();
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    void push(String naireId){
        BroadcastNetWrapper.sendQuestion(new BroadcastRequestBean(activity_id, BroadcastRequestBean.TypeId.QUESTION,naireId))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String str) throws Exception {
                        baseShowToast(R.string.push_success);
                        mIm.sendMsg("推送了 问卷，赶快参与吧");

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        baseShowToast(throwable.getMessage());
                    }
                });
    }

    /**
     * Binds each questionnaire row: its title, the counts line, the push button and the pushed
     * label.
     */
    public class Adapter extends BaseQuickAdapter<QuestionDataResponse, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_question_dialog);
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected void convert(@NonNull BaseViewHolder helper, QuestionDataResponse item) {
            helper.setText(R.id.tv_title, item.title);
            // The answer count is coloured red by a span from the end of the first text to the end
            // of the number. Example: 5 questions and 12 answers give "5个问题 已回收", which is 8
            // characters long, so the span covers indexes 8 to 10.
            String num=item.question_num+"个问题 已回收";
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(num);
            String num2=""+item.answer_num;
            spannableStringBuilder.append(num2);
            spannableStringBuilder.append("份答案");
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#F04146")), num.length(), num.length()+num2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            helper.setText(R.id.tv_num, spannableStringBuilder);

            TextView tv_push=helper.getView(R.id.tv_push);
            // Tapping push greys out and disables the button for 3000 ms, whatever the request's
            // outcome, so quick repeated taps cannot send the same questionnaire again within that
            // time.
            tv_push.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    push(item.naire_id);
                    tv_push.setEnabled(false);
                    tv_push.setBackgroundResource(R.drawable.shape_e2_btn);
                    tv_push.setTextColor(mContext.getColor(R.color.color_BF));
                    tv_push.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tv_push.setEnabled(true);
                            tv_push.setBackgroundResource(R.drawable.shape_star_btn);
                            tv_push.setTextColor(mContext.getColor(R.color.color_22));

                        }
                    },3*1000);

                }
            });

            // Visibility is set on every bind because rows are recycled: the pushed label shows
            // unless publish is exactly "N".
            helper.getView(R.id.tv_push_over).setVisibility(View.VISIBLE);
            if (TextUtils.equals("N",item.publish)){
                helper.getView(R.id.tv_push_over).setVisibility(View.GONE);
            }
        }
    }
}
