/*
 * get() hands the work to a new daemon thread, whose request() opens the connection, reads the
 * body only for a 2xx status, and closes the connection before it calls the callback. Exactly one
 * callback method is called per request, and only when a callback was given.
 */
package com.pelvador.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP(S) GET run on its own background thread. The callback is called on that thread:
 * onSuccess with the body for a 2xx answer, otherwise onError with the HTTP status and message,
 * or with -1 and the exception text when no complete answer arrived.
 */
public class AsyncHttpsURLConnection {

    private static final int TIMEOUT_MS = 10000;

    private final String mUrl;
    private final VhHttpsURLCallBack mCallBack;

    public AsyncHttpsURLConnection(String url, VhHttpsURLCallBack callBack) {
        this.mUrl = url;
        this.mCallBack = callBack;
    }

    public void get() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                request();
            }
        }, "AsyncHttpsURLConnection");
        thread.setDaemon(true);
        thread.start();
    }

    private void request() {
        HttpURLConnection connection = null;
        // Stays -1 if the connection fails before any status arrives, which is what onError then
        // reports.
        int code = -1;
        String body = null;
        String message = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                // A 2xx answer with no body still gives "", not null, so it ends in onSuccess.
                body = read(connection.getInputStream());
            } else {
                message = connection.getResponseMessage();
            }
        } catch (Exception e) {
            // Malformed URLs, refused connections and time-outs all end here.
            code = -1;
            // Together with code -1, any exception, even one thrown while reading a 2xx body, ends
            // in onError(-1, exception text).
            body = null;
            message = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (mCallBack == null) {
            return;
        }
        if (body != null) {
            mCallBack.onSuccess(body);
        } else {
            // An exception without a message, or a status line without a reason phrase, is passed
            // on as "".
            mCallBack.onError(code, message == null ? "" : message);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the answer declares.
            return out.toString("UTF-8");
        } finally {
            // Closed even when a read fails.
            in.close();
        }
    }

    public interface VhHttpsURLCallBack {
        void onError(int code, String message);

        void onSuccess(String data);
    }
}
