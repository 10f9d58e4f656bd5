/*
 * Sends the logout request for a logout view, building the request body from null parameters, and
 * ends in either the view's finish callback or a toast with the error text.
 */
package com.pelvador.zhike.module.main.present;

import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.HostBasePresent;
import com.pelvador.zhike.http.ApiFactory;
import com.pelvador.zhike.http.ResponseTransformer;
import com.pelvador.zhike.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

public class LoginOutPresent extends HostBasePresent implements ILoginOutContract.ILoginOutPresent {
    private final String TAG = "LoginOutPresent";
    private ILoginOutContract.ILoginOutView loginView;

    public LoginOutPresent(ILoginOutContract.ILoginOutView loginView) {
        this.loginView = loginView;
    }

    @Override
    public void userOutLogin() {
        // The response passes through ResponseTransformer.handleResult and the SchedulerProvider
        // schedulers before subscribe, and the resulting subscription is handed to addSubscribe.
        addSubscribe(ApiFactory.getApiSingleton().loginOut(AppConstants.getRequestBody(null))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {
                        loginView.userLoginOutFinish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The error text comes from dealError with this class's TAG and is shown
                        // as a toast; userLoginOutFinish is not called on failure.
                        loginView.showToast(dealError(throwable,TAG));
                    }
                }));
    }

    @Override
    public void unSubscribe() {
        // Only delegates to the base presenter.
        super.unSubscribe();
    }
}
