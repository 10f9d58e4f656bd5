/*
 * Stand-in for the unavailable SDK log module (com.pelvador.logmanager): only the members this app
 * calls. Each collection is a form POST to "sdk/log" on the log host LogInfo was given, sent in the
 * background; failures are ignored. Form fields: key, success ("true"/"false"), err (the text set
 * by setErr, sent once with the next failed collection), data (the collection's JSON), app_id,
 * imei, static_a, static_b, base (LogInfo's base data JSON) and extra (LogInfo's extra data as
 * JSON). Nothing is sent while LogInfo has no log host.
 */
package com.pelvador.logmanager;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LogReporter {

    private static final String TAG = "LogReporter";
    private static final String PATH_LOG = "sdk/log";

    private static volatile LogReporter instance;

    private final OkHttpClient client = new OkHttpClient();
    private String err = "";

    private LogReporter() {
    }

    public static LogReporter getInstance() {
        if (instance == null) {
            synchronized (LogReporter.class) {
                if (instance == null) {
                    instance = new LogReporter();
                }
            }
        }
        return instance;
    }

    /**
     * The error text for the next failed collection.
     */
    public synchronized void setErr(String err) {
        this.err = err == null ? "" : err;
    }

    public void onCollection(String key, JSONObject data) {
        onCollection(key, true, data);
    }

    public void onCollection(String key, boolean success, JSONObject data) {
        String errText = "";
        if (!success) {
            synchronized (this) {
                errText = err;
                err = "";
            }
        }
        LogInfo info = LogInfo.getInstance();
        String host = info.getLogHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }
        String url = (host.endsWith("/") ? host : host + "/") + PATH_LOG;
        JSONObject base = info.getBaseData();
        Object extra = info.getExtraData();
        FormBody body = new FormBody.Builder()
                .add("key", key == null ? "" : key)
                .add("success", String.valueOf(success))
                .add("err", errText)
                .add("data", data == null ? "{}" : data.toString())
                .add("app_id", info.getAppId())
                .add("imei", info.getImei())
                .add("static_a", String.valueOf(info.getStaticA()))
                .add("static_b", String.valueOf(info.getStaticB()))
                .add("base", base == null ? "{}" : base.toString())
                .add("extra", extraToString(extra))
                .build();
        Request request;
        try {
            request = new Request.Builder().url(url).post(body).build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad log host: " + host);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    private static String extraToString(Object extra) {
        if (extra == null) {
            return "";
        }
        if (extra instanceof String || extra instanceof JSONObject) {
            return extra.toString();
        }
        try {
            return JSON.toJSONString(extra);
        } catch (Exception e) {
            return String.valueOf(extra);
        }
    }
}
