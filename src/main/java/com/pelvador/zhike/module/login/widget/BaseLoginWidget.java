/*
 * Base layout for login widgets holding the presenter, its view and an action listener that
 * defaults to a no-op; init is the constructor-time hook where subclasses build their UI.
 */
package com.pelvador.zhike.module.login.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.pelvador.zhike.module.login.present.ILoginContract;
import com.pelvador.zhike.module.login.present.LoginPresent;

public class BaseLoginWidget extends FrameLayout {
    LoginPresent loginPresent;
    ILoginContract.ILoginView loginView;
    IWidgetAction mAction = new IWidgetAction.SimpleWidgetAction();

    public BaseLoginWidget(@NonNull Context context) {
        super(context);
        init();
    }


    public void setAction(IWidgetAction action) {
        mAction = action;
    }

    /**
     * Both stay null until this is called, so it must come before a subclass submits a login.
     */
    public void setLoginPresent(LoginPresent present, ILoginContract.ILoginView view) {
        this.loginPresent = present;
        this.loginView = view;
    }
    public void init() {

    }
}
