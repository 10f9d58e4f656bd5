/*
 * Common contract for both server connections: a three-value State, an EventCallback for state
 * changes and text messages, and connect, disconnect and state queries.
 */
package com.pelvador.message;

public interface ConnectServer {
    enum State {
        STATE_CONNECTED,
        STATE_CONNECTIONG,
        STATE_DISCONNECT
    }

    interface EventCallback {
        void onStateChanged(State state);

        void onMsg(String msg);
    }

    void connect(String url);

    void disconnect();

    void disconnectForce();

    void setEventCallback(EventCallback callback);

    State getState();

}
