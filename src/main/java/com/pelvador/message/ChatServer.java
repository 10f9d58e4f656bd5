/*
 * Keeps one OkHttp WebSocket to a chat server and reports its life to an EventCallback. connect
 * closes any earlier socket, announces connecting and opens a new one whose listener sets
 * connected on open, disconnected on close or failure, and passes each text frame to onMsg.
 * connect, disconnect and isReplaced lock this object, so close or failure events from a socket
 * that a newer connect has replaced are dropped rather than overwriting the new state.
 */
package com.pelvador.message;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class ChatServer implements ConnectServer {
    private static final String TAG = "ChatServer";
    private WebSocket ws;
    private State mState = State.STATE_DISCONNECT;
    private EventCallback mCallback;

    @Override
    public synchronized void connect(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        disconnect();
        mState = State.STATE_CONNECTIONG;
        if (mCallback != null) {
            mCallback.onStateChanged(State.STATE_CONNECTIONG);
        }
        // Zero timeouts mean OkHttp puts no limit on connect, read or write; the 10-second ping
        // keeps an idle link checked.
        OkHttpClient client = new OkHttpClient.Builder()
                .pingInterval(10, TimeUnit.SECONDS)
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();
        ws = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                mState = State.STATE_CONNECTED;
                if (mCallback != null) {
                    mCallback.onStateChanged(State.STATE_CONNECTED);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                if (mCallback != null) {
                    mCallback.onMsg(text);
                }
            }


            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                // After a plain disconnect ws is null, so the socket's own close is still reported
                // as disconnected.
                if (isReplaced(webSocket)) {
                    return;
                }
                mState = State.STATE_DISCONNECT;
                if (mCallback != null) {
                    mCallback.onStateChanged(State.STATE_DISCONNECT);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                if (isReplaced(webSocket)) {
                    return;
                }
                mState = State.STATE_DISCONNECT;
                if (mCallback != null) {
                    mCallback.onStateChanged(State.STATE_DISCONNECT);
                }
            }
        });
        // Shutting down the executor refuses new tasks but still runs those already handed to it,
        // such as this socket's handshake, so the threads of each per-connect client can end.
        client.dispatcher().executorService().shutdown();
    }

    /**
     * Whether a later connect has replaced this socket. connect holds the lock until its socket is
     * stored, so a socket's own early close or failure waits and is not taken for a replaced one.
     */
    private synchronized boolean isReplaced(WebSocket webSocket) {
        return ws != null && ws != webSocket;
    }

    @Override
    public synchronized void disconnect() {
        try {
            if (ws != null) {
                // 1000 is the WebSocket normal-closure code; cancel right after drops the link
                // without waiting for the server's reply, and an exception from either call is
                // printed rather than thrown.
                ws.close(1000, "closed by user");
                ws.cancel();
                ws = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnectForce() {
        disconnect();
    }

    @Override
    public void setEventCallback(EventCallback callback) {
        mCallback = callback;
    }

    @Override
    public State getState() {
        return mState;
    }

}
