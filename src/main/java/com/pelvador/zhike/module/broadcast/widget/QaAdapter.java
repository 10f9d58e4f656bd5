/*
 * Binds question rows of a Q&A list. Each row shows the asker's avatar and name, emoji-rendered
 * text, time, a quality tag, and its answers in a nested list. The all flag, fixed at
 * construction, hides the deal button on every row. That button calls deal, which asks the server
 * to handle the question and only reports the outcome in a toast. Each bind builds a fresh nested
 * adapter for the answers.
 */
package com.pelvador.zhike.module.broadcast.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.zhike.R;
import com.pelvador.zhike.data.QuestionAnswerListDataBean;
import com.pelvador.zhike.module.broadcast.net.BroadcastNetWrapper;
import com.pelvador.zhike.module.broadcast.net.BroadcastRequestBean;
import com.pelvador.zhike.utils.BaseUtil;
import com.pelvador.zhike.utils.image.ImageUtils;
import com.pelvador.zhike.widget.emoji.EmojiUtils;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class QaAdapter extends BaseQuickAdapter<QuestionAnswerListDataBean.ListsBean, BaseViewHolder> {
    /**
     * When true, the deal button is hidden on every row.
     */
    private boolean all;
    /**
     * Used for the nested answer list; Glide and the toasts use the inherited mContext instead.
     */
    private Context context;

    public QaAdapter(Context context, boolean all) {
        super(R.layout.item_qa);
        this.context = context;
        this.all = all;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, final QuestionAnswerListDataBean.ListsBean item) {
        // A null item returns before any view is set, so a recycled row keeps what it showed for
        // the item bound before.
        if (item == null) {
            return;
        }
        String nick_name = item.nick_name;
        // An empty nickname shows "未知", and any name is shortened to 10 by BaseUtil.
        if (TextUtils.isEmpty(nick_name)) {
            nick_name = "未知";
        }
        // 头像
        ImageView iv = helper.getView(R.id.iv_avatar);
        // The default avatar stands in while loading and on error, and the loaded image is cropped
        // to a circle.
        RequestOptions options = new RequestOptions();
        options.placeholder(R.mipmap.ic_avatar) // 占位图
                .error(R.mipmap.ic_avatar); // 错误页
        options.transforms(new CircleCrop());
        Glide.with(mContext)
                .load(ImageUtils.loadImageUrl(item.avatar))
                .apply(options)
                .into(iv);
        helper.setText(R.id.tv_name, BaseUtil.getLimitString(nick_name, 10));
        helper.setText(R.id.tv_content, EmojiUtils.getEmojiText(mContext, item.content.txt));
        helper.setText(R.id.tv_time, item.created_at);
        TextView tv_tag = helper.getView(R.id.tv_tag);
        if (item.is_quality == 1) {
            tv_tag.setVisibility(View.VISIBLE);
        } else {
            tv_tag.setVisibility(View.GONE);
        }
        RecyclerView recycleView = helper.getView(R.id.recycle_view_an);
        // Each bind creates a new layout manager and AnswerAdapter. Answers are copied into a new
        // list, so the nested adapter never holds item.answers itself; null or empty answers give
        // an empty list.
        recycleView.setLayoutManager(new LinearLayoutManager(context));
        AnswerAdapter adapter = new AnswerAdapter(context);
        recycleView.setAdapter(adapter);
        List<QuestionAnswerListDataBean.ListsBean.AnswersBean> answers = item.answers;
        List<QuestionAnswerListDataBean.ListsBean.AnswersBean> data = new ArrayList<>();
        if (answers != null && answers.size() > 0) {
            data.addAll(answers);
        }
        adapter.setNewData(data);
        // Status "4" shows "<deal_user> 在直播中回复", with the name shortened by BaseUtil; any other
        // status hides that line.
        if (TextUtils.equals("4", item.status)) {

            helper.setText(R.id.tv_reply, BaseUtil.getLimitString(item.deal_user) + " 在直播中回复");
            helper.getView(R.id.tv_reply).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.tv_reply).setVisibility(View.GONE);
        }
        if (all) {
            helper.getView(R.id.tv_deal).setVisibility(View.GONE);
        } else {
            helper.getView(R.id.tv_deal).setVisibility(View.VISIBLE);
        }

        // The listener is set even when the button is hidden, and it sends this question's
        // webinar_id and id.
        helper.getView(R.id.tv_deal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deal(item.webinar_id, item.id);
            }
        });
    }

    @SuppressLint("CheckResult")
    void deal(String webinar_id, String id) {
        BroadcastRequestBean params = new BroadcastRequestBean(webinar_id, BroadcastRequestBean.TypeId.QUESTION_ANSWER, id);
        BroadcastNetWrapper.dealQuestion(params)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        Toast.makeText(mContext, "推送成功", Toast.LENGTH_SHORT).show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(mContext, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
