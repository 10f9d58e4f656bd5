/*
 * Callback through which a dialog sends a plain-text chat message, as CardDialog does after a
 * push.
 */
package com.pelvador.zhike.module.broadcast.widget;

public interface ISendMsg {
    void sendMsg(String text);
}
