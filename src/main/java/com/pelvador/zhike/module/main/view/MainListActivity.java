package com.pelvador.zhike.module.main.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.BaseActivity;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.data.BroadcastInfoResponse;
import com.pelvador.zhike.data.MainListResponse;
import com.pelvador.zhike.module.broadcast.view.BroadcastActivity;
import com.pelvador.zhike.module.broadcast.view.CreateBroadcastActivity;
import com.pelvador.zhike.module.main.present.IMainListContract;
import com.pelvador.zhike.module.main.present.MainListPresent;
import com.pelvador.zhike.utils.OnNoDoubleClickListener;
import com.pelvador.zhike.widget.OutDialog;
import com.pelvador.zhike.widget.OutDialogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen after login: the host's broadcasts, 20 per page, newest pages loaded on scroll
 * and page 1 reloaded by pull-to-refresh or on return to this screen. A row opens the broadcast
 * room; "create" first asks the server whether the host may go live.
 */
public class MainListActivity extends BaseActivity implements IMainListContract.IMainListView {

    private static final int PAGE_SIZE = 20;

    private MainListPresent present;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView tvEmpty;
    private ListAdapter adapter;
    private OutDialog logoutDialog;
    /**
     * The page of the request in flight, or of the last page shown.
     */
    private int page = 1;
    private boolean loading;
    /**
     * A page-1 reload asked for while another page was loading; it starts when that one ends, so
     * answers never arrive for a page other than the one recorded.
     */
    private boolean reloadPending;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, MainListActivity.class));
    }

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main_list);
        present = new MainListPresent(this);
    }

    @Override
    protected void initView() {
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.recycle_view);
        tvEmpty = findViewById(R.id.tv_empty);

        adapter = new ListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                if (loading) {
                    return;
                }
                loadPage(page + 1);
            }
        }, recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter a, View view, int position) {
                List<BroadcastInfoResponse.ActivityBean> data = adapter.getData();
                if (position < 0 || position >= data.size()) {
                    return;
                }
                BroadcastInfoResponse.ActivityBean bean = data.get(position);
                BroadcastActivity.startActivity(mContext, false, "Y".equals(bean.delay_status),
                        bean.getId(), bean.getIs_portrait());
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        findViewById(R.id.tv_create).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showLoadProgress();
                present.judgeBroadcast(new HashMap<String, String>());
            }
        });
        findViewById(R.id.tv_logout).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (logoutDialog == null) {
                    logoutDialog = new OutDialogBuilder()
                            .infoTitle(getString(R.string.main_list_logout_confirm))
                            .tv1(getString(R.string.widget_cancel))
                            .tv2(getString(R.string.main_list_logout))
                            .clickLister2(new OutDialog.ClickLister() {
                                @Override
                                public void click() {
                                    showLoadProgress();
                                    present.loginOut();
                                }
                            })
                            .build(mContext);
                }
                logoutDialog.show();
            }
        });

        showLoadProgress();
        loadPage(1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a room or from creating one: statuses and the list may have changed.
        reload();
    }

    private void reload() {
        if (loading) {
            reloadPending = true;
        } else {
            loadPage(1);
        }
    }

    private void loadPage(int target) {
        loading = true;
        page = target;
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(target));
        params.put("page_size", String.valueOf(PAGE_SIZE));
        present.getBroadcastList(params);
    }

    @Override
    public void getBroadcastListFinish(boolean success, MainListResponse data, String hint) {
        loading = false;
        if (reloadPending) {
            reloadPending = false;
            loadPage(1);
            return;
        }
        hideLoadProgress();
        refreshLayout.setRefreshing(false);
        if (!success || data == null) {
            if (page > 1) {
                // The failed page is asked for again on the next scroll to the end.
                page--;
                adapter.loadMoreComplete();
            }
            if (!TextUtils.isEmpty(hint)) {
                baseShowToast(hint);
            }
            return;
        }
        List<BroadcastInfoResponse.ActivityBean> list = data.list;
        int received = list == null ? 0 : list.size();
        if (page == 1) {
            adapter.setNewData(list);
        } else if (received > 0) {
            adapter.addData(list);
        }
        int shown = adapter.getData().size();
        tvEmpty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
        if (received < PAGE_SIZE || (data.total > 0 && shown >= data.total)) {
            adapter.loadMoreEnd();
        } else {
            adapter.loadMoreComplete();
        }
    }

    @Override
    public void judgeBroadcast(String msg, int code) {
        hideLoadProgress();
        if (code == 1) {
            CreateBroadcastActivity.startActivity(mContext);
        } else {
            baseShowToast(TextUtils.isEmpty(msg) ? getString(R.string.main_list_no_permit) : msg);
        }
    }

    @Override
    public void loginOutFinish() {
        hideLoadProgress();
        // Clears the signed-in user and opens the login screen.
        UserManger.liveOut();
        finish();
    }

    @Override
    public void showToast(String s) {
        hideLoadProgress();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        baseShowToast(s);
    }

    @Override
    protected void onDestroy() {
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        if (present != null) {
            present.unSubscribe();
        }
        super.onDestroy();
    }

    private class ListAdapter extends BaseQuickAdapter<BroadcastInfoResponse.ActivityBean, BaseViewHolder> {

        ListAdapter() {
            super(R.layout.item_main_list);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, BroadcastInfoResponse.ActivityBean item) {
            helper.setText(R.id.tv_title, item.getTitle() == null ? "" : item.getTitle());
            String time = item.getStart_time() == null ? "" : item.getStart_time();
            // "yyyy-MM-dd HH:mm:ss" is shown to the minute.
            if (time.length() > 16) {
                time = time.substring(0, 16);
            }
            helper.setText(R.id.tv_time, mContext.getString(R.string.main_list_time, time));
            TextView status = helper.getView(R.id.tv_status);
            int text;
            int color;
            String value = item.getStatus() == null ? "" : item.getStatus();
            switch (value) {
                case "LIVING":
                    text = R.string.main_list_status_living;
                    color = R.color.color_FC5659;
                    break;
                case "PLAYBACK":
                    text = R.string.main_list_status_playback;
                    color = R.color.color_FF8419;
                    break;
                case "FINISH":
                    text = R.string.main_list_status_finish;
                    color = R.color.color_AA;
                    break;
                default:
                    text = R.string.main_list_status_prepare;
                    color = R.color.color_0FBDAA;
                    break;
            }
            status.setText(text);
            status.setTextColor(ContextCompat.getColor(mContext, color));
        }
    }
}
