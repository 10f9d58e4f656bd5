// Stand-in for the unavailable library BaseRecyclerViewAdapterHelper 2.x (com.chad.library):
// only the members this app calls. Written from the app's call sites, not from the library.
package com.chad.library.adapter.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter over a live list: each row is inflated from one layout and bound by
 * {@link #convert}. It has no header, footer or load-more row, so getItemCount() is the size of
 * the data list.
 *
 * <p>Load-more paging: after {@link #setOnLoadMoreListener} the adapter asks for the next page
 * (posted, never from inside a bind) when the last row is bound or the list settles with the last
 * row on screen. It asks once per page: not again until {@link #loadMoreComplete()}. After
 * {@link #loadMoreEnd()} it asks no more until {@link #setNewData}.
 * {@link #disableLoadMoreIfNotFullPage} switches paging off (until setNewData) when every row is
 * on screen.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    /** Asked for the next page. */
    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    /** Told about a tap on a row. */
    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    /** The context of the RecyclerView, set when the first row is created. */
    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected int mLayoutResId;
    protected List<T> mData;

    private RequestLoadMoreListener mRequestLoadMoreListener;
    private OnItemClickListener mOnItemClickListener;
    private RecyclerView mRecyclerView;
    /** Paging is on (a listener is set and nothing switched it off). */
    private boolean mLoadMoreEnable = false;
    /** A page was asked for and loadMoreComplete() has not come yet. */
    private boolean mLoading = false;
    /** loadMoreEnd() was called: no more pages until setNewData. */
    private boolean mLoadMoreEnd = false;
    private Handler mMainHandler;

    public BaseQuickAdapter(@LayoutRes int layoutResId) {
        this(layoutResId, null);
    }

    public BaseQuickAdapter(@LayoutRes int layoutResId, @Nullable List<T> data) {
        this.mLayoutResId = layoutResId;
        this.mData = data == null ? new ArrayList<T>() : data;
    }

    /** Binds one row. */
    protected abstract void convert(@NonNull K helper, T item);

    // ----------------------------------------------------------------------------------- data

    /**
     * Replaces the data: the list passed becomes the live list (null gives a new empty list).
     * Paging starts afresh.
     */
    public void setNewData(@Nullable List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        if (mRequestLoadMoreListener != null) {
            mLoadMoreEnable = true;
        }
        mLoading = false;
        mLoadMoreEnd = false;
        notifyDataSetChanged();
    }

    /** The live list (changes to it show after a notify call). */
    @NonNull
    public List<T> getData() {
        return mData;
    }

    /** The item at the position, or null when the position is out of range. */
    @Nullable
    public T getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    public void addData(@NonNull T data) {
        mData.add(data);
        notifyItemInserted(mData.size() - 1);
    }

    public void addData(int position, @NonNull T data) {
        mData.add(position, data);
        notifyItemInserted(position);
    }

    public void addData(@NonNull Collection<? extends T> newData) {
        int start = mData.size();
        mData.addAll(newData);
        notifyItemRangeInserted(start, newData.size());
    }

    public void remove(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mData.size() - position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    // ----------------------------------------------------------------------------------- rows

    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        View view = mLayoutInflater.inflate(mLayoutResId, parent, false);
        return createBaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final K holder, int position) {
        convert(holder, getItem(position));
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, pos);
                    }
                }
            });
        }
        if (position == getItemCount() - 1) {
            autoLoadMore();
        }
    }

    /**
     * Makes the holder: an instance of K when K is a BaseViewHolder subclass with a (View)
     * constructor, otherwise a plain BaseViewHolder.
     */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        Class<?> holderClass = findHolderClass();
        if (holderClass != null && holderClass != BaseViewHolder.class) {
            try {
                Constructor<?> constructor = holderClass.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return (K) constructor.newInstance(view);
            } catch (Exception ignored) {
                // falls back to the plain holder
            }
        }
        return (K) new BaseViewHolder(view);
    }

    private Class<?> findHolderClass() {
        Class<?> c = getClass();
        while (c != null && c != BaseQuickAdapter.class) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == BaseQuickAdapter.class) {
                Type[] args = ((ParameterizedType) type).getActualTypeArguments();
                if (args.length == 2 && args[1] instanceof Class
                        && BaseViewHolder.class.isAssignableFrom((Class<?>) args[1])) {
                    return (Class<?>) args[1];
                }
                return null;
            }
            c = c.getSuperclass();
        }
        return null;
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        mOnItemClickListener = listener;
        notifyDataSetChanged();
    }

    @Nullable
    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    // ------------------------------------------------------------------------------ load more

    /**
     * Turns paging on: the listener is asked for the next page when the end of the list is
     * reached in recyclerView.
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mRequestLoadMoreListener = listener;
        mLoadMoreEnable = listener != null;
        mLoading = false;
        mLoadMoreEnd = false;
        if (recyclerView != null && recyclerView != mRecyclerView) {
            mRecyclerView = recyclerView;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                            && rv.getAdapter() == BaseQuickAdapter.this
                            && getItemCount() > 0
                            && lastVisiblePosition(rv) == getItemCount() - 1) {
                        autoLoadMore();
                    }
                }
            });
        }
    }

    /** The page asked for has arrived; the next one may be asked for. */
    public void loadMoreComplete() {
        mLoading = false;
    }

    /** There are no more pages: stops asking until setNewData. */
    public void loadMoreEnd() {
        loadMoreEnd(false);
    }

    /**
     * There are no more pages: stops asking until setNewData. gone would hide the end-of-list
     * footer; this adapter shows no footer either way.
     */
    public void loadMoreEnd(boolean gone) {
        mLoading = false;
        mLoadMoreEnd = true;
    }

    /**
     * Switches paging off (until setNewData) when the rows do not fill the list, that is when
     * every row is completely on screen. The check runs after the pending layout (posted to
     * recyclerView).
     */
    public void disableLoadMoreIfNotFullPage(final RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isAllItemsVisible(recyclerView)) {
                    mLoadMoreEnable = false;
                }
            }
        });
    }

    private boolean isAllItemsVisible(RecyclerView recyclerView) {
        int count = getItemCount();
        if (count == 0) {
            return true;
        }
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) manager;
            return lm.findFirstCompletelyVisibleItemPosition() == 0
                    && lm.findLastCompletelyVisibleItemPosition() == count - 1;
        }
        if (manager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager sm = (StaggeredGridLayoutManager) manager;
            int[] first = sm.findFirstCompletelyVisibleItemPositions(null);
            int[] last = sm.findLastCompletelyVisibleItemPositions(null);
            return min(first) == 0 && max(last) == count - 1;
        }
        return false;
    }

    private static int lastVisiblePosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        }
        if (manager instanceof StaggeredGridLayoutManager) {
            return max(((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null));
        }
        return RecyclerView.NO_POSITION;
    }

    private static int min(int[] values) {
        int result = Integer.MAX_VALUE;
        for (int v : values) {
            if (v != RecyclerView.NO_POSITION && v < result) {
                result = v;
            }
        }
        return result == Integer.MAX_VALUE ? RecyclerView.NO_POSITION : result;
    }

    private static int max(int[] values) {
        int result = RecyclerView.NO_POSITION;
        for (int v : values) {
            if (v > result) {
                result = v;
            }
        }
        return result;
    }

    private void autoLoadMore() {
        if (mRequestLoadMoreListener == null || !mLoadMoreEnable || mLoading || mLoadMoreEnd
                || getItemCount() == 0) {
            return;
        }
        mLoading = true;
        final RequestLoadMoreListener listener = mRequestLoadMoreListener;
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // Paging may have been switched off since the request was queued.
                if (mLoading && mLoadMoreEnable && !mLoadMoreEnd
                        && mRequestLoadMoreListener == listener) {
                    listener.onLoadMoreRequested();
                } else {
                    mLoading = false;
                }
            }
        };
        if (mRecyclerView != null) {
            mRecyclerView.post(request);
        } else {
            if (mMainHandler == null) {
                mMainHandler = new Handler(Looper.getMainLooper());
            }
            mMainHandler.post(request);
        }
    }
}
