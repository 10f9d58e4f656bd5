package com.pelvador.zhike.data;

/**
 * A tool or gift payload sent as chat text (reward, gift, GOODS_PUSH, ...).
 */
public class ImChatData {

    public String type;

    public String image_url;

    public String name;

    public String num;

    public String money;

    public String nickname;

    public ImChatData() {
    }

    public String getType() {
        return type;
    }
}
