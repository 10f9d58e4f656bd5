package com.pelvador.zhike.base;

import android.text.TextUtils;
import android.util.Log;

import com.pelvador.zhike.http.exception.ApiException;
import com.pelvador.zhike.http.exception.CustomException;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Map;

/**
 * Base of the presenters: keeps their subscriptions until unSubscribe, and turns request errors
 * into the text shown to the user.
 */
public class HostBasePresent {

    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Message and code of a failed request, from dealErrorData.
     */
    public static class ErrorData {
        public String msg;
        public int code;

        public ErrorData() {
        }

        public ErrorData(String msg, int code) {
            this.msg = msg;
            this.code = code;
        }
    }

    protected void addSubscribe(Disposable disposable) {
        if (disposable != null) {
            mCompositeDisposable.add(disposable);
        }
    }

    /**
     * Disposes every pending request. The presenter can still be used afterwards.
     */
    public void unSubscribe() {
        mCompositeDisposable.clear();
    }

    /**
     * The parameters every request carries (the token while signed in).
     */
    public Map<String, String> getDefaultParam() {
        return AppConstants.getParam(null);
    }

    /**
     * The text to show for a failed request, as CustomException classifies it: the server's msg
     * for a server error, a network or parse message otherwise.
     */
    public String dealError(Throwable e, String tag) {
        if (e == null) {
            return "";
        }
        ApiException apiException = CustomException.handleException(e);
        String msg = messageOf(apiException);
        Log.e(TextUtils.isEmpty(tag) ? "HostBasePresent" : tag, "request failed: " + msg, e);
        return msg;
    }

    /**
     * Like dealError, with a code: the server's code when the error is a server error, else the
     * CustomException category (network 1002, parse 1001, unknown 1000).
     */
    public ErrorData dealErrorData(Throwable e) {
        if (e == null) {
            return new ErrorData("", CustomException.UNKNOWN);
        }
        ApiException apiException = CustomException.handleException(e);
        int code = e instanceof ApiException ? ((ApiException) e).getCode() : apiException.getCode();
        return new ErrorData(messageOf(apiException), code);
    }

    private static String messageOf(ApiException e) {
        String msg = e.getDisplayMessage();
        if (TextUtils.isEmpty(msg)) {
            msg = e.getMessage();
        }
        return msg == null ? "" : msg;
    }
}
