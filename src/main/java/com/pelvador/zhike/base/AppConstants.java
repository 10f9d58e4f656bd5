package com.pelvador.zhike.base;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.zhike.R;
import com.pelvador.zhike.data.UserResponse;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

/**
 * Server address and the parameters every request carries.
 */
public class AppConstants {

    /**
     * System property that overrides the server address of res/values/config.xml.
     */
    private static final String SERVER_PROPERTY = "zhike.server";

    private static final String DEFAULT_SERVER_URL = "http://localhost:8090/";

    /**
     * Key of the signed-in user's token in every request.
     */
    private static final String PARAM_TOKEN = "token";

    /**
     * Base URL of the app server, always ending in "/". The system property zhike.server wins
     * over the server_url string resource.
     */
    public static String getServerUrl(Context context) {
        String def = DEFAULT_SERVER_URL;
        if (context != null) {
            def = context.getString(R.string.server_url);
        }
        String url = System.getProperty(SERVER_PROPERTY, def);
        if (TextUtils.isEmpty(url)) {
            url = def;
        }
        url = url.trim();
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * A copy of the map (null gives an empty map) plus the common parameters: the token while a
     * user is signed in. A token already in the map is kept.
     */
    public static Map<String, String> getParam(Map<String, String> map) {
        Map<String, String> params = new HashMap<>();
        if (map != null) {
            params.putAll(map);
        }
        if (!params.containsKey(PARAM_TOKEN)) {
            UserResponse user = UserManger.mUserResponse;
            String token = user == null ? null : user.token;
            if (!TextUtils.isEmpty(token)) {
                params.put(PARAM_TOKEN, token);
            }
        }
        return params;
    }

    /**
     * Form body of getParam(map). Entries with a null key or value are left out.
     */
    public static FormBody getRequestBody(Map<String, String> map) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : getParam(map).entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
