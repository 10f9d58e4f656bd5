/*
 * Drives a live-broadcast screen: each public method sends one request through ApiFactory and
 * reports the outcome to the IBroadcastView held since construction. Every request follows the
 * same chain: build a body from a string map, pass it through ResponseTransformer.handleResult and
 * the SchedulerProvider schedulers, subscribe a success consumer and a failure consumer, and hand
 * the subscription to addSubscribe. Some calls are chained. A successful start triggers report. A
 * loaded broadcast info triggers getQuestionStatus before the view hears anything.
 * getQuestionAnswerList fetches two lists in sequence and delivers them together.
 */
package com.pelvador.zhike.module.broadcast.present;

import android.text.TextUtils;
import android.util.Log;

import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.HostBasePresent;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.data.BroadcastInfoResponse;
import com.pelvador.zhike.data.BroadcastStatisticInfoResponse;
import com.pelvador.zhike.data.QuestionAnswerListDataBean;
import com.pelvador.zhike.http.ApiFactory;
import com.pelvador.zhike.http.ResponseTransformer;
import com.pelvador.zhike.http.exception.ApiException;
import com.pelvador.zhike.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastPresent extends HostBasePresent implements IBroadcastContract.IBroadcastPresent {

    /**
     * Passed with each failure to dealError, whose String result becomes the message handed to the
     * view.
     */
    private final String TAG = "BroadcastPresent";
    /**
     * The only receiver of results; the consumers call it without a null check, so it has to be
     * non-null for as long as requests can complete.
     */
    private IBroadcastContract.IBroadcastView broadcastView;

    public BroadcastPresent(IBroadcastContract.IBroadcastView broadcastView) {
        this.broadcastView = broadcastView;
    }

    @Override
    public void unSubscribe() {
        super.unSubscribe();
    }


    @Override
    public void starBroadcast(final Map<String, String> param) {
        // The caller's entries are copied before the request so that report can add its fixed
        // fields without changing the caller's map; the start request itself is built from param.
        final Map<String, String> map = new HashMap<>();
        map.putAll(param);
        addSubscribe(ApiFactory.getApiSingleton()
                .startLive(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        // The report goes out only after the view has been told of a successful
                        // start. A failed start sends no report, and a failed report is only
                        // logged and never reaches the view.
                        broadcastView.starBroadcastSuccess(value);
                        report(map);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Connection refused, an unresolved host and a timeout all collapse to
                        // code -1 with a fixed network-error message, so the view cannot tell them
                        // apart.
                        if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
                            broadcastView.starBroadcastFail(-1, "网络异常");
                        } else if (e instanceof ApiException) {
                            ApiException apiE = (ApiException) e;
                            // The display message wins when it is non-empty; when it is empty or
                            // null, the exception's own message is used instead.
                            String msg = TextUtils.isEmpty(apiE.getDisplayMessage()) ? apiE.getMessage() : apiE.getDisplayMessage();
                            // Code 10030 also triggers UserManger.liveOut() before the view is
                            // notified; every other API code is only passed through with its
                            // message.
                            if(apiE.getCode()==10030){
                                UserManger.liveOut();
                            }
                            broadcastView.starBroadcastFail(apiE.getCode(), msg);
                        } else {
                            // Any other throwable also yields code -1, and its message may be
                            // null.
                            String msg = e.getMessage();
                            broadcastView.starBroadcastFail(-1, msg);
                        }
                    }
                }));

    }

    /**
     * Adds five fixed fields to the given map, overwriting any entries with the same names, and
     * posts it; for example, a start map {k=v} is reported as {k=v, type=app, video=phone_video,
     * audio=phone_audio, resolution=720p, kbps=1300}.
     */
    public void report(Map<String, String> param) {
        param.put("type", "app");
        param.put("video", "phone_video");
        param.put("audio", "phone_audio");
        param.put("resolution", "720p");
        param.put("kbps", "1300");
        addSubscribe(ApiFactory.getApiSingleton()
                .report(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        Log.e("pelvador","上报成功");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Log.e("pelvador","上报失败"+e.getMessage());
                    }
                }));
    }

    @Override
    public void overBroadcast(Map<String, String> param) {
        addSubscribe(ApiFactory.getApiSingleton()
                .endLive(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        // The view gets overBroadcastSuccess on both paths: an empty string on
                        // success and the dealError text on failure, so an empty message is the
                        // only sign of success.
                        broadcastView.overBroadcastSuccess("");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        broadcastView.overBroadcastSuccess(dealError(throwable, TAG));
                    }
                }));
    }

    @Override
    public void getBroadcastInfo(final Map<String, String> param) {
        addSubscribe(ApiFactory.getApiSingleton()
                .getBroadcastInfo(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<BroadcastInfoResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<BroadcastInfoResponse>applySchedulers())
                .subscribe(new Consumer<BroadcastInfoResponse>() {
                    @Override
                    public void accept(BroadcastInfoResponse response) throws Exception {
                        // A response without an activity is treated like a failed load. Only a
                        // full response goes on to the question-status request, so the view is
                        // told nothing until that second request ends.
                        if (response == null || response.getActivity() == null) {
                            broadcastView.getBroadcastInfoFinish(null, "数据加载失败");
                        } else {
                            getQuestionStatus(param, response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        broadcastView.getBroadcastInfoFinish(null, dealError(throwable, TAG));
                    }
                }));
    }


    /**
     * Second step of both info loads: it re-sends the same param map to the question-status
     * endpoint. Whatever happens, it finishes by handing the already-loaded response to the view,
     * with showQuestion set when the answer calls for it.
     */
    public void getQuestionStatus(Map<String, String> param, final BroadcastInfoResponse response) {
        addSubscribe(ApiFactory.getApiSingleton()
                .getQuestionStatus(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        try {
                            JSONObject json = new JSONObject(value);
                            // optString gives an empty string for a missing key, so only "1" sets
                            // showQuestion. For example, {"show":"1"} sets it, while {"show":"0"}
                            // or {} leaves it as it was.
                            if (TextUtils.equals(json.optString("show"), "1")) {
                                response.getActivity().showQuestion = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        broadcastView.getBroadcastInfoFinish(response, "");

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed status request still delivers the loaded response together with
                        // the error text, so the view gets the info with a non-empty message.
                        broadcastView.getBroadcastInfoFinish(response, dealError(throwable, TAG));
                    }
                }));
    }

    @Override
    public void getBroadcastInfoFromScan(final Map<String, String> param) {
        // Writes into the caller's own map. Because the same map is later passed to
        // getQuestionStatus, the follow-up request carries support_function=NO_DELAY too.
        param.put("support_function","NO_DELAY");
        addSubscribe(ApiFactory.getApiSingleton()
                .getBroadcastInfoFromScan(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<BroadcastInfoResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<BroadcastInfoResponse>applySchedulers())
                .subscribe(new Consumer<BroadcastInfoResponse>() {
                    @Override
                    public void accept(BroadcastInfoResponse response) throws Exception {
                        if (response == null || response.getActivity() == null) {
                            broadcastView.getBroadcastInfoFinish(null, "数据加载失败");
                        } else {
                            getQuestionStatus(param, response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        broadcastView.getBroadcastInfoFinish(null, dealError(throwable, TAG));
                    }
                }));
    }

    //获取直播当前状态
    @Override
    public void getBroadcastStatus(Map<String, String> param) {
        addSubscribe(ApiFactory.getApiSingleton()
                .getBroadcastStatus(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<BroadcastInfoResponse.ActivityBean>handleResult())
                .compose(SchedulerProvider.getInstance().<BroadcastInfoResponse.ActivityBean>applySchedulers())
                .subscribe(new Consumer<BroadcastInfoResponse.ActivityBean>() {
                    @Override
                    public void accept(BroadcastInfoResponse.ActivityBean response) throws Exception {
                        // A present activity passes its status with an empty message; a null one
                        // becomes an empty status with a fixed error text.
                        if (response != null) {
                            broadcastView.getBroadcastStatus(response.getStatus(), "");
                        } else {
                            broadcastView.getBroadcastStatus("", "getBroadcastStatus error");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        broadcastView.getBroadcastStatus("", dealError(throwable, TAG));
                    }
                }));
    }

    @Override
    public void getQuestionAnswerList(final String broadcastId) {
        // First of two list requests for the same activity id, with status 20. Its result, named
        // all, is held until the status-0 list arrives.
        Map<String, String> param = new HashMap<>();
        param.put("status", "20");
        param.put("activity_id", broadcastId);
        addSubscribe(ApiFactory.getApiSingleton()
                .getQuestionAnswerList(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<QuestionAnswerListDataBean>handleResult())
                .compose(SchedulerProvider.getInstance().<QuestionAnswerListDataBean>applySchedulers())
                .subscribe(new Consumer<QuestionAnswerListDataBean>() {
                    @Override
                    public void accept(QuestionAnswerListDataBean all) throws Exception {
                        getQuestionAnswerListNoReply(broadcastId,all);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        broadcastView.getQuestionAnswerListResult(false,dealError(throwable, TAG),null,null);
                    }
                }));
    }

    /**
     * Fetches the status-0 list, which the view receives as noReply, and only then reports both
     * lists at once. A failure in either request reports false with both lists null, dropping the
     * first list even if it had loaded.
     */
    public void getQuestionAnswerListNoReply(final String broadcastId, final QuestionAnswerListDataBean all){
        Map<String, String> param = new HashMap<>();
        param.put("status", "0");
        param.put("activity_id", broadcastId);
        addSubscribe(ApiFactory.getApiSingleton()
                .getQuestionAnswerList(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<QuestionAnswerListDataBean>handleResult())
                .compose(SchedulerProvider.getInstance().<QuestionAnswerListDataBean>applySchedulers())
                .subscribe(new Consumer<QuestionAnswerListDataBean>() {
                    @Override
                    public void accept(QuestionAnswerListDataBean response) throws Exception {
                        broadcastView.getQuestionAnswerListResult(true,"",all,response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        broadcastView.getQuestionAnswerListResult(false,dealError(throwable, TAG),null,null);
                    }
                }));
    }

    @Override
    public void getBroadcastResult(Map<String, String> param) {
        addSubscribe(ApiFactory.getApiSingleton()
                .getBroadcastResult(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<BroadcastStatisticInfoResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<BroadcastStatisticInfoResponse>applySchedulers())
                .subscribe(new Consumer<BroadcastStatisticInfoResponse>() {
                    @Override
                    public void accept(BroadcastStatisticInfoResponse response) throws Exception {
                        // Unlike the info and status calls, the result goes to the view without a
                        // null check, and a failure surfaces only as a toast, not through
                        // getBroadcastResult.
                        broadcastView.getBroadcastResult(response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        broadcastView.showToast(dealError(throwable, TAG));
                    }
                }));
    }


}
