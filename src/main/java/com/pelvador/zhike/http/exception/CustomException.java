/*
 * Maps any Throwable from a request to an ApiException with a code and a short user-facing
 * message, logging the raw message first. The type checks run in order and the first match wins.
 */
package com.pelvador.zhike.http.exception;

import android.net.ParseException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class CustomException {

    /**
     * parse exception
     */
    public static final int PARSE_ERROR = 1001;
    public static final int NETWORK_ERROR = 1002;
    public static final int HTTP_ERROR = 1003;
    public static final int NETWORK_LOGIN = 401;
    public static final int UNKNOWN = 1000;


    /*****************对错误进行统一处理*******************/
    public static ApiException handleException(Throwable e) {
        String message = e.getMessage();
        // A null or empty message is replaced by a fixed text, so the log call and the UNKNOWN
        // branch always get a non-empty string.
        if (TextUtils.isEmpty(message)){
            message = "Error: e.getMessage().toString() null";
        }
        Log.e("ApiException", message);

        // Both fastjson and org.json errors, as well as android.net.ParseException, map to 1001. A
        // ConnectException and a timeout or unknown host share code 1002 but carry different
        // messages.
        if (e instanceof JSONException || e instanceof org.json.JSONException
                || e instanceof ParseException) {
            return new ApiException(PARSE_ERROR, "解析异常");
        } else if (e instanceof ConnectException) {
            return new ApiException(NETWORK_ERROR, "网络错误");
        } else if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
            return new ApiException(NETWORK_ERROR, "网络连接异常");
        } else if (e instanceof ApiException) {
            // A server error keeps its code and message.
            return (ApiException) e;
        } else {
            // Everything else is re-wrapped as UNKNOWN with only the message kept.
            return new ApiException(UNKNOWN, message);
        }
    }
}
