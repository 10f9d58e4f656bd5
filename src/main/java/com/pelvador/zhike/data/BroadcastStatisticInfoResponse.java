package com.pelvador.zhike.data;

/**
 * Figures of a finished broadcast. The keys are upper case; every value is text ("0" when the
 * server leaves it out). LIVE_TIME is in seconds.
 */
public class BroadcastStatisticInfoResponse {

    public String LIVE_TIME = "0";

    public String CHAT_NUM = "0";

    public String GIVE_LIKE = "0";

    public String USER_TOTAL = "0";

    public String SHARE_NUM = "0";

    public String INVITE_NUM = "0";

    public BroadcastStatisticInfoResponse() {
    }

    public String getLIVE_TIME() {
        return LIVE_TIME;
    }

    public String getCHAT_NUM() {
        return CHAT_NUM;
    }

    public String getGIVE_LIKE() {
        return GIVE_LIKE;
    }

    public String getUSER_TOTAL() {
        return USER_TOTAL;
    }

    public String getSHARE_NUM() {
        return SHARE_NUM;
    }

    public String getINVITE_NUM() {
        return INVITE_NUM;
    }
}
