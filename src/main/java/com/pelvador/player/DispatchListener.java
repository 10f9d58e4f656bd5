package com.pelvador.player;

/**
 * Receives what LocalDispatch learns from the dispatch switch.
 */
public interface DispatchListener {

    /**
     * The switch asked the player to stop.
     */
    void onStop();

    /**
     * @param event one of Constants.Event, for example EVENT_DPI_CHANGED or EVENT_DPI_LIST
     * @param msg   the event's text, for example the resolution in use or the resolution list
     * @param url   the play address for EVENT_DPI_CHANGED, otherwise ""
     */
    void onEvent(int event, String msg, String url);
}
