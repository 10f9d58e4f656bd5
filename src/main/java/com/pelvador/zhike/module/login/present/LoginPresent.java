/*
 * Runs the login network calls for a login view. Each method wraps the caller's parameter map into
 * a request, passes the stream through the shared result handler and scheduler, and registers the
 * subscription with the inherited addSubscribe. It then reports the outcome to the view held since
 * construction. Account login and phone login both end in userLoginFinish under the same success
 * and failure rules, so one view callback serves both paths.
 */
package com.pelvador.zhike.module.login.present;

import com.pelvador.zhike.R;
import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.BaseApplication;
import com.pelvador.zhike.base.HostBasePresent;
import com.pelvador.zhike.data.UserResponse;
import com.pelvador.zhike.http.ApiFactory;
import com.pelvador.zhike.http.ResponseTransformer;
import com.pelvador.zhike.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

import java.util.Map;

public class LoginPresent extends HostBasePresent implements ILoginContract.ILoginPresent {

    private final String TAG = "LoginPresent";
    private ILoginContract.ILoginView loginView;

    public LoginPresent(ILoginContract.ILoginView loginView) {
        this.loginView = loginView;
    }

    @Override
    public void unSubscribe() {
        super.unSubscribe();
    }

    @Override
    public void userLogin(Map<String, String> map) {

        // The map is sent as a request body here, while the other two calls pass it through
        // AppConstants.getParam instead.
        addSubscribe(ApiFactory.getApiSingleton().login(
                AppConstants.getRequestBody(map))
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<UserResponse>() {
                    @Override
                    public void accept(UserResponse userResponse) {
                        // A successful call that still yields a null user counts as a failure,
                        // with a localized message read from the application context.
                        if (userResponse != null) {
                            loginView.userLoginFinish(true, "", userResponse);
                        } else {
                            loginView.userLoginFinish(false, BaseApplication.context.getString(R.string.login_get_userinfo_error), userResponse);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors carry no user; the message text comes from the inherited
                        // dealError, tagged with this class's TAG.
                        loginView.userLoginFinish(false, dealError(throwable, TAG), null);
                    }

                }));
    }

    @Override
    public void sendShortMessage(Map<String, String> params) {

        addSubscribe(ApiFactory.getApiSingleton().getMsgCode(AppConstants.getParam(params))
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {

                        // The returned string is not used; only success or failure reaches the
                        // view, and on failure the view receives the raw throwable rather than a
                        // message.
                        loginView.onSendCodeSuccess();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loginView.onSendCodeFailed(throwable);
                    }
                }));
    }

    @Override
    public void loginByPhone(Map<String, String> params) {
        // Same response and error handling as userLogin, so the view cannot tell which login path
        // produced the result.
        addSubscribe(ApiFactory.getApiSingleton().loginByPhone(
                AppConstants.getParam(params))
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<UserResponse>() {
                    @Override
                    public void accept(UserResponse userResponse) {

                        if (userResponse != null) {
                            loginView.userLoginFinish(true, "", userResponse);
                        } else {
                            loginView.userLoginFinish(false, BaseApplication.context.getString(R.string.login_get_userinfo_error), userResponse);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        loginView.userLoginFinish(false, dealError(throwable, TAG), null);
                    }

                }));
    }
}
