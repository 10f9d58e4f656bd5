// Stand-in for the unavailable library Boxing (com.bilibili.boxing / boxing_impl): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.bilibili.boxing.model.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the picker picks. Only single-image picking exists here.
 */
public class BoxingConfig implements Parcelable {

    public enum Mode {
        SINGLE_IMG
    }

    private final Mode mMode;

    public BoxingConfig(Mode mode) {
        this.mMode = mode == null ? Mode.SINGLE_IMG : mode;
    }

    public Mode getMode() {
        return mMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMode.name());
    }

    public static final Creator<BoxingConfig> CREATOR = new Creator<BoxingConfig>() {
        @Override
        public BoxingConfig createFromParcel(Parcel source) {
            Mode mode;
            try {
                mode = Mode.valueOf(source.readString());
            } catch (Exception e) {
                mode = Mode.SINGLE_IMG;
            }
            return new BoxingConfig(mode);
        }

        @Override
        public BoxingConfig[] newArray(int size) {
            return new BoxingConfig[size];
        }
    };
}
