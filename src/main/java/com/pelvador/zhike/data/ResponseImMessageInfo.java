package com.pelvador.zhike.data;

/**
 * One message from the IM channel. data and context are JSON text; when the server sends them as
 * objects, fastjson stores their text.
 */
public class ResponseImMessageInfo {

    private String data;

    private String context;

    /**
     * "service_im" for chat, "service_custom" for tool and room events.
     */
    private String service_type;

    private String channel;

    private String msg_id;

    /**
     * Current view count of the room (0 when absent).
     */
    private int uv;

    public ResponseImMessageInfo() {
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public int getUv() {
        return uv;
    }

    public void setUv(int uv) {
        this.uv = uv;
    }
}
