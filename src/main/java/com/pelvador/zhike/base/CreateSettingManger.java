/*
 * Saves and loads the last create-broadcast settings as one fastjson string under a fixed key in a
 * private SharedPreferences file. prefs falls back to the application context when no context is
 * given.
 */
package com.pelvador.zhike.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pelvador.zhike.data.BroadcastInfoData;

/**
 * The last create-broadcast settings, stored as JSON in SharedPreferences.
 */
public class CreateSettingManger {

    private static final String PREFS_NAME = "zhike_create_setting";
    private static final String KEY_SETTING = "broadcast_setting";

    /**
     * The saved settings, or null when nothing is saved or the saved text cannot be read.
     */
    public static BroadcastInfoData getFromLocal(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp == null) {
            return null;
        }
        String json = sp.getString(KEY_SETTING, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // A corrupt or incompatible saved string is logged and treated as nothing saved, so
            // callers only have to handle null.
            return JSON.parseObject(json, BroadcastInfoData.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the settings; null removes them.
     */
    public static void saveToLocal(BroadcastInfoData data, Context context) {
        SharedPreferences sp = prefs(context);
        if (sp == null) {
            return;
        }
        if (data == null) {
            // apply writes to disk in the background, but later reads from these preferences see
            // the change at once.
            sp.edit().remove(KEY_SETTING).apply();
        } else {
            sp.edit().putString(KEY_SETTING, JSON.toJSONString(data)).apply();
        }
    }

    /**
     * A null context falls back to BaseApplication.context; if that is also unset, loading returns
     * null and saving does nothing.
     */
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
