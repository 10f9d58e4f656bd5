package com.pelvador.vhallrtc.common;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fire-and-forget HTTP for the log reports.
 */
public final class HttpRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private HttpRequest() {
    }

    /**
     * Sends a GET on a background thread. The answer is read and dropped; failures are only
     * logged. A null or malformed URL sends nothing.
     */
    public static void httpGetAsyncRequest(String url) {
        if (url == null || url.isEmpty()) {
            LogManager.e("httpGetAsyncRequest: empty url.");
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            LogManager.e("httpGetAsyncRequest: bad url " + url);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.w("httpGetAsyncRequest failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
