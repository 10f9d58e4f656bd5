/*
 * Stands in for the app's server, which can't be had here. It serves every path of the app's
 * IApiModel from in-memory state seeded by stubs/server/data.json, plus the help and privacy pages,
 * uploaded images and the play-address dispatch, and, through ImServer, the SDK API ("sdk/...")
 * with the live-message servers on the WebSocket endpoints of a MockWebServer (wsUrl()). It also
 * shows what an out-of-band channel would give a person or a test: the SMS codes it "delivers"
 * (stdout and GET dev/sms?mobile=), messages posted into a channel as the viewers or the console
 * would send them (post, POST dev/post with channel and msg) and the state a test needs to check.
 */
package com.pelvador.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ReplacementServer {

    /** Code of ordinary refusals (bad input, wrong state); the app shows their msg. */
    private static final int ERR = 400;
    private static final String APP = "api/app/";

    private interface Handler {
        Object handle(Map<String, String> p, JSONObject user);
    }

    /** A refusal: becomes the envelope's code and msg. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final State state;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    /** The WebSocket endpoints (the JDK server has none): Socket.IO at /socket.io/. */
    private final MockWebServer sockets = new MockWebServer();
    /** Socket.IO server of the WebSocket endpoints; other users mount their own namespaces on it. */
    final SocketIoServer io = new SocketIoServer("/socket.io/");
    /** The no-delay live's RTC server: signalling on io's "/rtc", the SDK's RTC calls, its log host. */
    public RtcSignaling rtc;
    /** The SDK API, message server (namespace "/" of io) and chat server (/ws/). */
    private final ImServer im;

    private ReplacementServer(int port, File data) throws IOException {
        state = new State(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        im = new ImServer(state, io, this::url, this::wsUrl);
        sockets.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (io.handles(request)) {
                    return io.dispatch(request);
                }
                if (im.handles(request)) {
                    return im.dispatch(request);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        routes();
    }

    public static ReplacementServer start(int port) {
        try {
            ReplacementServer s = new ReplacementServer(port, dataFile());
            s.http.start();
            s.sockets.start(InetAddress.getByName("127.0.0.1"), 0);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Base of the WebSocket endpoints, "ws://127.0.0.1:<port>" (no slash at the end). */
    public String wsUrl() {
        return "ws://127.0.0.1:" + sockets.getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            sockets.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Replacement server at " + s.url() + ", WebSocket endpoints at " + s.wsUrl());
        Thread.currentThread().join();
    }

    // ---- what an out-of-band channel would give (for tests and people) ----

    /** The last SMS code "delivered" to this mobile, or null. */
    public String lastCode(String mobile) {
        synchronized (state) {
            return state.lastCodes.get(mobile);
        }
    }

    /** Copy of a broadcast's whole state (ActivityBean keys plus gag, qa_show, counters, lists,
     *  started_at/ended_at in ms, live_method), or null. */
    public JSONObject broadcast(String id) {
        synchronized (state) {
            return State.copy(state.broadcasts.get(id));
        }
    }

    /** Copy of one element of a broadcast's list: kind "goods", "cards", "naires" or "questions". */
    public JSONObject find(String kind, String activityId, String id) {
        synchronized (state) {
            JSONObject b = state.broadcasts.get(activityId);
            return b == null ? null : State.copy(State.item(b, kind, id));
        }
    }

    /** The tool/facility-info reports received, oldest first (token left out, user_id added). */
    public List<JSONObject> reports() {
        synchronized (state) {
            return new ArrayList<>(state.reports);
        }
    }

    /** The chat messages received by user/send-msg for a broadcast, oldest first (each is also
     *  relayed into the broadcast's channel). */
    public List<JSONObject> messages(String activityId) {
        synchronized (state) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject m : state.messages) {
                if (m.getString("activity_id").equals(activityId)) {
                    list.add(m);
                }
            }
            return list;
        }
    }

    /** Signs the account in as account-login would and returns its UserResponse (with a new token). */
    public JSONObject signIn(String account) {
        synchronized (state) {
            JSONObject host = state.hostBy("account", account);
            return host == null ? null : userResponse(host);
        }
    }

    /** Sends a message into a channel as the viewers or the console would (the shape of
     *  ImServer's messages; channel, msg_id and uv are filled in when absent); returns its msg_id.
     *  Also POST dev/post with channel and msg. */
    public String post(String channel, String json) {
        synchronized (state) {
            return im.post(channel, JSON.parseObject(json));
        }
    }

    /** The "join" and "leave" requests the message server received, oldest first: their fields
     *  plus "event". */
    public List<JSONObject> imEvents() {
        synchronized (state) {
            return new ArrayList<>(im.events);
        }
    }

    /** The sdk/log collections received, oldest first (form fields, data parsed). */
    public List<JSONObject> logs() {
        synchronized (state) {
            return new ArrayList<>(im.logs);
        }
    }

    /** How many message-server sockets and chat sockets are on a channel. */
    public int[] online(String channel) {
        synchronized (state) {
            return new int[]{io.clients("/", channel).size(), im.chatSockets(channel)};
        }
    }

    /** Drops every message-server and chat connection, as a network failure would. */
    public void dropConnections() {
        for (SocketIoServer.Client c : io.clients("/", null)) {
            c.disconnect();
        }
        synchronized (state) {
            im.dropChats();
        }
    }

    // ---- HTTP ----

    private static File dataFile() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) {
            return new File(prop);
        }
        File f = new File("stubs/server/data.json");
        if (f.isFile()) {
            return f;
        }
        try {
            File dir = new File(ReplacementServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                File c = new File(dir, "stubs/server/data.json");
                if (c.isFile()) {
                    return c;
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        throw new IllegalStateException("stubs/server/data.json not found (set -Dstubserver.data=...)");
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            Map<String, String> p = params(ex);
            if (path.startsWith("upload/")) {
                byte[] img;
                synchronized (state) {
                    img = state.uploads.get(path);
                }
                if (img == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    boolean png = img.length > 3 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
                    send(ex, 200, png ? "image/png" : "image/jpeg", img);
                }
                return;
            }
            if (path.equals("page/privacy") || path.equals("page/help")) {
                send(ex, 200, "text/html; charset=utf-8", page(path.endsWith("privacy")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Handler h = routes.get(path);
            JSONObject env = new JSONObject(true);
            if (h == null) {
                env.put("code", 404);
                env.put("msg", "接口不存在: " + path);
                env.put("data", null);
                sendJson(ex, 404, env);
                return;
            }
            int code = 200;
            String msg = path.equals("dispatch") ? "ok" : "success";
            Object data;
            synchronized (state) {
                try {
                    JSONObject user = state.userByToken(p.get("token"));
                    if (user == null && !open.contains(path)) {
                        throw new Fail(10030, "请重新登录");
                    }
                    data = h.handle(p, user);
                } catch (Fail f) {
                    code = f.code;
                    msg = f.getMessage();
                    data = null;
                }
            }
            env.put("code", code);
            env.put("msg", msg);
            env.put("data", data);
            sendJson(ex, 200, env);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JSONObject env = new JSONObject(true);
            env.put("code", 500);
            env.put("msg", "服务器错误: " + e);
            env.put("data", null);
            sendJson(ex, 500, env);
        } finally {
            ex.close();
        }
    }

    /** Query string and form body, URL-decoded and merged (body wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (buf.size() > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
            parseForm(new String(buf.toByteArray(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            if (!k.isEmpty()) {
                p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject env) throws IOException {
        String json = JSON.toJSONString(env, SerializerFeature.WriteMapNullValue);
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String page(boolean privacy) {
        String title = privacy ? "隐私协议" : "帮助";
        String body = privacy
                ? "<p>我们仅在提供直播服务所必需的范围内收集账号、设备与直播数据，不会向第三方出售您的个人信息。</p>"
                : "<p>1. 使用账号密码或手机验证码登录。</p><p>2. 在列表中选择直播或扫码进入直播间。</p><p>3. 点击开始直播，结束时可选择是否生成回放。</p>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    // ---- routes ----

    private void route(String path, boolean needsUser, Handler h) {
        routes.put(path, h);
        if (!needsUser) {
            open.add(path);
        }
    }

    private void routes() {
        rtc = new RtcSignaling(io, state, this::url, this::wsUrl);
        route("sdk/rtc-init", false, rtc::rtcInit);
        route("sdk/broadcast-room", false, rtc::broadcastRoom);
        route(RtcSignaling.LOG_PATH, false, rtc::log);
        route("monitor", false, rtc::monitor);
        route(APP + "user/account-login", false, this::accountLogin);
        route(APP + "user/send-code", false, this::sendCode);
        route(APP + "user/mobile-login", false, this::mobileLogin);
        route(APP + "user/signout", true, (p, u) -> {
            state.tokens.remove(p.get("token"));
            return new JSONObject();
        });
        route(APP + "activity/list", true, this::activityList);
        route(APP + "live/get-live-permit", true, (p, u) -> {
            requireMayLive(u);
            return obj("may_live", "Y");
        });
        route(APP + "activity/host-info", true, (p, u) -> info(p, true));
        route(APP + "activity/index", true, (p, u) -> info(p, false));
        route(APP + "activity/get-activity-detail", true, (p, u) -> State.activity(broadcast(p)));
        route(APP + "activity/add", true, this::addActivity);
        route(APP + "activity/get-delay-status", true,
                (p, u) -> obj("status", u.getBooleanValue("can_no_delay") ? "Y" : "N"));
        route(APP + "activity/text-image", true, this::textImage);
        route(APP + "tags/list", true, (p, u) -> State.copy(state.tags));
        route("api/initiator/tool/get-question-status", true,
                (p, u) -> obj("show", broadcast(p).getBooleanValue("qa_show") ? "1" : "0"));
        route(APP + "live/start-live", true, this::startLive);
        route(APP + "tool/facility-info", true, this::facilityInfo);
        route(APP + "activity/stop-live", true, this::stopLive);
        route(APP + "activity/get-data", true, this::getData);
        route(APP + "user/send-msg", true, this::sendMsg);
        route(APP + "user/gag-all", true, this::gagAll);
        route(APP + "tool/goods-list", true, (p, u) -> pageObj(p, broadcast(p).getJSONArray("goods")));
        route(APP + "tool/goods-push", true, this::goodsPush);
        route(APP + "tool/goods-added", true, this::goodsAdded);
        route(APP + "tool/goods-top", true, this::goodsTop);
        route(APP + "tool/recommend-card-list", true, (p, u) -> pageObj(p, broadcast(p).getJSONArray("cards")));
        route(APP + "tool/recommend-card-push", true, this::cardPush);
        route(APP + "tool/list-naire", true, (p, u) -> page(p, broadcast(p).getJSONArray("naires")));
        route(APP + "tool/send-naire", true, this::sendNaire);
        route(APP + "live/question-list", true, this::questionList);
        route(APP + "tool/change", true, this::changeQa);
        route(APP + "tool/deal", true, this::dealQuestion);
        route("dispatch", false, this::dispatch);
        route("sdk/init", false, (p, u) -> im.init(p));
        route("sdk/join-channel", false, (p, u) -> im.joinChannel(p));
        route("sdk/update-user", false, (p, u) -> im.joinChannel(p));
        route("sdk/send-msg", false, (p, u) -> im.sendMsg(p));
        route("sdk/log", false, (p, u) -> im.log(p));
        route("dev/post", false, (p, u) -> {
            JSONObject m = p.get("msg") == null ? null : JSON.parseObject(p.get("msg"));
            if (m == null || trim(p.get("channel")).isEmpty()) {
                throw new Fail(ERR, "缺少channel或msg参数");
            }
            return obj("msg_id", im.post(trim(p.get("channel")), m));
        });
        route("dev/sms", false, (p, u) -> {
            String code = state.lastCodes.get(p.get("mobile"));
            if (code == null) {
                throw new Fail(404, "没有发往该手机号的验证码");
            }
            return obj("mobile", p.get("mobile"), "code", code);
        });
    }

    // ---- users ----

    private JSONObject userResponse(JSONObject host) {
        String token = state.randomHex(16);
        state.tokens.put(token, host.getString("user_id"));
        JSONObject r = obj("token", token, "user_id", host.getString("user_id"), "account", host.getString("account"));
        r.put("mobile", host.getString("mobile"));
        r.put("nick_name", host.getString("nick_name"));
        r.put("avatar", host.getString("avatar"));
        return r;
    }

    private Object accountLogin(Map<String, String> p, JSONObject u) {
        JSONObject host = state.hostBy("account", p.get("account"));
        if (host == null || !host.getString("password").equals(p.get("password"))) {
            throw new Fail(ERR, "账号或密码错误");
        }
        return userResponse(host);
    }

    private Object sendCode(Map<String, String> p, JSONObject u) {
        String mobile = p.get("mobile");
        if (state.hostBy("mobile", mobile) == null) {
            throw new Fail(ERR, "该手机号未注册");
        }
        String code = String.format("%06d", state.random.nextInt(1000000));
        state.pendingCodes.put(mobile, code);
        state.lastCodes.put(mobile, code);
        System.out.println("[SMS gateway] to " + mobile + ": 您的登录验证码是 " + code);
        return obj("mobile", mobile);
    }

    private Object mobileLogin(Map<String, String> p, JSONObject u) {
        String mobile = p.get("mobile");
        JSONObject host = state.hostBy("mobile", mobile);
        if (host == null) {
            throw new Fail(ERR, "该手机号未注册");
        }
        String code = state.pendingCodes.get(mobile);
        if (code == null || !code.equals(p.get("code"))) {
            throw new Fail(ERR, "验证码错误");
        }
        state.pendingCodes.remove(mobile);
        return userResponse(host);
    }

    private static void requireMayLive(JSONObject u) {
        if (!u.getBooleanValue("may_live")) {
            throw new Fail(403, "当前账号暂无直播权限");
        }
    }

    // ---- broadcasts ----

    private JSONObject broadcast(Map<String, String> p) {
        JSONObject b = state.broadcasts.get(p.get("activity_id"));
        if (b == null) {
            throw new Fail(ERR, "活动不存在");
        }
        return b;
    }

    private JSONObject owned(Map<String, String> p, JSONObject u) {
        JSONObject b = broadcast(p);
        if (!b.getString("user_id").equals(u.getString("user_id"))) {
            throw new Fail(403, "无权操作该活动");
        }
        return b;
    }

    private Object activityList(Map<String, String> p, JSONObject u) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject b : state.broadcasts.values()) {
            if (b.getString("user_id").equals(u.getString("user_id"))) {
                mine.add(b);
            }
        }
        Collections.sort(mine, (a, b) -> Long.compare(b.getLongValue("id"), a.getLongValue("id")));
        JSONArray all = new JSONArray();
        for (JSONObject b : mine) {
            all.add(State.activity(b));
        }
        return pageObj(p, all);
    }

    private Object info(Map<String, String> p, boolean scan) {
        JSONObject b = broadcast(p);
        if (scan && "LIVING".equals(b.getString("status"))) {
            throw new Fail(800090, "正在直播中，请勿重复扫描");
        }
        JSONObject owner = state.hostById(b.getString("user_id"));
        JSONObject r = new JSONObject(true);
        r.put("activity", State.activity(b));
        r.put("host", obj("nickname", owner.getString("nick_name"), "avatar", owner.getString("avatar")));
        r.put("setting", obj("gag", b.getString("gag")));
        r.put("report_data", obj("report_extra", obj("activity_id", b.getString("id"),
                "user_id", b.getString("user_id"), "role", "host")));
        return r;
    }

    private Object addActivity(Map<String, String> p, JSONObject u) {
        String title = trim(p.get("title"));
        if (title.isEmpty()) {
            throw new Fail(ERR, "请填写直播标题");
        }
        String start = trim(p.get("start_time"));
        if (start.length() == 16) {
            start += ":00";
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setLenient(false);
            f.parse(start);
        } catch (ParseException e) {
            throw new Fail(ERR, "请选择直播时间");
        }
        String delay = yn(p.get("delay_status"), "N");
        if ("Y".equals(delay) && !u.getBooleanValue("can_no_delay")) {
            throw new Fail(ERR, "当前账号暂无无延迟直播权限");
        }
        long max = 0;
        for (String id : state.broadcasts.keySet()) {
            max = Math.max(max, Long.parseLong(id));
        }
        String id = String.valueOf(max + 1);
        JSONObject b = obj("id", id, "user_id", u.getString("user_id"), "title", title);
        b.put("start_time", start);
        b.put("img_url", trim(p.get("img_url")));
        b.put("is_portrait", yn(p.get("is_portrait"), "Y"));
        b.put("is_playback", yn(p.get("is_playback"), "Y"));
        b.put("delay_status", delay);
        b.put("notice", yn(p.get("notice"), "N"));
        b.put("tags", trim(p.get("tags")));
        b.put("sponsor", u.getString("nick_name"));
        state.fillDefaults(b);
        state.broadcasts.put(id, b);
        return obj("activity_id", id);
    }

    private Object textImage(Map<String, String> p, JSONObject u) {
        String file = trim(p.get("file"));
        int comma = file.indexOf(',');
        if (file.startsWith("data:") && comma > 0) {
            file = file.substring(comma + 1);
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(file);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            throw new Fail(ERR, "图片上传失败");
        }
        String name = "upload/" + (++state.uploadSeq) + ".jpg";
        state.uploads.put(name, bytes);
        return obj("name", name);
    }

    private Object startLive(Map<String, String> p, JSONObject u) {
        JSONObject b = owned(p, u);
        if (b.containsKey("refuse_code")) {
            throw new Fail(b.getIntValue("refuse_code"), b.getString("refuse_msg"));
        }
        requireMayLive(u);
        if ("Y".equals(b.getString("admin_closed")) || "2".equals(b.getString("user_closed"))) {
            throw new Fail(ERR, "该活动已被关闭，无法发起直播");
        }
        String status = b.getString("status");
        if ("LIVING".equals(status)) {
            throw new Fail(ERR, "直播已在进行中");
        }
        if ("FINISH".equals(status)) {
            throw new Fail(ERR, "直播已结束");
        }
        b.put("status", "LIVING");
        b.put("started_at", System.currentTimeMillis());
        b.remove("ended_at");
        JSONObject r = obj("give_like", b.getIntValue("give_like"), "activity_id", b.getString("id"));
        r.put("status", "LIVING");
        return r;
    }

    private Object facilityInfo(Map<String, String> p, JSONObject u) {
        JSONObject r = new JSONObject(true);
        r.putAll(p);
        r.remove("token");
        r.put("user_id", u.getString("user_id"));
        state.reports.add(r);
        return new JSONObject();
    }

    private Object stopLive(Map<String, String> p, JSONObject u) {
        JSONObject b = owned(p, u);
        if (!"LIVING".equals(b.getString("status"))) {
            throw new Fail(ERR, "当前未在直播");
        }
        String status = "Y".equals(p.get("default_reply")) ? "PLAYBACK" : "FINISH";
        b.put("status", status);
        b.put("ended_at", System.currentTimeMillis());
        b.put("live_method", p.get("live_method"));
        return obj("status", status);
    }

    private Object getData(Map<String, String> p, JSONObject u) {
        JSONObject b = broadcast(p);
        long seconds = 0;
        if (b.containsKey("started_at")) {
            long end = b.containsKey("ended_at") ? b.getLongValue("ended_at") : System.currentTimeMillis();
            seconds = Math.max(0, (end - b.getLongValue("started_at")) / 1000);
        }
        JSONObject r = obj("LIVE_TIME", String.valueOf(seconds), "CHAT_NUM", b.getString("chat_num"),
                "GIVE_LIKE", b.getString("give_like"));
        r.put("USER_TOTAL", b.getString("user_total"));
        r.put("SHARE_NUM", b.getString("share_num"));
        r.put("INVITE_NUM", b.getString("invite_num"));
        return r;
    }

    private Object sendMsg(Map<String, String> p, JSONObject u) {
        JSONObject b = broadcast(p);
        String context = trim(p.get("context"));
        if (context.isEmpty()) {
            throw new Fail(ERR, "消息内容不能为空");
        }
        Object parsed;
        try {
            parsed = JSON.parse(context);
        } catch (RuntimeException e) {
            parsed = context;
        }
        String msgId = "m" + (++state.msgSeq);
        JSONObject m = obj("msg_id", msgId, "activity_id", b.getString("id"), "user_id", u.getString("user_id"));
        m.put("context", parsed);
        m.put("created_at", System.currentTimeMillis());
        state.messages.add(m);
        b.put("chat_num", b.getIntValue("chat_num") + 1);
        JSONObject chat = im.message("service_im", obj("type", "text", "text_content",
                parsed instanceof JSONObject ? ((JSONObject) parsed).getString("txt") : context), parsed);
        chat.put("msg_id", msgId);
        im.post(b.getString("channel_room"), chat);
        return obj("msg_id", msgId);
    }

    /**
     * Announces a change to the broadcast's channel as the room's message (ResponseImMessageInfo:
     * data and context as JSON text, sent by the broadcast's host).
     */
    void announce(String activityId, JSONObject data) {
        JSONObject b = state.broadcasts.get(activityId);
        JSONObject host = state.hostById(b.getString("user_id"));
        JSONObject context = obj("nick_name", host.getString("nick_name"), "avatar", host.getString("avatar"),
                "role", "host");
        JSONObject m = obj("service_type", "service_custom",
                "data", data.toJSONString(), "context", context.toJSONString());
        im.post(b.getString("channel_room"), m);
    }

    /** Announces a MARKET_TOOL message whose body (JSON text) holds the given keys and values. */
    private void tool(Map<String, String> p, Object... body) {
        announce(p.get("activity_id"), obj("type", "MARKET_TOOL", "body", obj(body).toJSONString()));
    }

    private Object gagAll(Map<String, String> p, JSONObject u) {
        JSONObject b = broadcast(p);
        String cancel = p.get("cancel");
        if (!"Y".equals(cancel) && !"N".equals(cancel)) {
            throw new Fail(ERR, "参数错误");
        }
        b.put("gag", "N".equals(cancel) ? "Y" : "N");
        announce(b.getString("id"), obj("type", "N".equals(cancel) ? "GAG_ALL" : "DISABLE_GAG_ALL"));
        return obj("gag", b.getString("gag"));
    }

    // ---- tools ----

    private JSONObject item(Map<String, String> p, String kind, String idKey, String missing) {
        JSONObject it = State.item(broadcast(p), kind, p.get(idKey));
        if (it == null) {
            throw new Fail(ERR, missing);
        }
        return it;
    }

    /** "0"/"1" from the param, or the opposite of the current value when the param is absent. */
    private static int flag(String param, int current) {
        if (param == null) {
            return current == 1 ? 0 : 1;
        }
        if ("1".equals(param) || "0".equals(param)) {
            return Integer.parseInt(param);
        }
        throw new Fail(ERR, "参数错误");
    }

    private Object goodsPush(Map<String, String> p, JSONObject u) {
        JSONObject g = item(p, "goods", "goods_id", "商品不存在");
        int v = flag(p.get("push"), g.getIntValue("is_explain"));
        if (v == 1 && g.getIntValue("added") != 1) {
            throw new Fail(ERR, "商品已下架，无法讲解");
        }
        g.put("is_explain", String.valueOf(v));
        tool(p, "type", v == 1 ? "GOODS_PUSH" : "CANCEL_GOODS_PUSH", "goods_id", g.getString("goods_id"));
        return obj("goods_id", g.getString("goods_id"), "is_explain", g.getString("is_explain"));
    }

    private Object goodsAdded(Map<String, String> p, JSONObject u) {
        JSONObject g = item(p, "goods", "goods_id", "商品不存在");
        int v = flag(p.get("type"), g.getIntValue("added"));
        g.put("added", v);
        if (v == 0) {
            g.put("is_explain", "0");
        }
        // No message type of the app's means "taken off sale"; it goes out as an edit of the goods.
        tool(p, "type", v == 1 ? "GOODS_ADD" : "GOODS_EDIT", "goods_id", g.getString("goods_id"));
        return obj("goods_id", g.getString("goods_id"), "added", v);
    }

    private Object goodsTop(Map<String, String> p, JSONObject u) {
        JSONObject g = item(p, "goods", "goods_id", "商品不存在");
        int v = flag(p.get("type"), g.getIntValue("top"));
        g.put("top", v);
        tool(p, "type", "GOODS_TOP", "goods_id", g.getString("goods_id"));
        return obj("goods_id", g.getString("goods_id"), "top", v);
    }

    private Object cardPush(Map<String, String> p, JSONObject u) {
        JSONObject c = item(p, "cards", "recommend_card_id", "卡片不存在");
        c.put("push_num", c.getIntValue("push_num") + 1);
        tool(p, "type", "RECOMMEND_CARD_PUSH", "recommend_card_id", c.getString("recommend_card_id"));
        return obj("recommend_card_id", c.getString("recommend_card_id"), "push_num", c.getIntValue("push_num"));
    }

    private Object sendNaire(Map<String, String> p, JSONObject u) {
        JSONObject n = item(p, "naires", "naire_id", "问卷不存在");
        n.put("publish", "Y");
        tool(p, "type", "NAIRE", "id", n.getString("naire_id"));
        return obj("naire_id", n.getString("naire_id"), "publish", "Y");
    }

    private Object questionList(Map<String, String> p, JSONObject u) {
        JSONObject b = broadcast(p);
        String status = p.get("status");
        JSONArray lists = new JSONArray();
        for (Object o : b.getJSONArray("questions")) {
            JSONObject q = (JSONObject) o;
            if (!"0".equals(status) || "0".equals(q.getString("status"))) {
                lists.add(question(q));
            }
        }
        return obj("lists", lists, "show", b.getBooleanValue("qa_show") ? "1" : "0");
    }

    private Object changeQa(Map<String, String> p, JSONObject u) {
        JSONObject b = broadcast(p);
        String show = p.get("show");
        if (!"1".equals(show) && !"2".equals(show)) {
            throw new Fail(ERR, "参数错误");
        }
        b.put("qa_show", "1".equals(show));
        announce(b.getString("id"), obj("type", "MENU_PUSH", "body",
                obj("type", "questions", "show", Integer.parseInt(show)).toJSONString()));
        return obj("show", "1".equals(show) ? "1" : "0");
    }

    private Object dealQuestion(Map<String, String> p, JSONObject u) {
        JSONObject q = item(p, "questions", "question_id", "问题不存在");
        q.put("status", "4");
        q.put("deal_user", u.getString("nick_name"));
        announce(p.get("activity_id"), obj("type", "QUESTION_DEAL", "body",
                obj("question", question(q), "deal_user", q.getString("deal_user")).toJSONString()));
        return obj("question_id", q.getString("id"), "status", "4", "deal_user", q.getString("deal_user"));
    }

    /** A copy of a question with its answers' images as full addresses (the app loads them as given). */
    private JSONObject question(JSONObject q) {
        JSONObject c = State.copy(q);
        JSONArray answers = c.getJSONArray("answers");
        for (int n = 0; answers != null && n < answers.size(); n++) {
            JSONArray images = answers.getJSONObject(n).getJSONObject("content").getJSONArray("imgList");
            for (int i = 0; images != null && i < images.size(); i++) {
                images.set(i, url() + images.getString(i));
            }
        }
        return c;
    }

    // ---- dispatch ----

    private Object dispatch(Map<String, String> p, JSONObject u) {
        String room = trim(p.get("room"));
        if (room.isEmpty()) {
            throw new Fail(ERR, "缺少room参数");
        }
        JSONObject data = new JSONObject(true);
        for (String dpi : new String[]{"same", "360p", "480p", "720p", "a"}) {
            String stream = "same".equals(dpi) ? room : room + "_" + dpi;
            JSONObject d = new JSONObject(true);
            for (String suffix : new String[]{"", "_subtitle"}) {
                String s = stream + suffix;
                d.put("rtmp" + suffix + "_url", "rtmp://127.0.0.1/live/" + s);
                d.put("httpflv" + suffix + "_url", url() + "live/" + s + ".flv");
                d.put("hls" + suffix + "_url", url() + "live/" + s + "/index.m3u8");
            }
            data.put(dpi, d);
        }
        return data;
    }

    // ---- helpers ----

    /** {total, page, list} for page/page_size (1-based, default 20). */
    private static JSONObject pageObj(Map<String, String> p, JSONArray all) {
        return obj("total", all.size(), "page", intParam(p, "page", 1), "list", page(p, all));
    }

    private static JSONArray page(Map<String, String> p, JSONArray all) {
        int page = Math.max(1, intParam(p, "page", 1));
        int size = Math.max(1, Math.min(100, intParam(p, "page_size", 20)));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            Object o = all.get(i);
            out.add(o instanceof JSONObject ? State.copy((JSONObject) o) : o);
        }
        return out;
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(trim(p.get(key)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String yn(String v, String def) {
        return "Y".equals(v) || "N".equals(v) ? v : def;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
