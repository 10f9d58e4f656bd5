/*
 * Stands in for the RTC media server of the no-delay live: its signalling on the "/rtc" namespace
 * of the Socket.IO server (the protocol SignalingChannel documents), the SDK API calls the
 * interactive module makes (sdk/rtc-init, sdk/broadcast-room) and the log host its reports go to.
 * There is no media: a room knows its members and the descriptions of its streams, acknowledges
 * requests, tells the other members of added, removed and updated streams, and reports each
 * published stream as mixed at once.
 */
package com.pelvador.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public class RtcSignaling {

    static final String NSP = "/rtc";
    /** Path of the log host that sdk/rtc-init names; the monitor reports go to "/monitor". */
    static final String LOG_PATH = "rtc/log";

    private final SocketIoServer io;
    private final State state;
    private final Supplier<String> httpBase;
    private final Supplier<String> wsBase;
    /** Joined sockets: room id and user id of each. */
    private final Map<SocketIoServer.Client, String[]> members = new LinkedHashMap<>();
    /** Streams by id, each a StreamInfo plus the server's "room", "owner" and "options". */
    private final Map<String, JSONObject> streams = new LinkedHashMap<>();
    /** The socket that published each stream. */
    private final Map<String, SocketIoServer.Client> publishers = new LinkedHashMap<>();
    private final List<JSONObject> logs = new ArrayList<>();
    /** Stream ids stay unique across server instances, as the reporters key their reports by them. */
    private static final AtomicLong STREAM_SEQ = new AtomicLong(710000);

    RtcSignaling(SocketIoServer io, State state, Supplier<String> httpBase, Supplier<String> wsBase) {
        this.io = io;
        this.state = state;
        this.httpBase = httpBase;
        this.wsBase = wsBase;
        io.accept(q -> {
            synchronized (state) {
                JSONObject b = byRoom(q.get("room_id"));
                return b != null && b.getString("access_token").equals(q.get("access_token"));
            }
        });
        io.on(NSP, "join", (c, a, ack) -> locked(() -> join(c, a.getJSONObject(0), ack)));
        io.on(NSP, "publish", (c, a, ack) -> locked(() -> publish(c, a.getJSONObject(0), ack)));
        io.on(NSP, "unpublish", (c, a, ack) -> locked(() -> unpublish(c, a.getJSONObject(0), ack)));
        io.on(NSP, "subscribe", (c, a, ack) -> locked(() -> reply(ack, stream(c, a.getJSONObject(0), "stream_id"))));
        io.on(NSP, "muteStream", (c, a, ack) -> locked(() -> mute(c, a.getJSONObject(0), ack)));
        io.on(NSP, "switchDualStream", (c, a, ack) -> locked(() -> reply(ack, stream(c, a.getJSONObject(0), "stream_id"))));
        io.on(NSP, "setMixLayoutMainScreen", (c, a, ack) -> locked(() -> reply(ack, stream(c, a.getJSONObject(0), "screen_id"))));
        io.onDisconnect(NSP, c -> locked(() -> leave(c)));
    }

    // ---- for tests ----

    /** Copies of the streams published in a room (StreamInfo plus "owner" user id and "options"). */
    public List<JSONObject> streams(String roomId) {
        synchronized (state) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject s : streams.values()) {
                if (s.getString("room").equals(roomId)) {
                    out.add(State.copy(s));
                }
            }
            return out;
        }
    }

    /** The reports the log host received, oldest first: path, k and the decoded token. */
    public List<JSONObject> logs() {
        synchronized (state) {
            return new ArrayList<>(logs);
        }
    }

    // ---- SDK API (called under the state lock) ----

    Object rtcInit(Map<String, String> p, JSONObject u) {
        room(p);
        JSONObject data = new JSONObject(true);
        data.put("signaling_url", wsBase.get().replaceFirst("^ws", "http") + NSP);
        data.put("log_info", new JSONObject(true).fluentPut("host", httpBase.get() + LOG_PATH));
        return data;
    }

    /** Starts (1) or stops (2) the bypass broadcast, recorded in the broadcast's "rtc_broadcasts". */
    Object broadcastRoom(Map<String, String> p, JSONObject u) {
        JSONObject b = room(p);
        String status = p.get("status");
        if (!"1".equals(status) && !"2".equals(status)) {
            throw new ReplacementServer.Fail(400, "参数错误");
        }
        JSONObject entry = new JSONObject(true).fluentPut("status", Integer.parseInt(status));
        if (p.get("layout") != null) {
            entry.put("layout", JSON.parseObject(p.get("layout")));
        }
        if (!b.containsKey("rtc_broadcasts")) {
            b.put("rtc_broadcasts", new JSONArray());
        }
        b.getJSONArray("rtc_broadcasts").add(entry);
        return entry;
    }

    /** A report to the log host: path, k and the other parameters, the token decoded from Base64 JSON. */
    Object log(Map<String, String> p, JSONObject u) {
        return record(LOG_PATH, p);
    }

    /** A report to the monitor URL that LogReport derives from the log host: "/monitor" on it. */
    Object monitor(Map<String, String> p, JSONObject u) {
        return record("monitor", p);
    }

    private Object record(String path, Map<String, String> p) {
        JSONObject r = new JSONObject(true).fluentPut("path", path);
        r.putAll(p);
        String token = p.getOrDefault("token", "");
        r.put("token", JSON.parseObject(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8)));
        logs.add(r);
        return new JSONObject();
    }

    private JSONObject room(Map<String, String> p) {
        JSONObject b = byRoom(p.get("room_id"));
        if (b == null || !b.getString("access_token").equals(p.get("access_token"))) {
            throw new ReplacementServer.Fail(403, "房间不存在或令牌无效");
        }
        return b;
    }

    private JSONObject byRoom(String roomId) {
        for (JSONObject b : state.broadcasts.values()) {
            if (b.getString("hd_room").equals(roomId)) {
                return b;
            }
        }
        return null;
    }

    // ---- signalling (under the state lock) ----

    private void locked(Runnable r) {
        synchronized (state) {
            r.run();
        }
    }

    private void join(SocketIoServer.Client c, JSONObject p, SocketIoServer.Ack ack) {
        JSONObject b = byRoom(p.getString("room_id"));
        if (b == null || !b.getString("access_token").equals(p.getString("access_token"))) {
            reply(ack, 403, "房间不存在或令牌无效", null);
            return;
        }
        if ("FINISH".equals(b.getString("status")) || "PLAYBACK".equals(b.getString("status"))) {
            reply(ack, 400, "直播已结束", null);
            return;
        }
        String roomId = b.getString("hd_room");
        JSONObject user = p.getJSONObject("user") == null ? new JSONObject() : p.getJSONObject("user");
        String userId = user.getString("join_uid") == null ? c.id() : user.getString("join_uid");
        c.join(roomId);
        members.put(c, new String[]{roomId, userId});
        JSONArray users = new JSONArray();
        for (String[] m : members.values()) {
            if (m[0].equals(roomId)) {
                users.add(new JSONObject(true).fluentPut("id", m[1]));
            }
        }
        JSONArray infos = new JSONArray();
        for (JSONObject s : streams.values()) {
            if (s.getString("room").equals(roomId)) {
                infos.add(info(s));
            }
        }
        reply(ack, 200, "ok", new JSONObject(true).fluentPut("user_id", userId).fluentPut("members", users)
                .fluentPut("streams", infos).fluentPut("attributes", new JSONObject()));
    }

    private void publish(SocketIoServer.Client c, JSONObject p, SocketIoServer.Ack ack) {
        String[] m = members.get(c);
        if (m == null) {
            reply(ack, 403, "未加入房间", null);
            return;
        }
        JSONObject options = p.getJSONObject("options") == null ? new JSONObject() : p.getJSONObject("options");
        String id = String.valueOf(STREAM_SEQ.incrementAndGet());
        JSONObject s = new JSONObject(true);
        s.put("id", id);
        s.put("user", new JSONObject(true).fluentPut("id", m[1]).fluentPut("attributes", p.getString("user_attributes")));
        s.put("streamType", options.getIntValue("streamType"));
        s.put("attributes", p.getString("attributes"));
        s.put("muteStream", options.containsKey("muteStream") ? options.getJSONObject("muteStream")
                : new JSONObject(true).fluentPut("audio", false).fluentPut("video", false));
        if (options.containsKey("simulcast")) {
            s.put("simulcast", options.getJSONObject("simulcast"));
        }
        s.put("room", m[0]);
        s.put("owner", m[1]);
        s.put("options", options);
        streams.put(id, s);
        publishers.put(id, c);
        reply(ack, 200, "ok", new JSONObject(true).fluentPut("stream_id", id));
        others(c, "addStream", info(s));
        io.broadcast(NSP, m[0], "streamMixed", new JSONObject(true).fluentPut("room_id", m[0]).fluentPut("stream_id", id));
    }

    private void unpublish(SocketIoServer.Client c, JSONObject p, SocketIoServer.Ack ack) {
        JSONObject s = stream(c, p, "stream_id");
        if (s != null && publishers.get(s.getString("id")) != c) {
            reply(ack, 403, "不能停止他人的流", null);
            return;
        }
        if (reply(ack, s)) {
            remove(c, s);
        }
    }

    private void mute(SocketIoServer.Client c, JSONObject p, SocketIoServer.Ack ack) {
        JSONObject s = stream(c, p, "stream_id");
        if (!reply(ack, s) || publishers.get(s.getString("id")) != c) {
            return;
        }
        s.put("muteStream", p.getJSONObject("muteStream"));
        others(c, "updateStream", new JSONObject(true).fluentPut("stream_id", s.getString("id"))
                .fluentPut("muteStream", s.getJSONObject("muteStream")));
    }

    private void leave(SocketIoServer.Client c) {
        String[] m = members.get(c);
        if (m == null) {
            return;
        }
        for (JSONObject s : new ArrayList<>(streams.values())) {
            if (publishers.get(s.getString("id")) == c) {
                remove(c, s);
            }
        }
        members.remove(c);
    }

    private void remove(SocketIoServer.Client c, JSONObject s) {
        streams.remove(s.getString("id"));
        publishers.remove(s.getString("id"));
        others(c, "removeStream", new JSONObject(true).fluentPut("stream_id", s.getString("id")));
    }

    /** The stream that p[key] names in the caller's room, or null. */
    private JSONObject stream(SocketIoServer.Client c, JSONObject p, String key) {
        String[] m = members.get(c);
        JSONObject s = streams.get(p.getString(key));
        return m != null && s != null && s.getString("room").equals(m[0]) ? s : null;
    }

    private void others(SocketIoServer.Client from, String event, JSONObject data) {
        String[] m = members.get(from);
        for (SocketIoServer.Client c : m == null ? new ArrayList<SocketIoServer.Client>() : io.clients(NSP, m[0])) {
            if (c != from) {
                c.emit(event, data);
            }
        }
    }

    private static JSONObject info(JSONObject s) {
        JSONObject i = State.copy(s);
        i.remove("room");
        i.remove("owner");
        i.remove("options");
        return i;
    }

    /** Acknowledges with the stream's info, or 404 when there is no such stream; true if found. */
    private static boolean reply(SocketIoServer.Ack ack, JSONObject s) {
        if (s == null) {
            reply(ack, 404, "流不存在", null);
            return false;
        }
        reply(ack, 200, "ok", info(s));
        return true;
    }

    private static void reply(SocketIoServer.Ack ack, int code, String msg, Object data) {
        if (ack != null) {
            ack.send(new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg)
                    .fluentPut("data", data == null ? new JSONObject() : data));
        }
    }
}
