/*
 * The live-message side of the replacement server: the SDK API (sdk/init, sdk/join-channel,
 * sdk/update-user, sdk/send-msg, sdk/log), the message server (Socket.IO namespace "/": "join" and
 * "leave" of channels with the connection token in the query, messages as "msg" events) and the
 * chat server (WebSocket /ws/<channel>[/<channel>...], one JSON text frame a message). A message is
 * {channel, service_type, data{type,...}, context{nick_name, role,...}, msg_id, uv}; chats
 * ("service_im") go to the channel's chat sockets, everything else to its message-server members.
 * Callers of the HTTP side hold the State lock; the socket side takes it.
 */
package com.pelvador.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Supplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

class ImServer {

    private final State state;
    private final SocketIoServer io;
    private final Supplier<String> httpUrl;
    private final Supplier<String> wsUrl;
    /** Connection tokens handed out by join-channel and update-user, to the user they were for. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Each channel's unique visitors (user ids of the joins that were not hidden). */
    private final Map<String, Set<String>> visitors = new HashMap<>();
    private final Map<String, Set<WebSocket>> chats = new HashMap<>();
    final List<JSONObject> events = new ArrayList<>();
    final List<JSONObject> logs = new ArrayList<>();

    ImServer(State state, SocketIoServer io, Supplier<String> httpUrl, Supplier<String> wsUrl) {
        this.state = state;
        this.io = io;
        this.httpUrl = httpUrl;
        this.wsUrl = wsUrl;
        io.accept(q -> {
            synchronized (state) {
                return tokens.containsKey(q.get("token"));
            }
        });
        io.on("/", "join", (c, args, ack) -> {
            JSONObject p = args.getJSONObject(0);
            String channel = p.getString("channel");
            c.join(channel);
            synchronized (state) {
                event("join", p);
                if (!p.getBooleanValue("hide")) {
                    visitors.computeIfAbsent(channel, k -> new LinkedHashSet<>()).add(p.getString("third_party_user_id"));
                    post(channel, message("service_online", obj("type", "Join"), p.get("context")));
                }
            }
        });
        io.on("/", "leave", (c, args, ack) -> {
            JSONObject p = args.getJSONObject(0);
            c.leave(p.getString("channel"));
            synchronized (state) {
                event("leave", p);
                post(p.getString("channel"), message("service_online", obj("type", "Leave"), p.get("context")));
            }
        });
    }

    // ---- SDK API (called under the State lock) ----

    Object init(Map<String, String> p) {
        broadcastByToken(p);
        JSONObject r = new JSONObject(true);
        r.put("document_server", httpUrl.get() + "doc/");
        r.put("log_server", httpUrl.get());
        r.put("document_config", obj("ext", JSONArray.parseArray("[\"doc\",\"docx\",\"ppt\",\"pptx\",\"pdf\",\"jpg\",\"png\"]"),
                "maxSize", 20));
        r.put("log_info", obj("app_id", p.get("app_id"), "third_party_user_id", p.get("third_party_user_id")));
        return r;
    }

    /** join-channel and update-user: init's answer plus the message and chat servers and a fresh
     *  connection token for this user. */
    Object joinChannel(Map<String, String> p) {
        channelOf(p);
        JSONObject r = (JSONObject) init(p);
        String token = state.randomHex(16);
        tokens.put(token, p.get("third_party_user_id"));
        r.put("socket_server", wsUrl.get().replaceFirst("^ws", "http"));
        r.put("connection_token", token);
        r.put("nginx_server", wsUrl.get());
        return r;
    }

    /** The IM send: the text with the sender's context, relayed into the channel as a chat. */
    Object sendMsg(Map<String, String> p) {
        JSONObject b = channelOf(p);
        String text = p.get("text") == null ? "" : p.get("text").trim();
        if (text.isEmpty()) {
            throw new ReplacementServer.Fail(400, "消息内容不能为空");
        }
        b.put("chat_num", b.getIntValue("chat_num") + 1);
        return obj("msg_id", post(p.get("channel_id"), message("service_im", obj("type", "text", "text_content", text),
                p.get("context"))));
    }

    Object log(Map<String, String> p) {
        JSONObject r = new JSONObject(true);
        r.putAll(p);
        r.put("data", parse(p.get("data")));
        logs.add(r);
        return new JSONObject();
    }

    private JSONObject broadcastByToken(Map<String, String> p) {
        for (JSONObject b : state.broadcasts.values()) {
            if (b.getString("access_token").equals(p.get("access_token"))) {
                return b;
            }
        }
        throw new ReplacementServer.Fail(10401, "access_token无效");
    }

    private JSONObject channelOf(Map<String, String> p) {
        JSONObject b = broadcastByToken(p);
        if (!b.getString("channel_room").equals(p.get("channel_id"))) {
            throw new ReplacementServer.Fail(10402, "频道不存在");
        }
        return b;
    }

    // ---- messages (called under the State lock) ----

    /** A message of this service type with its data and context (JSON text or object). */
    JSONObject message(String serviceType, JSONObject data, Object context) {
        return obj("service_type", serviceType, "data", data, "context", parse(context));
    }

    /** Sends a message into a channel, filling in channel, msg_id and uv when absent; returns its
     *  msg_id. */
    String post(String channel, JSONObject m) {
        m.put("channel", channel);
        if (!m.containsKey("msg_id")) {
            m.put("msg_id", "m" + (++state.msgSeq));
        }
        if (!m.containsKey("uv")) {
            Set<String> v = visitors.get(channel);
            m.put("uv", v == null ? 0 : v.size());
        }
        if ("service_im".equals(m.getString("service_type"))) {
            String text = m.toJSONString();
            for (WebSocket ws : chats.getOrDefault(channel, new LinkedHashSet<>())) {
                ws.send(text);
            }
        } else {
            io.broadcast("/", channel, "msg", m);
        }
        return m.getString("msg_id");
    }

    private void event(String name, JSONObject p) {
        JSONObject e = obj("event", name);
        e.putAll(p);
        events.add(e);
    }

    int chatSockets(String channel) {
        Set<WebSocket> set = chats.get(channel);
        return set == null ? 0 : set.size();
    }

    /** Closes every chat socket, as a dropped network would. */
    void dropChats() {
        for (Set<WebSocket> set : chats.values()) {
            for (WebSocket ws : set) {
                ws.cancel();
            }
            set.clear();
        }
    }

    // ---- chat server ----

    boolean handles(RecordedRequest request) {
        return request.getPath().startsWith("/ws/");
    }

    MockResponse dispatch(RecordedRequest request) {
        List<String> channels = new ArrayList<>(request.getRequestUrl().pathSegments());
        channels.remove(0);
        channels.remove("");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (state) {
                    for (String channel : channels) {
                        chats.computeIfAbsent(channel, k -> new CopyOnWriteArraySet<>()).add(ws);
                    }
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                JSONObject m = JSON.parseObject(text);
                synchronized (state) {
                    post(m.containsKey("channel") ? m.getString("channel") : channels.get(0), m);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                closed(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                closed(ws);
            }

            private void closed(WebSocket ws) {
                synchronized (state) {
                    for (String channel : channels) {
                        chats.getOrDefault(channel, new LinkedHashSet<>()).remove(ws);
                    }
                }
            }
        });
    }

    private static Object parse(Object text) {
        if (!(text instanceof String)) {
            return text;
        }
        try {
            return JSON.parse((String) text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
