package com.pelvador.zhike.widget.pushView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayDeque;

/**
 * A queue of short banners (such as "X joined") shown one at a time. Each entry is a view and an
 * object describing it. For each, {@link ShowCallBack#viewShow(View, Object)} lets the caller fill
 * and show the view; the view then slides in, stays about two seconds, fades out, and
 * {@link DismissCallBack#viewDismiss()} is called before the next entry. Only the newest
 * {@link #MAX_WAITING} entries wait, so a burst of joins does not replay for minutes.
 */
public class PushViewUtils {

    public interface DismissCallBack {
        void viewDismiss();
    }

    public interface ShowCallBack {
        void viewShow(View view, Object obj);
    }

    private static final int MAX_WAITING = 20;
    private static final long IN_DURATION = 300;
    private static final long STAY_DURATION = 2000;
    private static final long OUT_DURATION = 300;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Entry> queue = new ArrayDeque<>();
    private DismissCallBack dismissCallBack;
    private ShowCallBack showCallBack;
    private Entry current;

    public PushViewUtils(Context context) {
        this.context = context;
    }

    public void setDismissCallBack(DismissCallBack dismissCallBack) {
        this.dismissCallBack = dismissCallBack;
    }

    public void setShowCallBack(ShowCallBack showCallBack) {
        this.showCallBack = showCallBack;
    }

    /**
     * Queues a banner; it shows at once when nothing else is showing. Call on the main thread.
     */
    public void intoShowEnter(View view, Object obj) {
        if (view == null) {
            return;
        }
        queue.addLast(new Entry(view, obj));
        while (queue.size() > MAX_WAITING) {
            queue.removeFirst();
        }
        if (current == null) {
            showNext();
        }
    }

    private void showNext() {
        current = queue.pollFirst();
        if (current == null) {
            return;
        }
        final View view = current.view;
        if (showCallBack != null) {
            showCallBack.viewShow(view, current.obj);
        }
        view.animate().cancel();
        float from = -context.getResources().getDisplayMetrics().widthPixels / 2f;
        view.setTranslationX(from);
        view.setAlpha(0f);
        view.animate().translationX(0f).alpha(1f).setDuration(IN_DURATION).start();
        // The timing runs on the handler, so a skipped animation cannot stall the queue.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.animate().cancel();
                view.animate().alpha(0f).setDuration(OUT_DURATION).start();
            }
        }, IN_DURATION + STAY_DURATION);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.animate().cancel();
                view.setAlpha(1f);
                view.setTranslationX(0f);
                current = null;
                if (dismissCallBack != null) {
                    dismissCallBack.viewDismiss();
                }
                showNext();
            }
        }, IN_DURATION + STAY_DURATION + OUT_DURATION);
    }

    private static class Entry {
        final View view;
        final Object obj;

        Entry(View view, Object obj) {
            this.view = view;
            this.obj = obj;
        }
    }
}
