/*
 * Contract for the login screen: the presenter takes request parameter maps for account login,
 * phone login and sending a message code, and answers through the view's result, progress and
 * toast callbacks.
 */
package com.pelvador.zhike.module.login.present;

import com.pelvador.zhike.base.IHostBaseView;
import com.pelvador.zhike.data.UserResponse;

import java.util.Map;

public interface ILoginContract {

    interface ILoginView extends IHostBaseView<ILoginPresent> {

        void userLoginFinish(boolean isSuccess, String error, UserResponse userResponse);
        void onSendCodeFailed(Throwable e);
        void onSendCodeSuccess();
        void showToast(String string);
        void showProgress();
        void hideProgress();
    }

    interface ILoginPresent {

        void userLogin(Map<String, String> params);
        void sendShortMessage(Map<String, String> params);
        void loginByPhone(Map<String, String> params);

    }

}
