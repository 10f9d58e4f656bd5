/*
 * Dialog listing the recommended cards of one activity, with a button to push each card. loadData
 * fetches pages from BroadcastNetWrapper.cardList and either replaces or extends the adapter's
 * list, depending on the page asked for. A list shorter than 20 items is treated as the last page.
 * Pushing a card calls cardPush and, on success, posts a chat line through ISendMsg. setMsgData
 * reacts to IM messages: a push message raises the push count of a matching card, and a create
 * message inserts the new card at the top.
 */
package com.pelvador.zhike.module.broadcast.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.zhike.R;
import com.pelvador.zhike.data.BaseMsgBody;
import com.pelvador.zhike.data.CardListResponse;
import com.pelvador.zhike.data.ResponseImMessageInfo;
import com.pelvador.zhike.module.broadcast.net.BroadcastNetWrapper;
import com.pelvador.zhike.module.broadcast.net.BroadcastRequestBean;
import com.pelvador.zhike.utils.ListUtils;
import com.pelvador.zhike.utils.image.ImageUtils;
import com.pelvador.zhike.widget.GlideRoundTransform;

import io.reactivex.functions.Consumer;

import java.util.List;

public class CardDialog extends BaseListDialog {
    /**
     * Created in onCreate, after super.onCreate has already started the first load; the load and
     * message handlers below write into it.
     */
    private Adapter adapter;

    public CardDialog(@NonNull Context context, String activity_id, ISendMsg im) {
        super(context, im);
        // Stored in the base-class field before onCreate runs, so the first loadData and every
        // push use this activity.
        this.activity_id = activity_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("推荐卡片");
        adapter = new Adapter();
        setAdapter(adapter);
        adapter.disableLoadMoreIfNotFullPage(recyclerView);
        setEmpty(R.drawable.icon_empty_card, "暂无卡片～");
    }

    /**
     * Inner, not static, so rows can call push and reach the dialog's activity_id and mIm.
     */
    public class Adapter extends BaseQuickAdapter<CardListResponse.ListBean, BaseViewHolder> {
        public Adapter() {
            super(R.layout.item_card_dialog);
        }

        @Override
        @SuppressLint("DefaultLocale")
        protected void convert(@NonNull BaseViewHolder helper, final CardListResponse.ListBean item) {
            ImageView view = helper.getView(R.id.iv_cover);
            Glide.with(mContext)
                    .load(ImageUtils.loadImageUrl(item.pic))
                    .apply(new RequestOptions().transform(new GlideRoundTransform(mContext, 5)))
                    .into(view);
            helper.setText(R.id.tv_title, item.title);
            // Shows the two counts, view_num then visit_person_num, formatted with the default
            // locale.
            helper.setText(R.id.tv_num, String.format("%d人浏览 / %d人跳转", item.view_num, item.visit_person_num));
            final TextView tv_push = helper.getView(R.id.tv_push);
            // A tap sends the push, then greys out and disables the button for 3000 ms to block
            // repeated pushes. The button is re-enabled after that delay whether or not the
            // request has succeeded.
            tv_push.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    push(item.recommend_card_id);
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
                    }, 3000);
                }
            });
            // Reset to hidden first because rows are recycled, then shown only for cards pushed at
            // least once.
            helper.getView(R.id.tv_push_over).setVisibility(View.GONE);
            if (item.push_num > 0) {
                helper.getView(R.id.tv_push_over).setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void loadData() {
        // The pull-to-refresh spinner is stopped as soon as the request starts, not when it
        // finishes.
        refreshLayout.setRefreshing(false);
        // The answer is handled by the page asked for: a refresh may reset page meanwhile.
        final int requestPage = page;
        BroadcastNetWrapper.cardList(new BroadcastRequestBean(activity_id, requestPage))
                .subscribe(new Consumer<CardListResponse>() {
                    @Override
                    public void accept(CardListResponse result) {
                        List<CardListResponse.ListBean> listBeans = result.list;
                        // A first page replaces the list. If it is empty, the empty view is shown.
                        // If it has fewer than 20 cards, load-more ends with the end footer
                        // hidden, because there is nothing further to fetch.
                        if (requestPage == 1) {
                            adapter.setNewData(listBeans);
                            if (ListUtils.isEmpty(listBeans)) {
                                tv_empty.setVisibility(View.VISIBLE);
                            } else {
                                tv_empty.setVisibility(View.GONE);
                                if (listBeans.size() < 20) {
                                    adapter.loadMoreEnd(true);
                                }
                            }
                        } else {
                            tv_empty.setVisibility(View.GONE);
                            // A later page is appended. With 45 cards, pages 1 and 2 bring 20 each
                            // and complete normally, and page 3 brings 5, which is fewer than 20,
                            // so loadMoreEnd marks the end. An empty later page ends load-more
                            // with the footer hidden.
                            if (listBeans != null && listBeans.size() > 0) {
                                adapter.addData(listBeans);
                                if (listBeans.size() < 20) {
                                    adapter.loadMoreEnd();
                                } else {
                                    adapter.loadMoreComplete();
                                }
                            } else {
                                adapter.loadMoreEnd(true);
                            }
                        }
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // The error message is shown as a toast on both branches.
                        baseShowToast(e.getMessage());
                        // If the first page fails, the list is cleared and the empty view shown.
                        // If a later page fails, the page is rolled back and loading completed so
                        // scrolling asks for that page again.
                        if (requestPage == 1) {
                            tv_empty.setVisibility(View.VISIBLE);
                            adapter.setNewData(null);
                            adapter.disableLoadMoreIfNotFullPage(recyclerView);
                        } else {
                            page = requestPage - 1;
                            adapter.loadMoreComplete();
                        }
                    }
                });
    }

    @SuppressLint("CheckResult")
    void push(final String cardId) {
        // The push names the activity, the CARD type and the card id.
        BroadcastNetWrapper.cardPush(new BroadcastRequestBean(activity_id, BroadcastRequestBean.TypeId.CARD, cardId))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {
                        // Only after the server accepts the push is a chat message sent to the
                        // room and a success toast shown; a failure only shows its error message.
                        mIm.sendMsg("推送了 卡片，赶快参与吧");
                        baseShowToast(R.string.push_success);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        baseShowToast(e.getMessage());
                    }
                });
    }

    /**
     * 新消息
     * @param messageInfo
     * @param type
     */
    @Override
    public void setMsgData(ResponseImMessageInfo messageInfo, String type) {
        // In BaseQuickAdapter getData returns the adapter's own backing list, so changing an
        // element here changes the row that is displayed.
        final List<CardListResponse.ListBean> data = adapter.getData();
        super.setMsgData(messageInfo,type);
        if (baseMsgBody!=null){
            // Messages without a card id are ignored, as are types other than the two handled
            // below.
            if (TextUtils.isEmpty(baseMsgBody.recommend_card_id)) {
                return;
            }
            // This bean carries only the id. The contains and indexOf lookups below find an
            // existing row only if ListBean equality matches on recommend_card_id.
            final CardListResponse.ListBean listBean = new CardListResponse.ListBean(baseMsgBody.recommend_card_id);
            switch (baseMsgBody.type) {
                case "RECOMMEND_CARD_PUSH":
                    if (data.contains(listBean)) {
                        // Raising push_num and redrawing makes that row's pushed marker appear.
                        data.get(data.indexOf(listBean)).push_num++;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case "RECOMMEND_CARD_CREATE":
                    // A new card takes its cover, title and description from the message data. Its
                    // counts stay at their defaults, and without data only the id is set.
                    final BaseMsgBody.DataBean bean = baseMsgBody.data;
                    if (bean!=null){
                        listBean.pic = bean.pic;
                        listBean.title = bean.title;
                        listBean.desc = bean.desc;
                    }
                    // The card is put at the top, load-more is checked again against the new item
                    // count, and the empty view is hidden because the list now has at least one
                    // card.
                    adapter.addData(0,listBean);
                    adapter.disableLoadMoreIfNotFullPage(recyclerView);
                    tv_empty.setVisibility(View.GONE);
                    break;

            }
        }
    }
}
