/*
 * Stand-in for the unavailable SDK chat module (com.pelvador.ims): only the members this app
 * calls. Joins its channel through PelvadorSDK's connect service and sends chat texts through
 * VHAPI.sendMessage ("sdk/send-msg").
 */
package com.pelvador.ims;

import android.os.Handler;
import android.os.Looper;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.VHAPI;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.message.ConnectServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Call;
import okhttp3.Response;

public class VHIM implements IVHService {

    // One background thread for all sends, so texts go out in the order they were sent.
    private static final ExecutorService sendExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "VHIM-send");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String channelId;
    private final String accessToken;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnMessageListener onMessageListener;
    private PelvadorConnectService.OnConnectStateChangedListener onConnectChangedListener;

    public VHIM(String channelId, String accessToken) {
        this.channelId = channelId == null ? "" : channelId;
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    public void setOnMessageListener(OnMessageListener listener) {
        this.onMessageListener = listener;
    }

    public void setOnConnectChangedListener(PelvadorConnectService.OnConnectStateChangedListener listener) {
        this.onConnectChangedListener = listener;
    }

    public void join() {
        PelvadorSDK.getInstance().join(this);
    }

    public void leave() {
        PelvadorSDK.getInstance().leave(this);
    }

    /**
     * Sends a chat text to this channel. The callback is called on the main thread: onSuccess for
     * code 200, otherwise onFailure with the answer's code and msg (or the HTTP status, or -1 when
     * no answer came).
     */
    public void sendMsg(final String text, final Callback callback) {
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send(text, callback);
                } catch (RuntimeException e) {
                    fail(callback, -1, e.getMessage());
                }
            }
        });
    }

    private void send(String text, final Callback callback) {
        VHAPI.sendMessage(channelId, accessToken, text, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    fail(callback, response.code(), response.message());
                    return;
                }
                int code;
                String msg;
                try {
                    JSONObject json = new JSONObject(response.body() == null ? "" : response.body().string());
                    code = json.optInt("code", -1);
                    msg = json.optString("msg");
                } catch (Exception e) {
                    fail(callback, -1, "bad answer: " + e.getMessage());
                    return;
                }
                if (code == 200) {
                    succeed(callback);
                } else {
                    fail(callback, code, msg);
                }
            }
        });
    }

    private void succeed(final Callback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    private void fail(final Callback callback, final int code, final String msg) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, msg);
            }
        });
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    /**
     * Called by the connect service on the main thread, only for this channel's messages.
     */
    @Override
    public void onMessage(String json) {
        if (onMessageListener != null) {
            onMessageListener.onMessage(json);
        }
    }

    /**
     * Called by the connect service on the main thread. Message-server changes are also passed on
     * to OnMessageListener.onChannelStatus as the state's name.
     */
    @Override
    public void onConnectStateChanged(ConnectServer.State state, int serverType) {
        if (onConnectChangedListener != null) {
            onConnectChangedListener.onStateChanged(state, serverType);
        }
        if (serverType == PelvadorConnectService.SERVER_MSG && onMessageListener != null) {
            onMessageListener.onChannelStatus(state.name());
        }
    }

    public interface Callback {
        void onSuccess();

        void onFailure(int code, String msg);
    }

    public interface OnMessageListener {
        void onMessage(String json);

        void onChannelStatus(String state);
    }
}
