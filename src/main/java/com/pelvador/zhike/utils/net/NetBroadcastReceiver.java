package com.pelvador.zhike.utils.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports connectivity changes to a listener: -1 when there is no connected network, else the
 * type of the active network (ConnectivityManager.TYPE_*). A status equal to the last one
 * reported is not reported again.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    private static final int NETWORK_NONE = -1;

    public interface NetChangeListener {
        void onChangeListener(int status);
    }

    private final NetChangeListener mListener;

    private boolean mReported = false;

    private int mLastStatus;

    public NetBroadcastReceiver(NetChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        int status = getNetworkStatus(context);
        if (mReported && status == mLastStatus) {
            return;
        }
        mReported = true;
        mLastStatus = status;
        if (mListener != null) {
            mListener.onChangeListener(status);
        }
    }

    private static int getNetworkStatus(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return NETWORK_NONE;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType();
    }
}
