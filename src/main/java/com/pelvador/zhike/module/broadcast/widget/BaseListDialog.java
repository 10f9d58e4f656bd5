/*
 * Base bottom-sheet dialog for a paged list with a title, a close button, pull-to-refresh and an
 * empty view. onCreate finds the views, sizes the background panel, wires closing and refresh, and
 * then calls loadData. Subclasses override loadData and call setAdapter, setTitle and setEmpty
 * after super.onCreate, because the views only exist from that point. Load-more and refresh both
 * go through loadData, and the shared page field tells it which page to fetch. setMsgData parses
 * an incoming IM message into objData, objContext and, for market-tool messages, baseMsgBody,
 * which subclass overrides read afterwards.
 */
package com.pelvador.zhike.module.broadcast.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.BaseBottomDialog;
import com.pelvador.zhike.data.BaseMsgBody;
import com.pelvador.zhike.data.ResponseImMessageInfo;
import com.pelvador.zhike.utils.DensityUtils;

import org.json.JSONObject;

public class BaseListDialog extends BaseBottomDialog {
    protected RecyclerView recyclerView;
    protected TextView tv_title;
    protected SwipeRefreshLayout refreshLayout;
    protected TextView tv_empty;
    /**
     * Page numbers start at 1. Load-more increments the page (a failed one takes it back) and
     * refresh resets it to 1.
     */
    protected int page = 1;
    protected String activity_id;//房间号
    protected ISendMsg mIm;
    /**
     * Only set by setMsgData, and null whenever the last message was not a market-tool message or
     * had no body.
     */
    protected BaseMsgBody baseMsgBody;//解析的IM消息
    protected JSONObject objData = null;
    protected JSONObject objContext = null;


    public BaseListDialog(Context context, ISendMsg im) {
        super(context);
        mIm = im;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list_dialog_user);
        recyclerView = findViewById(R.id.recycle_view);
        refreshLayout = findViewById(R.id.refresh_layout);
        tv_empty = findViewById(R.id.tv_empty);
        tv_title = findViewById(R.id.tv_title);
        view_bg = findViewById(R.id.view_bg);
        ViewGroup.LayoutParams layoutParams = view_bg.getLayoutParams();
        // The background panel takes two thirds of the screen height. On a 1920px-tall screen that
        // is 2 * 1920 / 3 = 1280px.
        layoutParams.height = 2 * DensityUtils.getScreenHeight() / 3;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view_bg.setLayoutParams(layoutParams);
        // Tapping the root view dismisses the dialog, in the same way as the close icon.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // The first load starts here. A subclass's own onCreate code after super.onCreate
        // therefore runs after the request has been made.
        loadData();
    }


    /**
     * 设置标题
     *
     * @param title
     */
    protected void setTitle(String title) {
        tv_title.setText(title);
    }

    /**
     * 设置空布局
     *
     * @param icon
     * @param text
     */
    protected void setEmpty(int icon, String text) {
        Drawable drawable = mContext.getResources().getDrawable(icon);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());//必须设置图片大小，否则不显示
        // This padding between the icon and the text is in pixels, not dp.
        tv_empty.setCompoundDrawablePadding(10);
        tv_empty.setCompoundDrawables(null, drawable, null, null); //设置顶部图标
        tv_empty.setText(text);
    }

    /**
     * 设置适配器
     *
     * @param baseQuickAdapter
     */
    protected void setAdapter(BaseQuickAdapter baseQuickAdapter) {
        recyclerView.setAdapter(baseQuickAdapter);
        // Scrolling to the end moves to the next page and reloads; a subclass's loadData must
        // append when page is above 1.
        baseQuickAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                page++;
                loadData();
            }
        }, recyclerView);
        // BaseQuickAdapter turns load-more off when the items do not fill the RecyclerView, so a
        // short list does not trigger a page-2 request.
        baseQuickAdapter.disableLoadMoreIfNotFullPage(recyclerView);
    }

    /**
     * 子类加载数据
     */
    protected void loadData() {

    }

    /**
     * 刷新
     */
    protected void refresh() {
        // Resetting to 1 before loading makes the subclass replace its list instead of appending
        // to it.
        page = 1;
        loadData();
    }

    /**
     * 设置新消息
     * @param messageInfo
     * @param type
     */
    public  void setMsgData(ResponseImMessageInfo messageInfo, String type){
        // Cleared first so that a message of another type, or one without a body, leaves no stale
        // body from an earlier message.
        baseMsgBody=null;
        try {
            // If either parse throws, the exception is caught below, objData and objContext keep
            // whatever they held before the failing assignment, and baseMsgBody stays null.
            objData = new JSONObject(messageInfo.getData());
            objContext = new JSONObject(messageInfo.getContext());
            if (TextUtils.equals("MARKET_TOOL", type)) {
                if (objData != null && !TextUtils.isEmpty(objData.optString("body"))) {
                    // The body field is itself a JSON string, parsed a second time with fastjson
                    // into a BaseMsgBody.
                    baseMsgBody = JSON.parseObject(objData.optString("body"), BaseMsgBody.class);
                }
            }

        } catch (Exception e) {
            // Parse errors are only printed, so callers see a failure as a null baseMsgBody.
            e.printStackTrace();
        }
    }
}
