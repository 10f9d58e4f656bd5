package com.pelvador.zhike.utils.net;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Registers a NetBroadcastReceiver for connectivity changes while a screen is open.
 */
public class NetUtil {

    private NetBroadcastReceiver mReceiver;

    public NetUtil() {
    }

    /**
     * Starts listening; a receiver registered earlier by this object is released first.
     */
    public void open(Context context, NetBroadcastReceiver.NetChangeListener listener) {
        if (context == null) {
            return;
        }
        release(context);
        mReceiver = new NetBroadcastReceiver(listener);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Stops listening; safe to call when not listening.
     */
    public void release(Context context) {
        if (mReceiver == null || context == null) {
            return;
        }
        try {
            context.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mReceiver = null;
    }
}
