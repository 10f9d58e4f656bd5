package com.pelvador.player;

/**
 * Callbacks of a player or pusher.
 */
public interface VHPlayerListener {

    void onStateChanged(Constants.State state);

    /**
     * @param event one of Constants.Event
     */
    void onEvent(int event, String msg);

    /**
     * @param type what failed, for example Constants.ErrorCode.ERROR_PUSH
     * @param code why it failed, for example Constants.ErrorCode.ERROR_PARAM
     */
    void onError(int type, int code, String msg);
}
