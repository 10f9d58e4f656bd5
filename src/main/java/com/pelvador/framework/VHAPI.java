package com.pelvador.framework;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls of the SDK API, under "sdk/" on the host PelvadorSDK works out. Each call is a form POST
 * with app_id, access_token, third_party_user_id and, where a channel is involved, channel_id and
 * context (the user info JSON text). The answer is the envelope {"code":200,"msg":"","data":...}.
 *
 * The request runs on the calling thread and the callback is called before the method returns,
 * so callers run these off the main thread (PelvadorConnectService uses its own executors, whose
 * shutdownNow interrupts a request in flight). Like OkHttp's enqueue, onFailure is for requests
 * that got no answer; onResponse gets every answer, whatever its HTTP status, and the body must be
 * read in it.
 */
public class VHAPI {

    private static final String TAG = "VHAPI";

    private static final String PATH_INIT = "sdk/init";
    private static final String PATH_JOIN_CHANNEL = "sdk/join-channel";
    private static final String PATH_UPDATE_USER = "sdk/update-user";
    private static final String PATH_SEND_MSG = "sdk/send-msg";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    private VHAPI() {
    }

    /**
     * Asks for the document and log settings. data: {document_server, log_server,
     * document_config{ext[], maxSize}, log_info{...}}.
     */
    public static void initSDK(String accessToken, Callback callback) {
        FormBody body = baseForm(accessToken).build();
        post(PATH_INIT, body, callback);
    }

    /**
     * First join of a channel: asks for the message connection. data: as for initSDK plus
     * {socket_server, connection_token, nginx_server}.
     */
    public static void joinChannelId(String channelId, String accessToken, Callback callback) {
        FormBody body = channelForm(channelId, accessToken).build();
        post(PATH_JOIN_CHANNEL, body, callback);
    }

    /**
     * The user changed: same parameters and answer as joinChannelId.
     */
    public static void updateUserId(String channelId, String accessToken, Callback callback) {
        FormBody body = channelForm(channelId, accessToken).build();
        post(PATH_UPDATE_USER, body, callback);
    }

    /**
     * Sends a chat text to a channel, with the user info as its context. code 200 means sent.
     */
    public static void sendMessage(String channelId, String accessToken, String text, Callback callback) {
        FormBody body = channelForm(channelId, accessToken)
                .add("text", text == null ? "" : text)
                .build();
        post(PATH_SEND_MSG, body, callback);
    }

    private static FormBody.Builder baseForm(String accessToken) {
        PelvadorSDK sdk = PelvadorSDK.getInstance();
        return new FormBody.Builder()
                .add("app_id", sdk.getAPP_ID())
                .add("access_token", accessToken == null ? "" : accessToken)
                .add("third_party_user_id", sdk.getThirdPartyUserId());
    }

    private static FormBody.Builder channelForm(String channelId, String accessToken) {
        String userInfo = PelvadorSDK.getInstance().getmUserInfo();
        return baseForm(accessToken)
                .add("channel_id", channelId == null ? "" : channelId)
                .add("context", userInfo == null ? "" : userInfo);
    }

    private static void post(String path, FormBody body, Callback callback) {
        Request request = new Request.Builder()
                .url(PelvadorSDK.getInstance().getApiHost() + path)
                .post(body)
                .build();
        Call call = client.newCall(request);
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            callback.onFailure(call, e);
            return;
        }
        try {
            callback.onResponse(call, response);
        } catch (IOException e) {
            // As with enqueue, a callback that fails after the answer arrived is not told again.
            Log.e(TAG, path + ": " + e.getMessage());
        } finally {
            response.close();
        }
    }
}
