package com.pelvador.zhike.data;

/**
 * The signed-in user, as returned by the login calls.
 */
public class UserResponse {

    public String token;

    public String user_id;

    public String account;

    public String mobile;

    public String nick_name;

    public String avatar;

    public UserResponse() {
    }
}
