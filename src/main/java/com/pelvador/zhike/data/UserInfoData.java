/*
 * An immutable set of user fields that toString turns into one JSON object keyed by snake_case
 * names. The constructor keeps null values as they are; they are swapped for "" only when the text
 * is built, so a missing value still appears as a key.
 */
package com.pelvador.zhike.data;

import com.alibaba.fastjson.JSONObject;

/**
 * The user as the SDK announces it in the room; toString gives the JSON object text.
 */
public class UserInfoData {

    private final String third_party_user_id;

    private final String nick_name;

    private final String avatar;

    private final String role;

    private final String role_type;

    private final String device_type;

    private final String device_status;

    /**
     * The parameters map in order to the fields, with userId going to third_party_user_id.
     * Swapping two string arguments still compiles but swaps the values.
     */
    public UserInfoData(String userId, String nickName, String avatar, String role,
                        String roleType, String deviceType, String deviceStatus) {
        this.third_party_user_id = userId;
        this.nick_name = nickName;
        this.avatar = avatar;
        this.role = role;
        this.role_type = roleType;
        this.device_type = deviceType;
        this.device_status = deviceStatus;
    }

    /**
     * {"third_party_user_id","nick_name","avatar","role","role_type","device_type",
     * "device_status"}; a null value is written as "".
     */
    @Override
    public String toString() {
        // The true flag asks fastjson for an ordered map, so keys come out in the order they are
        // put, with third_party_user_id first and device_status last.
        JSONObject json = new JSONObject(true);
        json.put("third_party_user_id", orEmpty(third_party_user_id));
        json.put("nick_name", orEmpty(nick_name));
        json.put("avatar", orEmpty(avatar));
        json.put("role", orEmpty(role));
        json.put("role_type", orEmpty(role_type));
        json.put("device_type", orEmpty(device_type));
        json.put("device_status", orEmpty(device_status));
        return json.toJSONString();
    }

    /**
     * Keeps a key's value a string, so no entry in the object is null.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
