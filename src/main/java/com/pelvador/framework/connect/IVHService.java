package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * A client of PelvadorConnectService: one channel joined with one access token. The service hands
 * it the messages of its channel and the state changes of its connections, both on the main
 * thread.
 */
public interface IVHService {

    String getAccessToken();

    String getChannelId();

    /**
     * A message whose "channel" equals getChannelId(), as the JSON text received.
     */
    void onMessage(String json);

    /**
     * @param serverType PelvadorConnectService.SERVER_MSG or PelvadorConnectService.SERVER_CHAT
     */
    void onConnectStateChanged(ConnectServer.State state, int serverType);
}
