/*
 * Maintains a Socket.IO connection authenticated by a token and relays its events to one
 * EventCallback. setToken must come before connect, which builds a new socket carrying the token,
 * registers the listener fields for connect, error, timeout, disconnect, msg and joined, then
 * starts it; those listeners set the state and forward payloads to onMsg. disconnect (only on a
 * connected socket) and disconnectForce close the socket and clear url and token without calling
 * the callback, so a later connect needs setToken again. join, leave and sendMsg emit on the
 * current socket and do nothing when there is none.
 */
package com.pelvador.message;

import android.text.TextUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

public final class MessageServer implements ConnectServer {
    private static final String MSG_KEY = "msg";
    private static final String JOINED_KEY = "joined";
    private ConnectServer.State mState = State.STATE_DISCONNECT;
    private ConnectServer.EventCallback mCallback;
    private Socket mSocket;
    private String mToken;
    private String url;

    public String getToken() {
        return mToken;
    }


    public String getUrl() {
        return this.url;
    }

    public void setToken(String token) {
        mToken = token;
    }

    @Override
    public void connect(String url) {
        // After a disconnect clears the token, this returns at once until setToken supplies a new
        // one.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mToken)) {
            return;
        }
        // Only an established connection is kept. A connecting or disconnected instance gets a new
        // socket; the old one is closed first, with its listeners, so it changes no state.
        if (mState == State.STATE_CONNECTED) {
            return;
        }
        if (mSocket != null) {
            mSocket.off();
            mSocket.close();
            mSocket = null;
        }
        try {
            IO.Options options = new IO.Options();
            // The token travels as a query parameter; with reconnection off the library does not
            // retry after a drop, so the caller must connect again; websocket is tried before
            // polling, and forceNew gives each call its own manager.
            options.query = "token=" + mToken;
            options.reconnection = false;
            options.transports = new String[]{"websocket", "polling"};
            options.forceNew = true;
            this.url = url;
            mSocket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A URL that gives no socket leaves the server disconnected.
        if (mSocket == null) {
            mState = State.STATE_DISCONNECT;
            return;
        }
        mState = State.STATE_CONNECTIONG;
        if (mCallback != null) {
            mCallback.onStateChanged(State.STATE_CONNECTIONG);
        }
        // The listeners are instance fields, set when the object was built, so the same references
        // can later be passed to off.
        mSocket.on("connect", connect);
        mSocket.on("connect_error", connect_error);
        // Timeout and error share one listener, both ending in disconnected.
        mSocket.on("connect_timeout", connect_error);
        mSocket.on("disconnect", onDisconnect);
        mSocket.on(MSG_KEY, msg);
        mSocket.on(JOINED_KEY, joined);
        mSocket.connect();
    }

    @Override
    public void disconnect() {
        if (mSocket != null) {
            // Only a connected socket is torn down; one still connecting is left in place, along
            // with the state, url and token.
            if (mSocket.connected()) {
                mSocket.off("connect", connect);
                mSocket.off("connect_error", connect_error);
                mSocket.off("connect_timeout", connect_error);
                mSocket.off("disconnect", onDisconnect);
                mSocket.off(MSG_KEY, msg);
                mSocket.off(JOINED_KEY, joined);
                mSocket.disconnect();//socket 连接关闭
                mSocket.close();//关闭连接，管理引擎
                mSocket = null;
                url = "";
                mToken = "";
                // Set directly, and the callback is not told, since the disconnect listener was
                // removed above.
                mState = ConnectServer.State.STATE_DISCONNECT;
            }
        }
    }

    @Override
    public void disconnectForce() {
        // Unlike disconnect, closes the socket whether or not it is connected, but removes the
        // listeners only from a connected one.
        if (mSocket != null) {
            if (mSocket.connected()) {
                mSocket.off("connect", connect);
                mSocket.off("connect_error", connect_error);
                mSocket.off("connect_timeout", connect_error);
                mSocket.off("disconnect", onDisconnect);
                mSocket.off(MSG_KEY, msg);
                mSocket.off(JOINED_KEY, joined);
            }
            mSocket.disconnect();
            mSocket.close();
            mSocket = null;
            url = "";
            mToken = "";
            mState = State.STATE_DISCONNECT;
        }
    }

    @Override
    public void setEventCallback(EventCallback callback) {
        mCallback = callback;
    }

    @Override
    public State getState() {
        return mState;
    }


    private Emitter.Listener connect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            mState = State.STATE_CONNECTED;
            if (mCallback != null) {
                mCallback.onStateChanged(State.STATE_CONNECTED);
            }
        }
    };

    private Emitter.Listener connect_error = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            mState = State.STATE_DISCONNECT;
            if (mCallback != null) {
                mCallback.onStateChanged(State.STATE_DISCONNECT);
            }
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mState = State.STATE_DISCONNECT;
            if (mCallback != null) {
                mCallback.onStateChanged(State.STATE_DISCONNECT);
            }
        }
    };

    private Emitter.Listener msg = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            // Expects at least one argument; a JSONObject payload is passed on as its JSON text.
            String message = args[0].toString();
            if (mCallback != null) {
                mCallback.onMsg(message);
            }
        }
    };

    private Emitter.Listener joined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Joined payloads reach the same onMsg as msg, so the callback cannot tell the two
            // events apart by the call alone.
            String message = args[0].toString();
            if (mCallback != null) {
                mCallback.onMsg(message);
            }
        }
    };

    public void join(JSONObject object) {
        if (mSocket != null) {
            // Emits nothing when no socket exists, for example before connect or after a
            // disconnect.
            mSocket.emit("join", object);
        }
    }

    public void leave(JSONObject object) {
        if (mSocket != null) {
            mSocket.emit("leave", object);
        }
    }

    public void sendMsg(String event, String data) {
        if (mSocket != null) {
            mSocket.emit(event, data);
        }
    }

    public void sendMsg(String event, JSONObject data) {
        if (mSocket != null) {
            mSocket.emit(event, data);
        }
    }


}
