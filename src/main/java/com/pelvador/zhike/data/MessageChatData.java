/*
 * A chat-list row built by one of four constructors: the text/nick/role forms fill the message,
 * and the id-only form makes a key for finding a row. equals and hashCode use msgId alone, so two
 * rows with the same id count as one whatever their text, sender or images.
 */
package com.pelvador.zhike.data;

import android.text.TextUtils;

import java.util.List;

/**
 * One row of the chat list. Two rows are equal when they carry the same message id; text and role
 * are never null.
 */
public class MessageChatData {

    private String text_content = "";

    private String nickname;

    private String role = "";

    private String msgId;

    private String atData;

    public List<String> images;

    public ImChatData imChatData;

    public MessageChatData() {
    }

    /**
     * Lookup key: equals any row with the same msgId, as needed by indexOf, contains or remove.
     */
    public MessageChatData(String msgId) {
        this.msgId = msgId;
    }

    public MessageChatData(String text, String nick, String role) {
        this.text_content = text == null ? "" : text;
        this.nickname = nick;
        this.role = role == null ? "" : role;
    }

    public MessageChatData(String text, String nick, String role, String msgId, String atData) {
        // Delegates first so the null handling for text and role runs before the id and @-data are
        // set.
        this(text, nick, role);
        this.msgId = msgId;
        this.atData = atData;
    }

    public String getText_content() {
        return text_content;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRole() {
        return role;
    }

    public String getAtData() {
        return atData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MessageChatData)) {
            return false;
        }
        // With a null msgId a row equals only itself, so rows without ids are never merged.
        return msgId != null && TextUtils.equals(msgId, ((MessageChatData) o).msgId);
    }

    @Override
    public int hashCode() {
        return msgId == null ? 0 : msgId.hashCode();
    }
}
