package com.pelvador.zhike.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pelvador.zhike.data.UserResponse;
import com.pelvador.zhike.module.login.LoginActivity;

/**
 * The signed-in user and the last account/password, kept in SharedPreferences. mUserResponse is
 * restored from the preferences when the class is first used and on every application start.
 */
public class UserManger {

    private static final String PREFS_NAME = "zhike_user";
    private static final String KEY_USER = "user_response";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public static UserResponse mUserResponse;

    static {
        restore(BaseApplication.context);
    }

    /**
     * Reloads mUserResponse from the preferences (null when nothing is saved or it cannot be
     * read). Called by BaseApplication.onCreate.
     */
    static void restore(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp == null) {
            return;
        }
        String json = sp.getString(KEY_USER, null);
        UserResponse user = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                user = JSON.parseObject(json, UserResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mUserResponse = user;
    }

    public static void saveToLocal(UserResponse userResponse, Context context) {
        mUserResponse = userResponse;
        SharedPreferences sp = prefs(context);
        if (sp == null) {
            return;
        }
        if (userResponse == null) {
            sp.edit().remove(KEY_USER).apply();
        } else {
            sp.edit().putString(KEY_USER, JSON.toJSONString(userResponse)).apply();
        }
    }

    public static void saveToCode(String account, String password, Context context) {
        SharedPreferences sp = prefs(context);
        if (sp == null) {
            return;
        }
        sp.edit().putString(KEY_ACCOUNT, account).putString(KEY_PASSWORD, password).apply();
    }

    /**
     * The last saved account, "" when none.
     */
    public static String getAccount(Context context) {
        SharedPreferences sp = prefs(context);
        return sp == null ? "" : sp.getString(KEY_ACCOUNT, "");
    }

    /**
     * The last saved password, "" when none.
     */
    public static String getPassword(Context context) {
        SharedPreferences sp = prefs(context);
        return sp == null ? "" : sp.getString(KEY_PASSWORD, "");
    }

    public static String getUserResponseName() {
        UserResponse user = mUserResponse;
        return user == null || user.nick_name == null ? "" : user.nick_name;
    }

    public static String getUserResponsePic() {
        UserResponse user = mUserResponse;
        return user == null || user.avatar == null ? "" : user.avatar;
    }

    /**
     * The session is over (the server asked for a new sign-in): forgets the saved user, keeps the
     * saved account and password for the login form, and opens the login screen as a new task.
     */
    public static void liveOut() {
        Context context = BaseApplication.context;
        saveToLocal(null, context);
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static SharedPreferences prefs(Context context) {
        if (context == null) {
            context = BaseApplication.context;
        }
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
