// Stand-in for the unavailable library Boxing (com.bilibili.boxing / boxing_impl): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.bilibili.boxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.bilibili.boxing.model.config.BoxingConfig;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.model.entity.impl.ImageMedia;

import java.util.ArrayList;

/**
 * Starts the picker activity with a config and reads what it picked.
 *
 * <p>The picker gets the config as the Parcelable extra {@link #EXTRA_CONFIG} and returns the
 * picked file paths as the String ArrayList extra {@link #EXTRA_RESULT}.
 */
public class Boxing {
    /** Intent extra (Parcelable BoxingConfig) given to the picker. */
    public static final String EXTRA_CONFIG = "boxing_config";
    /** Result extra (ArrayList of String paths) returned by the picker. */
    public static final String EXTRA_RESULT = "boxing_result";

    private final BoxingConfig mConfig;
    private Intent mIntent;

    private Boxing(BoxingConfig config) {
        this.mConfig = config;
    }

    public static Boxing of(BoxingConfig config) {
        return new Boxing(config);
    }

    /** Targets the picker activity class. */
    public Boxing withIntent(Context context, Class<?> cls) {
        mIntent = new Intent(context, cls);
        if (mConfig != null) {
            mIntent.putExtra(EXTRA_CONFIG, mConfig);
        }
        return this;
    }

    /** Starts the picker for a result delivered to activity.onActivityResult(requestCode, ...). */
    public void start(Activity activity, int requestCode) {
        if (mIntent == null) {
            throw new IllegalStateException("withIntent must be called before start");
        }
        activity.startActivityForResult(mIntent, requestCode);
    }

    /** The picked media (images), in order; empty when the intent holds none. */
    public static ArrayList<BaseMedia> getResult(@Nullable Intent data) {
        ArrayList<BaseMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        ArrayList<String> paths = data.getStringArrayListExtra(EXTRA_RESULT);
        if (paths == null) {
            return result;
        }
        for (String path : paths) {
            if (path != null) {
                result.add(new ImageMedia(path));
            }
        }
        return result;
    }
}
