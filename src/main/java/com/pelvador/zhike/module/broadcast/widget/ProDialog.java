/*
 * Shows a live broadcast's goods in a paged list dialog built on BaseListDialog, and lets the host
 * push, list or unlist, and pin each item. Chat messages arrive through setMsgData, and any
 * goods-related event type resets to page 1 and reloads, so the list follows changes reported over
 * chat. loadData fetches the page held in the inherited page field, then either replaces or
 * appends the adapter's rows. It ends load-more when a page brings fewer than 20 rows. The inner
 * Adapter binds each row, and its buttons call push, sold and top, which only send a request and
 * show a toast or chat message; none of them changes the rows directly.
 */
package com.pelvador.zhike.module.broadcast.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.zhike.R;
import com.pelvador.zhike.data.ProListInfoResponse;
import com.pelvador.zhike.data.ResponseImMessageInfo;
import com.pelvador.zhike.module.broadcast.net.BroadcastNetWrapper;
import com.pelvador.zhike.module.broadcast.net.BroadcastRequestBean;
import com.pelvador.zhike.utils.BaseUtil;
import com.pelvador.zhike.utils.DensityUtils;
import com.pelvador.zhike.utils.ListUtils;
import com.pelvador.zhike.utils.image.ImageUtils;
import com.pelvador.zhike.widget.GlideFitRoundTransform;
import com.pelvador.zhike.widget.MyImageSpan;

import io.reactivex.functions.Consumer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProDialog extends BaseListDialog {
    /**
     * Stays null until onCreate runs, so setMsgData and loadData depend on onCreate having run
     * first.
     */
    private Adapter adapter;

    /**
     * activity_id goes into every request this dialog sends, so it must be set before any load or
     * button action.
     */
    public ProDialog(Context context, String activity_id, ISendMsg im) {
        super(context, im);
        this.activity_id = activity_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("商品推荐");
        adapter = new Adapter();
        setAdapter(adapter);
        // The icon and text shown when page 1 comes back empty or fails.
        setEmpty(R.drawable.icon_empty_pro, "暂无商品～");
    }


    @Override
    public void setMsgData(ResponseImMessageInfo messageInfo, String type) {
        super.setMsgData(messageInfo, type);
        adapter.getData();
        if (baseMsgBody == null) return;
        String goodsId = "";
        if (!TextUtils.isEmpty(baseMsgBody.goods_id)) {
            goodsId = baseMsgBody.goods_id;
        }
        new ProListInfoResponse.ListBean(goodsId);
        switch (baseMsgBody.type) {
            // Every listed type falls through to the same reload; add a new goods event here to
            // make it refresh the list.
            case "GOODS_SORT":// 排序变化
            case "GOODS_ADD":// 商品上架
            case "GOODS_STAND_CARD_ADDED":// 商品上架
            case "GOODS_EDIT": // 商品编辑
            case "PROMOTE_GOODS_EDIT":// 编辑秒杀/砍价
            case "GOODS_PUSH":// 推送
            case "CANCEL_GOODS_PUSH":// 取消推送
            case "GOODS_TOP":// 置顶
            case "PROMOTE_GOODS_END":// 秒杀/砍价 截至
                page = 1;
                loadData();
                break;
            default:
                break;
        }
    }


    @SuppressLint("CheckResult")
    @Override
    protected void loadData() {
        // The answer is handled by the page asked for: a goods event may reset page meanwhile.
        final int requestPage = page;
        // The request carries the activity id and the captured page number, so the answer and the
        // request always agree on the page.
        BroadcastRequestBean params = new BroadcastRequestBean(activity_id, requestPage);
        BroadcastNetWrapper.goodList(params)
                .subscribe(new Consumer<ProListInfoResponse>() {
                    @Override
                    public void accept(ProListInfoResponse body) {
                        // The pull-to-refresh spinner is stopped on both success and failure.
                        refreshLayout.setRefreshing(false);
                        List<ProListInfoResponse.ListBean> list = body.list;
                        // Page 1 replaces the rows. If it is empty, the empty view shows;
                        // otherwise fewer than 20 rows is taken as the last page, and load-more
                        // ends with its footer hidden. For example, 12 rows gives a list of 12
                        // with no further loading.
                        if (requestPage == 1) {
                            adapter.setNewData(list);
                            if (ListUtils.isEmpty(list)) {
                                tv_empty.setVisibility(View.VISIBLE);
                            } else {
                                tv_empty.setVisibility(View.INVISIBLE);
                                if (list.size() < 20) {
                                    adapter.loadMoreEnd(true);
                                }
                            }
                        } else {
                            // Later pages append. A full page of 20 re-arms load-more for the next
                            // scroll, while 5 rows are appended and end loading with the end
                            // footer shown. A null or empty page ends loading with the footer
                            // hidden.
                            tv_empty.setVisibility(View.INVISIBLE);
                            if (list != null && list.size() > 0) {
                                adapter.addData(list);
                                if (list.size() < 20) {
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
                        refreshLayout.setRefreshing(false);
                        baseShowToast(e.getMessage());
                        // A failure on page 1 clears the rows and shows the empty view. On later
                        // pages the rows stay, the page is rolled back and load-more is re-armed
                        // so scrolling retries that page.
                        if (requestPage == 1 ){
                            tv_empty.setVisibility(View.VISIBLE);
                            adapter.setNewData(null);
                            // With no rows left, this keeps load-more from firing on a list that
                            // cannot fill the RecyclerView.
                            adapter.disableLoadMoreIfNotFullPage(recyclerView);
                        }else {
                            page = requestPage - 1;
                            adapter.loadMoreComplete();
                        }
                    }
                });
    }

    /**
     * Binds item_pro_dialog rows. Views are recycled, so every visibility, text and state that any
     * branch changes is set again on each bind.
     */
    public class Adapter extends BaseQuickAdapter<ProListInfoResponse.ListBean, BaseViewHolder> {


        public Adapter() {
            super(R.layout.item_pro_dialog);
        }

        @Override
        @SuppressLint("DefaultLocale")
        protected void convert(@NonNull BaseViewHolder helper, final ProListInfoResponse.ListBean item) {
            View runView = helper.getView(R.id.bg);
            ImageView iv_cover = helper.getView(R.id.iv_cover);
            ImageView iv_speaking = helper.getView(R.id.iv_speaking);
            String url = "";
            // item.image holds a JSON array as a string, and the cover is the "name" of its first
            // element. For example, [{"name":"a.jpg"}] gives "a.jpg". An empty, empty-array or
            // unparsable value leaves url as "".
            if (!TextUtils.isEmpty(item.image)) {
                try {
                    JSONArray images = new JSONArray(item.image);
                    if (images.length() > 0) {
                        JSONObject o = new JSONObject(images.get(0).toString());
                        url = o.optString("name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The cover is drawn with corners rounded to radius 6 through the project transform.
            Glide.with(mContext).load(ImageUtils.loadImageUrl(url)).apply(new RequestOptions().transform(new GlideFitRoundTransform(mContext, 6))).into(iv_cover);
            Glide.with(mContext).load(mContext.getDrawable(R.drawable.icon_pushing)).into(iv_speaking);
            TextView tv_push = helper.getView(R.id.tv_push);
            TextView tv_top = helper.getView(R.id.tv_top);
            TextView tv_sold = helper.getView(R.id.tv_sold);
            TextView tv_pro_num = helper.getView(R.id.tv_pro_num);

            String count;
            TextView tv_pro_original_price = helper.getView(R.id.tv_pro_original_price);
            TextView tv_pro_preferential = helper.getView(R.id.tv_pro_preferential);
            TextView tv_order_price = helper.getView(R.id.tv_order_price);
            TextView tv_promote_price = helper.getView(R.id.tv_promote_price);

            TextView tv_image_top = helper.getView(R.id.tv_image_top);
            LinearLayout ll_speaking = helper.getView(R.id.ll_speaking);

            // A preferential of "0.00" means no discount: the main price shows item.price and the
            // struck-through original is hidden. For example, price "99.00" with preferential
            // "79.00" shows ¥79.00 beside a struck ¥99.00.
            tv_pro_original_price.setText("¥" + item.price);
            tv_pro_preferential.setText("¥" + item.preferential);
            if (TextUtils.equals("0.00", item.preferential)) {
                tv_pro_preferential.setText("¥" + item.price);
                tv_pro_original_price.setVisibility(View.GONE);
            } else {
                tv_pro_original_price.setVisibility(View.VISIBLE);
            }

            // A deposit of "0.00" hides the deposit label and amount, but keeps their space
            // because it uses INVISIBLE.
            if (TextUtils.equals("0.00", item.deposit)) {
                helper.getView(R.id.tv_order_price_tag).setVisibility(View.INVISIBLE);
                tv_order_price.setVisibility(View.INVISIBLE);
            } else {
                helper.getView(R.id.tv_order_price_tag).setVisibility(View.VISIBLE);
                tv_order_price.setVisibility(View.VISIBLE);
                tv_order_price.setText("¥" + item.deposit);
            }


            // promote_status "2" marks a flash-sale or bargain item. This block runs after the
            // price and deposit blocks and overrides them: the deposit is hidden, the main price
            // becomes promote_price against a struck item.price, and stock is read from
            // promote_stock.
            if (TextUtils.equals("2", item.promote_status)) {
                String title;
                if (TextUtils.isEmpty(item.brand_name)) {
                    title = item.promote_name;
                } else {
                    // The brand name is shortened to 6 by BaseUtil and wrapped in 【】 before the
                    // title.
                    title = " 【" + BaseUtil.getLimitStringWithoutNode(item.brand_name, 6) + "】" + item.promote_name;
                }
                MyImageSpan span = new MyImageSpan(mContext, R.drawable.icon_seckill);
                // The two leading spaces give the image span a character to cover (index 0 to 1),
                // plus a gap before the title.
                String str = "  " + title;
                SpannableString spannableString = new SpannableString(str);
                spannableString.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                helper.setText(R.id.tv_title, spannableString);
                count = item.promote_stock;

                tv_order_price.setVisibility(View.INVISIBLE);
                helper.getView(R.id.tv_order_price_tag).setVisibility(View.INVISIBLE);
                tv_pro_original_price.setVisibility(View.VISIBLE);
                tv_promote_price.setVisibility(View.VISIBLE);
                tv_pro_original_price.setText("¥" + item.price);
                tv_pro_preferential.setText("¥" + item.promote_price);
            } else {
                helper.setText(R.id.tv_title, TextUtils.isEmpty(item.brand_name) ? item.title : " 【" + BaseUtil.getLimitStringWithoutNode(item.brand_name, 6) + "】" + item.title);
                count = item.stock;
                tv_promote_price.setVisibility(View.GONE);
            }
            // A free item shows 免费 with the struck original price. This runs after the promotion
            // branch, so it overrides a promotion price too.
            if (TextUtils.equals("Y", item.free)) {
                tv_pro_preferential.setText("免费");
                tv_pro_original_price.setText("¥" + item.price);
                tv_pro_original_price.setVisibility(View.VISIBLE);
            }
            // Whatever main price text ended up set, including 免费, is reformatted by
            // DensityUtils.setProPrice.
            tv_pro_preferential.setText(DensityUtils.setProPrice(tv_pro_preferential.getText().toString()));
            tv_pro_original_price.getPaint().setFlags(tv_pro_original_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The pin button is reset to enabled with its default look, because the unlisted
            // branch below may have disabled a recycled row.
            tv_top.setEnabled(true);
            tv_top.setBackgroundResource(R.drawable.shape_push_line_aa);
            tv_top.setTextColor(ContextCompat.getColor(mContext, R.color.color_55));

            boolean isTop = false;
            // is_explain "0" hides the speaking indicator and offers to push. Any other value
            // shows the indicator and offers to cancel.
            if (TextUtils.equals(item.is_explain, "0")) {
                ll_speaking.setVisibility(View.INVISIBLE);
                tv_push.setText(mContext.getString(R.string.push_speak));
            } else {
                ll_speaking.setVisibility(View.VISIBLE);
                tv_push.setText(mContext.getString(R.string.cancel_push_speak));
            }
            // A pinned row (top == 1) gets the highlighted background, and isTop makes its click
            // unpin.
            if (item.top == 1) {
                tv_top.setText(R.string.cancel_top);
                runView.setBackgroundResource(R.drawable.shape_item_pro_top_bg);
                isTop = true;
            } else {
                tv_top.setText(R.string.top);
                runView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }
            // The overlay label starts hidden. It shows for unlisted goods, and again when stock
            // is "0"; the sold-out check comes later, so its text wins.
            tv_image_top.setVisibility(View.GONE);
            // Listed goods (added == 1) enable push and pin. Otherwise both are disabled and
            // dimmed, but tv_sold stays clickable so the item can be listed again.
            if (item.added == 1) {
                tv_sold.setText(R.string.cancel_sold);
                tv_top.setEnabled(true);
                tv_push.setEnabled(true);
                tv_push.setBackgroundResource(R.drawable.shape_star_btn);
                tv_push.setTextColor(ContextCompat.getColor(mContext, R.color.color_26));
                tv_top.setTextColor(ContextCompat.getColor(mContext, R.color.color_26));
            } else {
                tv_sold.setText(R.string.sold);
                tv_image_top.setVisibility(View.VISIBLE);
                tv_image_top.setText(R.string.cancel_sold_ed);
                tv_top.setEnabled(false);
                tv_push.setEnabled(false);
                tv_push.setBackgroundResource(R.drawable.shape_star_btn_45);
                tv_push.setTextColor(ContextCompat.getColor(mContext, R.color.color_26_45));
                tv_top.setTextColor(ContextCompat.getColor(mContext, R.color.color_26_45));
            }
            // isTop is assigned more than once, so it cannot be captured by the listener directly
            // and is copied into a final local.
            final boolean finalIsTop = isTop;
            tv_top.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    top(item.goods_id, finalIsTop);
                }
            });
            tv_sold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends "0" to unlist listed goods and "1" to list any other item.
                    sold(item.goods_id, item.added == 1 ? "0" : "1");
                }
            });

            // count comes from promote_stock or stock depending on the branch above, and is
            // compared as text.
            if (TextUtils.equals("0", count)) {
                tv_image_top.setVisibility(View.VISIBLE);
                tv_image_top.setText(R.string.sell_out);
            }
            tv_pro_num.setText(String.format("库存%s件", count));
            // Sort numbers below 10 get a leading zero: 7 shows "07" and 12 shows "12".
            int sort = item.sort;
            if (sort < 10) {
                helper.setText(R.id.tv_num, "0" + sort);
            } else {
                helper.setText(R.id.tv_num, sort + "");
            }
            tv_push.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends "0" only when is_explain is exactly "1"; any other value requests a
                    // push.
                    push(item.goods_id, TextUtils.equals("1", item.is_explain) ? "0" : "1");
                }
            });
        }
    }


    @SuppressLint("CheckResult")
    void push(String goods_id, final String push) {
        BroadcastNetWrapper.goodPush(new BroadcastRequestBean(activity_id, push, goods_id, true))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (TextUtils.equals("1", push)) {
                            mIm.sendMsg("推送了 商品，赶快参与吧");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        baseShowToast(throwable.getMessage());
                    }
                });
    }

    @SuppressLint("CheckResult")
    void sold(String goods_id, final String type) {
        BroadcastNetWrapper.goodSold(new BroadcastRequestBean(activity_id, type, goods_id))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String body) throws Exception {
                        if (TextUtils.equals("0", type)) {
                            baseShowToast("商品已下架");
                        } else {
                            baseShowToast("商品已上架");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        baseShowToast(throwable.getMessage());
                    }
                });
    }

    @SuppressLint("CheckResult")
    void top(String goods_id, final boolean top) {
        BroadcastNetWrapper.goodTop(new BroadcastRequestBean(activity_id, top ? "0" : "1", goods_id))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String body) throws Exception {
                        if (top) {
                            baseShowToast(R.string.cancel_top_success);
                        } else {
                            baseShowToast(R.string.top_success);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        baseShowToast(throwable.getMessage());
                    }
                });
    }
}
