package com.pelvador.zhike.base;

import android.app.Application;
import android.content.Context;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.zhike.R;

/**
 * The application class: keeps the application context for code that has none, restores the
 * signed-in user and initialises the SDK (no network work at this point).
 */
public class BaseApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        UserManger.restore(this);
        PelvadorSDK.getInstance().init(this, getString(R.string.sdk_app_id));
    }
}
