package com.pelvador.vhallrtc.client;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelvador.vhallrtc.common.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * The RTC signalling connection of one room, over socket.io (client 1.0.x, so the server must speak
 * the Socket.IO 2.x / Engine.IO 3 protocol, "EIO=3").
 *
 * <h3>Connection</h3>
 * {@link #connect} opens {@code <url>} (the "signaling_url" that sdk/rtc-init answers; its path,
 * if any, is the socket.io namespace, and the engine path is the default "/socket.io/") with the
 * query {@code room_id=<room id>&access_token=<token>}. Reconnection is on (5 attempts, 1 to 5 s
 * apart). After every (re)connection the client sends "join" again: the server keeps no state for
 * a connection that has dropped, and it must drop the streams of a connection that disconnects.
 *
 * <h3>Requests (client to server, each with an acknowledgement)</h3>
 * Every request carries one JSON object. The server acknowledges it with one JSON object
 * {@code {"code": 200, "msg": "ok", "data": {...}}}; code 200 means success, any other code is an
 * error whose text is msg. A missing code counts as 200.
 * <pre>
 * "join"                   {"room_id", "access_token", "user": {...the user JSON given to enterRoom,
 *                           e.g. join_uid, join_uname, join_role...}}
 *                          ack data: {"user_id": "&lt;id of this member&gt;",
 *                                     "members": [ {user}, ... ],
 *                                     "streams": [ StreamInfo, ... ]   (streams already published),
 *                                     "attributes": { ...room attributes... }}
 * "publish"                {"options": {...the stream's options: audio, video, data, streamType,
 *                           muteStream {audio, video}, simulcast {numSpatialLayers}, videoWidth,
 *                           videoHeight, videoFps, min/current/maxBitrateKbps, ...},
 *                           "attributes": "&lt;stream attributes string&gt;",
 *                           "user_attributes": "&lt;user attributes string&gt;"}
 *                          ack data: {"stream_id": "&lt;new stream id&gt;"}
 *                          After a successful publish the server sends "addStream" to the other
 *                          members and, once the stream is in the room's mix, "streamMixed" to
 *                          every member (the publisher included).
 * "unpublish"              {"stream_id"}          ack data: {}
 *                          The server then sends "removeStream" to the other members.
 * "subscribe"              {"stream_id", "dual": 0 | 1}   ack data: {} (or the StreamInfo)
 * "muteStream"             {"stream_id", "muteStream": {"audio": bool, "video": bool},
 *                           "localStream": bool}   ack data: {}
 *                          The server then sends "updateStream" to the other members.
 * "switchDualStream"       {"stream_id", "dual": 0 | 1}   ack data: {}
 * "setMixLayoutMainScreen" {"stream_id", "screen_id"}     ack data: {}
 * </pre>
 * A request that gets no acknowledgement within 10 s ends with {@link #CODE_TIMEOUT}; a request
 * made while the socket is not connected ends at once with {@link #CODE_NOT_CONNECTED}.
 *
 * <h3>Events (server to client, no acknowledgement)</h3>
 * <pre>
 * "addStream"     StreamInfo (a stream another member published; may also be wrapped as
 *                 {"stream": StreamInfo})
 * "removeStream"  {"stream_id"}
 * "updateStream"  {"stream_id", "muteStream": {"audio", "video"}, "attributes"?: "..."}
 * "streamMixed"   {"room_id", "stream_id", ...} (free-form; handed to the app as is)
 * </pre>
 * StreamInfo is {@code {"id": "<stream id>", "user": {"id": "<user id>", "attributes": "..."},
 * "streamType": 0..4, "attributes": "...", "muteStream": {"audio": bool, "video": bool},
 * "simulcast": {"numSpatialLayers": n}}} (simulcast optional).
 *
 * <p>Callbacks run on the socket.io event thread (or the timeout thread).
 */
public class SignalingChannel {

    public static final int CODE_SUCCESS = 200;
    /** The socket is not connected; nothing was sent. */
    public static final int CODE_NOT_CONNECTED = -1;
    /** No acknowledgement arrived in time. */
    public static final int CODE_TIMEOUT = -2;
    /** The acknowledgement could not be read. */
    public static final int CODE_BAD_RESPONSE = -3;

    public static final String EVENT_JOIN = "join";
    public static final String EVENT_PUBLISH = "publish";
    public static final String EVENT_UNPUBLISH = "unpublish";
    public static final String EVENT_SUBSCRIBE = "subscribe";
    public static final String EVENT_MUTE_STREAM = "muteStream";
    public static final String EVENT_SWITCH_DUAL_STREAM = "switchDualStream";
    public static final String EVENT_SET_MIX_LAYOUT_MAIN_SCREEN = "setMixLayoutMainScreen";
    public static final String EVENT_ADD_STREAM = "addStream";
    public static final String EVENT_REMOVE_STREAM = "removeStream";
    public static final String EVENT_UPDATE_STREAM = "updateStream";
    public static final String EVENT_STREAM_MIXED = "streamMixed";

    static final int RECONNECTION_ATTEMPTS = 5;
    private static final long RECONNECTION_DELAY_MS = 1000;
    private static final long RECONNECTION_DELAY_MAX_MS = 5000;
    private static final long ACK_TIMEOUT_MS = 10000;

    private static final ScheduledExecutorService TIMEOUTS = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SignalingChannel-timeout");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Connection state and server events, on the socket.io event thread.
     */
    public interface SignalingChannelObserver {
        /**
         * The socket is connected; reconnected is true after a dropped connection came back.
         */
        void onConnected(boolean reconnected);

        /**
         * A reconnection attempt (1-based) of at most maxAttempts is starting.
         */
        void onReconnecting(int attempt, int maxAttempts);

        /**
         * The connection dropped. When willReconnect is false no attempt follows (the server
         * closed it, or reconnection is exhausted).
         */
        void onDisconnected(String reason, boolean willReconnect);

        /**
         * The connection could not be made, and no more attempts follow.
         */
        void onConnectFailed(String reason);

        void onStreamAdded(JSONObject streamInfo);

        void onStreamRemoved(JSONObject data);

        void onStreamUpdated(JSONObject data);

        void onStreamMixed(JSONObject data);
    }

    /**
     * Result of a request: code 200 is success; data is the ack's "data" object, or null.
     */
    public interface ResponseCallback {
        void onResponse(int code, @Nullable String error, @Nullable JSONObject data);
    }

    private final Object mLock = new Object();
    private Socket mSocket;
    private SignalingChannelObserver mObserver;
    private String mRoomId = "";
    private String mAccessToken = "";
    private boolean mEverConnected = false;
    private boolean mClosing = false;

    public SignalingChannel() {
    }

    /**
     * Opens the socket. A channel that is already open is closed first.
     */
    public void connect(String url, String roomId, String accessToken, SignalingChannelObserver observer) {
        disconnect();
        Socket socket;
        synchronized (mLock) {
            mObserver = observer;
            mRoomId = roomId == null ? "" : roomId;
            mAccessToken = accessToken == null ? "" : accessToken;
            mEverConnected = false;
            mClosing = false;
            if (TextUtils.isEmpty(url)) {
                LogManager.e("SignalingChannel: no signaling url.");
                if (observer != null) {
                    observer.onConnectFailed("no signaling url");
                }
                return;
            }
            try {
                IO.Options options = new IO.Options();
                options.query = "room_id=" + encode(mRoomId) + "&access_token=" + encode(mAccessToken);
                options.forceNew = true;
                options.reconnection = true;
                options.reconnectionAttempts = RECONNECTION_ATTEMPTS;
                options.reconnectionDelay = RECONNECTION_DELAY_MS;
                options.reconnectionDelayMax = RECONNECTION_DELAY_MAX_MS;
                options.transports = new String[]{"websocket", "polling"};
                socket = IO.socket(url, options);
            } catch (Exception e) {
                LogManager.e("SignalingChannel: bad signaling url " + url + ": " + e);
                if (observer != null) {
                    observer.onConnectFailed("bad signaling url: " + url);
                }
                return;
            }
            mSocket = socket;
        }
        listen(socket);
        socket.connect();
    }

    /**
     * Closes the socket. No observer call follows.
     */
    public void disconnect() {
        Socket socket;
        synchronized (mLock) {
            socket = mSocket;
            mSocket = null;
            mClosing = true;
        }
        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket.close();
        }
    }

    public boolean isConnected() {
        Socket socket = mSocket;
        return socket != null && socket.connected();
    }

    public void join(JSONObject user, ResponseCallback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("room_id", mRoomId);
            payload.put("access_token", mAccessToken);
            payload.put("user", user == null ? new JSONObject() : user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(EVENT_JOIN, payload, callback);
    }

    public void publish(JSONObject options, @Nullable String attributes, @Nullable String userAttributes, ResponseCallback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("options", options == null ? new JSONObject() : options);
            payload.put("attributes", attributes == null ? "" : attributes);
            payload.put("user_attributes", userAttributes == null ? "" : userAttributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(EVENT_PUBLISH, payload, callback);
    }

    public void unpublish(String streamId, @Nullable FinishCallback finish) {
        request(EVENT_UNPUBLISH, streamPayload(streamId), toResponse(finish));
    }

    public void subscribe(String streamId, int dual, ResponseCallback callback) {
        JSONObject payload = streamPayload(streamId);
        try {
            payload.put("dual", dual);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(EVENT_SUBSCRIBE, payload, callback);
    }

    /**
     * Selects the big (0) or small (1) layer of a subscribed simulcast stream.
     */
    public void switchDualStream(String streamId, int dual, @Nullable FinishCallback finish) {
        JSONObject payload = streamPayload(streamId);
        try {
            payload.put("dual", dual);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(EVENT_SWITCH_DUAL_STREAM, payload, toResponse(finish));
    }

    /**
     * Puts screenId on the main screen of the room's mixed layout.
     */
    public void setMixLayoutMainScreen(String streamId, String screenId, @Nullable FinishCallback finish) {
        JSONObject payload = streamPayload(streamId);
        try {
            payload.put("screen_id", screenId == null ? "" : screenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(EVENT_SET_MIX_LAYOUT_MAIN_SCREEN, payload, toResponse(finish));
    }

    /**
     * Sends a stream's mute state; param holds "muteStream" and "localStream". A stream that has
     * no id yet (not published) sends nothing and succeeds at once: its mute state travels in the
     * publish options.
     */
    public void sendMuteStream(String streamId, JSONObject param, @Nullable FinishCallback finish) {
        if (TextUtils.isEmpty(streamId)) {
            if (finish != null) {
                finish.onFinish(CODE_SUCCESS, null);
            }
            return;
        }
        JSONObject payload;
        try {
            payload = param == null ? new JSONObject() : new JSONObject(param.toString());
            payload.put("stream_id", streamId);
        } catch (JSONException e) {
            e.printStackTrace();
            payload = streamPayload(streamId);
        }
        request(EVENT_MUTE_STREAM, payload, toResponse(finish));
    }

    private void listen(final Socket socket) {
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingChannelObserver observer;
                boolean reconnected;
                synchronized (mLock) {
                    if (socket != mSocket) {
                        return;
                    }
                    observer = mObserver;
                    reconnected = mEverConnected;
                    mEverConnected = true;
                }
                LogManager.i("SignalingChannel: connected" + (reconnected ? " again." : "."));
                if (observer != null) {
                    observer.onConnected(reconnected);
                }
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingChannelObserver observer = observerFor(socket);
                String reason = args.length > 0 ? String.valueOf(args[0]) : "";
                LogManager.w("SignalingChannel: disconnected: " + reason);
                if (observer != null) {
                    // The client reconnects by itself unless the server closed the connection.
                    observer.onDisconnected(reason, !"io server disconnect".equals(reason));
                }
            }
        });
        socket.on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingChannelObserver observer = observerFor(socket);
                int attempt = args.length > 0 && args[0] instanceof Number ? ((Number) args[0]).intValue() : 0;
                if (observer != null) {
                    observer.onReconnecting(attempt, RECONNECTION_ATTEMPTS);
                }
            }
        });
        socket.on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingChannelObserver observer = observerFor(socket);
                LogManager.e("SignalingChannel: reconnection failed.");
                if (observer != null) {
                    observer.onConnectFailed("signaling server unreachable");
                }
            }
        });
        socket.on(EVENT_ADD_STREAM, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingChannelObserver observer = observerFor(socket);
                JSONObject data = firstObject(args);
                if (observer != null && data != null) {
                    JSONObject wrapped = data.optJSONObject("stream");
                    observer.onStreamAdded(wrapped != null && !data.has("id") ? wrapped : data);
                }
            }
        });
        socket.on(EVENT_REMOVE_STREAM, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingChannelObserver observer = observerFor(socket);
                JSONObject data = firstObject(args);
                if (observer != null && data != null) {
                    observer.onStreamRemoved(data);
                }
            }
        });
        socket.on(EVENT_UPDATE_STREAM, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingChannelObserver observer = observerFor(socket);
                JSONObject data = firstObject(args);
                if (observer != null && data != null) {
                    observer.onStreamUpdated(data);
                }
            }
        });
        socket.on(EVENT_STREAM_MIXED, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingChannelObserver observer = observerFor(socket);
                JSONObject data = firstObject(args);
                if (observer != null) {
                    observer.onStreamMixed(data == null ? new JSONObject() : data);
                }
            }
        });
    }

    @Nullable
    private SignalingChannelObserver observerFor(Socket socket) {
        synchronized (mLock) {
            return socket == mSocket && !mClosing ? mObserver : null;
        }
    }

    private void request(final String event, JSONObject payload, @Nullable final ResponseCallback callback) {
        Socket socket = mSocket;
        if (socket == null || !socket.connected()) {
            LogManager.w("SignalingChannel: " + event + " while not connected.");
            if (callback != null) {
                callback.onResponse(CODE_NOT_CONNECTED, "signaling channel is not connected", null);
            }
            return;
        }
        LogManager.d("SignalingChannel: send " + event + " " + payload);
        final AtomicBoolean answered = new AtomicBoolean(false);
        final ScheduledFuture<?> timeout = TIMEOUTS.schedule(new Runnable() {
            @Override
            public void run() {
                if (answered.compareAndSet(false, true)) {
                    LogManager.e("SignalingChannel: " + event + " timed out.");
                    if (callback != null) {
                        callback.onResponse(CODE_TIMEOUT, event + " timed out", null);
                    }
                }
            }
        }, ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        socket.emit(event, new Object[]{payload}, new Ack() {
            @Override
            public void call(Object... args) {
                if (!answered.compareAndSet(false, true)) {
                    return;
                }
                timeout.cancel(false);
                if (args.length == 0 || args[0] == null) {
                    if (callback != null) {
                        callback.onResponse(CODE_SUCCESS, null, null);
                    }
                    return;
                }
                JSONObject answer = firstObject(args);
                if (answer == null) {
                    LogManager.e("SignalingChannel: unreadable answer to " + event + ": " + args[0]);
                    if (callback != null) {
                        callback.onResponse(CODE_BAD_RESPONSE, "unreadable answer to " + event, null);
                    }
                    return;
                }
                int code = answer.optInt("code", CODE_SUCCESS);
                String msg = answer.has("msg") && !answer.isNull("msg") ? answer.optString("msg") : null;
                LogManager.d("SignalingChannel: answer to " + event + ": " + answer);
                if (callback != null) {
                    callback.onResponse(code, code == CODE_SUCCESS ? null : (msg == null ? event + " failed" : msg),
                            answer.optJSONObject("data"));
                }
            }
        });
    }

    private static ResponseCallback toResponse(@Nullable final FinishCallback finish) {
        return new ResponseCallback() {
            @Override
            public void onResponse(int code, @Nullable String error, @Nullable JSONObject data) {
                if (finish != null) {
                    finish.onFinish(code, error);
                }
            }
        };
    }

    private static JSONObject streamPayload(String streamId) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("stream_id", streamId == null ? "" : streamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    @Nullable
    private static JSONObject firstObject(Object[] args) {
        if (args == null || args.length == 0 || args[0] == null) {
            return null;
        }
        if (args[0] instanceof JSONObject) {
            return (JSONObject) args[0];
        }
        try {
            return new JSONObject(args[0].toString());
        } catch (JSONException e) {
            return null;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
