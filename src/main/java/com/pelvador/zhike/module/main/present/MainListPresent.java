/*
 * Runs the main screen's three requests, for the broadcast list, the broadcast check and logout,
 * and hands each result to the main list view. Each request builds its body with
 * AppConstants.getRequestBody, passes the response through ResponseTransformer.handleResult and
 * the SchedulerProvider schedulers, and hands the subscription to addSubscribe. Every request
 * reports both success and failure through view callbacks, and only logout failure falls back to a
 * toast.
 */
package com.pelvador.zhike.module.main.present;

import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.HostBasePresent;
import com.pelvador.zhike.data.MainListResponse;
import com.pelvador.zhike.http.ApiFactory;
import com.pelvador.zhike.http.ResponseTransformer;
import com.pelvador.zhike.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

import java.util.Map;

public class MainListPresent extends HostBasePresent implements IMainListContract.IMainListPresent {
    private final String TAG = "MainListPresent";
    private IMainListContract.IMainListView mainListView;

    public MainListPresent(IMainListContract.IMainListView mainListView) {
        this.mainListView = mainListView;
    }

    @Override
    public void getBroadcastList(Map<String, String> params) {
        addSubscribe(ApiFactory.getApiSingleton().getBroadcastList(AppConstants.getRequestBody(params))
                .compose(ResponseTransformer.<MainListResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<MainListResponse>applySchedulers())
                .subscribe(new Consumer<MainListResponse>() {
                    @Override
                    public void accept(MainListResponse result) throws Exception {
                        // Success passes true, the response and an empty hint; failure passes
                        // false, null data and the dealError text as the hint. RxJava does not
                        // emit null items, so data is null only when the flag is false.
                        mainListView.getBroadcastListFinish(true,result,"");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mainListView.getBroadcastListFinish(false,null,dealError(throwable,TAG));
                    }
                }));
    }

    @Override
    public void judgeBroadcast(Map<String, String> params) {
        addSubscribe(ApiFactory.getApiSingleton().judgeBroadcast(AppConstants.getRequestBody(params))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {
                        // Success is reported as a null message with code 1; on failure the
                        // message and code both come from dealErrorData, which is called twice on
                        // the same throwable, once for each value.
                        mainListView.judgeBroadcast(null,1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mainListView.judgeBroadcast(dealErrorData(throwable).msg,dealErrorData(throwable).code);
                    }
                }));
    }

    @Override
    public void loginOut() {
        // Unlike LoginOutPresent, this logout builds its body from getDefaultParam() instead of
        // null.
        addSubscribe(ApiFactory.getApiSingleton().loginOut(AppConstants.getRequestBody(getDefaultParam()))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {
                        mainListView.loginOutFinish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure only a toast is shown; loginOutFinish is called only on
                        // success.
                        mainListView.showToast(dealError(throwable,TAG));
                    }
                }));
    }

    @Override
    public void unSubscribe() {
        // Only delegates to the base presenter's unSubscribe.
        super.unSubscribe();
    }
}
