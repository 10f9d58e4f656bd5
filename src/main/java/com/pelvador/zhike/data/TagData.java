/*
 * A tag parsed from the server that can also travel between Android components as a Parcelable.
 * The parcel constructor must read the fields in exactly the order writeToParcel writes them: id,
 * name, check as one byte, then the four colour ints. A change to one side without the other
 * shifts every later value. check holds the selection state of the form. Since identity is the id
 * alone, neither the check flag nor the colours affect equals.
 */
package com.pelvador.zhike.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A broadcast tag. Two tags are equal when their ids are. The colour fields hold resource ids
 * (a colour for the text, a drawable for the background) for the checked and normal states.
 */
public class TagData implements Parcelable {

    public String id;

    public String name;

    /**
     * Selection state, packed into the parcel as a single byte.
     */
    public boolean check;

    public int textCheckColor;

    public int bgCheckColor;

    public int textNormalColor;

    public int bgNormalColor;

    public TagData() {
    }

    protected TagData(Parcel in) {
        id = in.readString();
        name = in.readString();
        // Any non-zero byte reads back as true; writeToParcel writes only 1 or 0.
        check = in.readByte() != 0;
        textCheckColor = in.readInt();
        bgCheckColor = in.readInt();
        textNormalColor = in.readInt();
        bgNormalColor = in.readInt();
    }

    /**
     * Android rebuilds a TagData, or an array of them, from a parcel through this field.
     */
    public static final Creator<TagData> CREATOR = new Creator<TagData>() {
        @Override
        public TagData createFromParcel(Parcel in) {
            return new TagData(in);
        }

        @Override
        public TagData[] newArray(int size) {
            return new TagData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the parcel constructor: id, name, check, textCheck, bgCheck,
        // textNormal, bgNormal.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte) (check ? 1 : 0));
        dest.writeInt(textCheckColor);
        dest.writeInt(bgCheckColor);
        dest.writeInt(textNormalColor);
        dest.writeInt(bgNormalColor);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getTextCheckColor() {
        return textCheckColor;
    }

    public void setTextCheckColor(int textCheckColor) {
        this.textCheckColor = textCheckColor;
    }

    public int getBgCheckColor() {
        return bgCheckColor;
    }

    public void setBgCheckColor(int bgCheckColor) {
        this.bgCheckColor = bgCheckColor;
    }

    public int getTextNormalColor() {
        return textNormalColor;
    }

    public void setTextNormalColor(int textNormalColor) {
        this.textNormalColor = textNormalColor;
    }

    public int getBgNormalColor() {
        return bgNormalColor;
    }

    public void setBgNormalColor(int bgNormalColor) {
        this.bgNormalColor = bgNormalColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TagData)) {
            return false;
        }
        // A tag with a null id equals only itself. Tags that share an id are equal even when their
        // check state differs, so contains finds a tag whether or not it is selected.
        return id != null && TextUtils.equals(id, ((TagData) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which agrees with equals.
        return id == null ? 0 : id.hashCode();
    }
}
