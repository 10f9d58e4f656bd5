// Stand-in for the SDK's interactive (no-delay RTC) module, which is not available: only the members
// this app calls. It drives the project's own Room/SignalingChannel/Stream against the app's server.
//
// SDK API paths used (on the SDK API host: System.getProperty("zhike.server", R.string.server_url),
// envelope {"code":200,"msg":"...","data":...}, form-encoded POST):
//   sdk/rtc-init        room_id, access_token, live_room, mode ("live"), role ("administrator")
//                       -> data {"signaling_url": "http://host:port/[namespace]",
//                                "log_info"?: {"host": "<log report url>", ...}}
//   sdk/broadcast-room  room_id, access_token, live_room, status (1 start, 2 stop),
//                       layout (JSON text, only when given: {profile, adaptiveLayoutMode, precast_pic_exist})
//                       -> any envelope; the app only looks at whether an answer came.
// The signalling protocol is documented on com.pelvador.vhallrtc.client.SignalingChannel.
package com.pelvador.ilss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.vhallrtc.client.Client;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.SignalingChannel;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.logreport.LogReport;
import com.pelvador.zhike.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.EglBase;
import org.vhwebrtc.PeerConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VHInteractive {

    /** The request could not be sent or got no answer. */
    public static final int ERROR_NETWORK = -1;
    /** The answer could not be read, or lacked the signalling address. */
    public static final int ERROR_RESPONSE = -2;
    /** A required argument was empty. */
    public static final int ERROR_PARAM = -3;

    public static final int BROADCAST_START = 1;
    public static final int BROADCAST_STOP = 2;

    private static final String PATH_RTC_INIT = "sdk/rtc-init";
    private static final String PATH_BROADCAST_ROOM = "sdk/broadcast-room";

    public interface InitCallback {
        void onSuccess();

        void onFailure(int code, String msg);
    }

    private final Context mContext;
    private final Room.RoomDelegate mDelegate;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    private final EglBase mEglBase = EglBase.create();
    private final PeerConnectionFactory mPeerFactory = new PeerConnectionFactory();
    private final SignalingChannel mSignalingChannel = new SignalingChannel();

    private volatile String mRoomId = "";
    private volatile String mAccessToken = "";
    private volatile String mLiveRoom = "";
    private volatile String mSignalingUrl;
    private Room mRoom;
    private Stream mLocalStream;
    private boolean mReleased = false;

    public VHInteractive(Context context, Room.RoomDelegate delegate) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        mDelegate = delegate;
    }

    /**
     * Asks the SDK API host for the room's signalling address. The callback runs on the main
     * thread.
     */
    public void init(String hdRoom, String accessToken, String liveRoom, String mode, String role, final InitCallback callback) {
        if (TextUtils.isEmpty(hdRoom)) {
            postInitFailure(callback, ERROR_PARAM, "room id is empty");
            return;
        }
        mRoomId = hdRoom;
        mAccessToken = accessToken == null ? "" : accessToken;
        mLiveRoom = liveRoom == null ? "" : liveRoom;
        FormBody body = new FormBody.Builder()
                .add("room_id", mRoomId)
                .add("access_token", mAccessToken)
                .add("live_room", mLiveRoom)
                .add("mode", mode == null ? "" : mode)
                .add("role", role == null ? "" : role)
                .build();
        Request request;
        try {
            request = new Request.Builder().url(getServerUrl() + PATH_RTC_INIT).post(body).build();
        } catch (IllegalArgumentException e) {
            postInitFailure(callback, ERROR_PARAM, "bad server url: " + getServerUrl());
            return;
        }
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.e("VHInteractive: rtc-init failed: " + e);
                postInitFailure(callback, ERROR_NETWORK, e.getMessage() == null ? "network error" : e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    ResponseBody responseBody = response.body();
                    text = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    postInitFailure(callback, ERROR_NETWORK, e.getMessage() == null ? "network error" : e.getMessage());
                    return;
                } finally {
                    response.close();
                }
                JSONObject answer;
                try {
                    answer = new JSONObject(text);
                } catch (JSONException e) {
                    postInitFailure(callback, ERROR_RESPONSE, "bad answer (HTTP " + response.code() + ")");
                    return;
                }
                int code = answer.optInt("code", ERROR_RESPONSE);
                if (code != 200) {
                    postInitFailure(callback, code, answer.optString("msg", "rtc init failed"));
                    return;
                }
                JSONObject data = answer.optJSONObject("data");
                String url = data == null ? "" : data.optString("signaling_url", "");
                if (TextUtils.isEmpty(url)) {
                    postInitFailure(callback, ERROR_RESPONSE, "no signaling url in the answer");
                    return;
                }
                mSignalingUrl = url;
                JSONObject logInfo = data.optJSONObject("log_info");
                if (logInfo != null) {
                    LogReport.instance().setLogDataInfo(logInfo);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            }
        });
    }

    /**
     * Connects to the room given at init, as the user described by userJson (join_uid, join_uname,
     * join_role). Every outcome is reported to the RoomDelegate. A room entered before is left
     * first.
     */
    public void enterRoom(String userJson) {
        if (mReleased) {
            return;
        }
        JSONObject user;
        try {
            user = TextUtils.isEmpty(userJson) ? new JSONObject() : new JSONObject(userJson);
        } catch (JSONException e) {
            LogManager.e("VHInteractive: bad user json: " + userJson);
            user = new JSONObject();
        }
        Room room;
        synchronized (this) {
            if (mRoom != null) {
                mRoom.disconnect();
            }
            room = new Room(mDelegate, mSignalingChannel, mPeerFactory);
            mRoom = room;
        }
        LogReport.instance().setLogRoominfo(user.optString("join_uid", ""), mRoomId, mLiveRoom, -1);
        room.connect(mSignalingUrl, mRoomId, mAccessToken, user);
    }

    /**
     * Creates the local camera (or screen) stream described by options (see Stream), with its
     * client and signalling channel set. It becomes the stream publish() and unpublish() act on;
     * a previous local stream that is still published is unpublished.
     */
    public Stream createLocalStream(JSONObject options, String attributes) {
        Stream stream = new Stream(mContext, mEglBase, mPeerFactory, options, attributes);
        stream.client = new Client(true);
        stream.signalingChannel = mSignalingChannel;
        Stream previous;
        Room room;
        synchronized (this) {
            previous = mLocalStream;
            mLocalStream = stream;
            room = mRoom;
        }
        if (previous != null && previous != stream && room != null) {
            room.unpublish(previous);
        }
        return stream;
    }

    /**
     * Publishes the current local stream into the entered room.
     */
    public void publish() {
        Room room;
        Stream stream;
        synchronized (this) {
            room = mRoom;
            stream = mLocalStream;
        }
        if (room == null || stream == null) {
            LogManager.w("VHInteractive: publish without a room or a local stream.");
            return;
        }
        room.publish(stream);
    }

    public void unpublish() {
        Room room;
        Stream stream;
        synchronized (this) {
            room = mRoom;
            stream = mLocalStream;
        }
        if (room == null || stream == null) {
            return;
        }
        room.unpublish(stream);
    }

    /**
     * Starts (1) or stops (2) the room's bypass broadcast to the live room, with no result.
     */
    public void broadcastRoom(int status, JSONObject layout) {
        broadcastRoom(status, layout, null);
    }

    /**
     * Starts (1) or stops (2) the room's bypass broadcast to the live room; layout is
     * {profile, adaptiveLayoutMode, precast_pic_exist} or null. The callback, if any, runs on the
     * main thread, with the answer's body already read into memory.
     */
    public void broadcastRoom(int status, JSONObject layout, final Callback callback) {
        final boolean start = status == BROADCAST_START;
        LogReport.instance().reportLogWithKeyAndStreamId(start ? LogReport.PelvadorLogReportKey.kStartRoomBroadCast
                : LogReport.PelvadorLogReportKey.kStopRoomBroadCast, null, layout == null ? null : layout.toString());
        FormBody.Builder form = new FormBody.Builder()
                .add("room_id", mRoomId)
                .add("access_token", mAccessToken)
                .add("live_room", mLiveRoom)
                .add("status", String.valueOf(status));
        if (layout != null) {
            form.add("layout", layout.toString());
        }
        Request request = new Request.Builder().url(getServerUrl() + PATH_BROADCAST_ROOM).post(form.build()).build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                LogReport.instance().reportLogWithKeyAndStreamId(start ? LogReport.PelvadorLogReportKey.kStartRoomBroadCastFail
                        : LogReport.PelvadorLogReportKey.kStopRoomBroadCastFail, null, e.getMessage());
                LogManager.e("VHInteractive: broadcast-room failed: " + e);
                if (callback == null) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final Response buffered;
                try {
                    ResponseBody body = response.body();
                    MediaType type = body == null ? null : body.contentType();
                    String text = body == null ? "" : body.string();
                    buffered = response.newBuilder().body(ResponseBody.create(type, text)).build();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                LogReport.instance().reportLogWithKeyAndStreamId(start ? LogReport.PelvadorLogReportKey.kStartRoomBroadCastSuccess
                        : LogReport.PelvadorLogReportKey.kStopRoomBroadCastSuccess, null);
                if (callback == null) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onResponse(call, buffered);
                        } catch (IOException e) {
                            LogManager.e("VHInteractive: broadcast-room callback failed: " + e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Leaves the room and ends the local stream: its render views are detached, its capture
     * stopped and its tracks removed. The object cannot be used afterwards.
     */
    public void release() {
        Room room;
        Stream stream;
        synchronized (this) {
            if (mReleased) {
                return;
            }
            mReleased = true;
            room = mRoom;
            stream = mLocalStream;
            mRoom = null;
            mLocalStream = null;
        }
        if (room != null) {
            if (stream != null) {
                room.unpublish(stream);
            }
            room.disconnect();
        } else {
            mSignalingChannel.disconnect();
        }
        if (stream != null) {
            stream.stopStats();
            stream.removeAllRenderView();
            stream.dispose();
            if (stream.client != null) {
                stream.client.close();
            }
        }
        mPeerFactory.dispose();
        mEglBase.release();
    }

    private String getServerUrl() {
        String url = System.getProperty("zhike.server", mContext.getString(R.string.server_url));
        if (url == null) {
            url = "";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private void postInitFailure(final InitCallback callback, final int code, final String msg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        });
    }
}
