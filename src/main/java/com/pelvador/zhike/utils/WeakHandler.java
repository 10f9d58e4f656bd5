package com.pelvador.zhike.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-thread handler whose queued messages hold the callback only weakly, so pending messages do
 * not keep the owner (an activity) alive. The owner keeps the WeakHandler, which keeps the
 * callback.
 */
public class WeakHandler {

    private final Handler.Callback mCallback;

    private final ExecHandler mExec;

    public WeakHandler(Handler.Callback callback) {
        mCallback = callback;
        mExec = new ExecHandler(new WeakReference<>(callback));
    }

    public final boolean sendEmptyMessage(int what) {
        return mExec.sendEmptyMessage(what);
    }

    private static class ExecHandler extends Handler {

        private final WeakReference<Handler.Callback> mCallbackRef;

        ExecHandler(WeakReference<Handler.Callback> callbackRef) {
            super(Looper.getMainLooper());
            mCallbackRef = callbackRef;
        }

        @Override
        public void handleMessage(Message msg) {
            Handler.Callback callback = mCallbackRef.get();
            if (callback != null) {
                callback.handleMessage(msg);
            }
        }
    }
}
