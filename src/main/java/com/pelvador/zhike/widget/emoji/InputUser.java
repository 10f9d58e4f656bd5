package com.pelvador.zhike.widget.emoji;

/**
 * The user a message is addressed to (an @-mention): id and nickname.
 */
public class InputUser {

    private String id;
    private String nickName;

    public InputUser(String id, String nickName) {
        this.id = id;
        this.nickName = nickName;
    }

    public String getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }
}
