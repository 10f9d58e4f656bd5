/*
 * Reads the seed JSON once at construction. Hosts go into a list, and broadcasts go into an
 * insertion-ordered map keyed by id, after default rooms, flags, counters and lists are filled in.
 * Each broadcast's live_seconds becomes started_at relative to that moment, and FINISH and
 * PLAYBACK broadcasts also get ended_at at that moment. The token, code, report and message
 * collections start empty, while uploads start with a generated PNG for each upload path found in
 * the seed text. Lookups scan the host list in order, activity() projects a broadcast onto
 * ACTIVITY_KEYS, and copy() deep-copies through a JSON round trip that keeps field order.
 */
package com.pelvador.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * In-memory state of the replacement server, seeded from stubs/server/data.json. Callers hold the
 * lock of this object while they read or change it.
 */
class State {

    /** Keys of a broadcast that the app sees as ActivityBean; the others are server-side state. */
    static final String[] ACTIVITY_KEYS = {"id", "user_id", "title", "img_url", "start_time", "status",
            "is_portrait", "delay_status", "admin_closed", "user_closed", "is_playback", "auth_chat", "sponsor",
            "notice", "tags", "channel_room", "live_room", "hd_room", "access_token"};

    final SecureRandom random = new SecureRandom();
    final List<JSONObject> hosts = new ArrayList<>();
    final Map<String, JSONObject> broadcasts = new LinkedHashMap<>();
    JSONObject tags = new JSONObject();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> pendingCodes = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<JSONObject> reports = new ArrayList<>();
    final List<JSONObject> messages = new ArrayList<>();
    int uploadSeq;
    int msgSeq;

    State(File dataFile) {
        String text;
        try {
            text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (Object o : data.getJSONArray("hosts")) {
            hosts.add((JSONObject) o);
        }
        long now = System.currentTimeMillis();
        for (Object o : data.getJSONArray("broadcasts")) {
            JSONObject b = (JSONObject) o;
            fillDefaults(b);
            long seconds = b.getLongValue("live_seconds");
            b.remove("live_seconds");
            String status = b.getString("status");
            if ("LIVING".equals(status)) {
                b.put("started_at", now - seconds * 1000);
            } else if ("FINISH".equals(status) || "PLAYBACK".equals(status)) {
                b.put("started_at", now - seconds * 1000);
                b.put("ended_at", now);
            }
            broadcasts.put(b.getString("id"), b);
        }
        tags = data.getJSONObject("tags");
        // Every image the seed data names gets a small generated picture, so it can be fetched.
        Matcher m = Pattern.compile("upload/[\\w.\\-]+").matcher(text);
        while (m.find()) {
            if (!uploads.containsKey(m.group())) {
                uploads.put(m.group(), placeholder(m.group()));
            }
        }
    }

    /** Completes a broadcast with the rooms, counters and lists the server keeps for it. */
    void fillDefaults(JSONObject b) {
        String id = b.getString("id");
        putIfAbsent(b, "channel_room", "ch_" + id);
        putIfAbsent(b, "live_room", "lss_" + id);
        putIfAbsent(b, "hd_room", "hd_" + id);
        putIfAbsent(b, "access_token", "at_" + randomHex(8));
        putIfAbsent(b, "status", "PREPARE");
        putIfAbsent(b, "admin_closed", "N");
        putIfAbsent(b, "user_closed", "1");
        putIfAbsent(b, "auth_chat", "1");
        putIfAbsent(b, "is_portrait", "Y");
        putIfAbsent(b, "is_playback", "Y");
        putIfAbsent(b, "delay_status", "N");
        putIfAbsent(b, "notice", "N");
        putIfAbsent(b, "img_url", "");
        putIfAbsent(b, "tags", "");
        putIfAbsent(b, "gag", "N");
        putIfAbsent(b, "qa_show", false);
        for (String k : new String[]{"give_like", "user_total", "share_num", "invite_num", "chat_num"}) {
            putIfAbsent(b, k, 0);
        }
        for (String k : new String[]{"goods", "cards", "naires", "questions"}) {
            putIfAbsent(b, k, new JSONArray());
        }
        for (Object q : b.getJSONArray("questions")) {
            putIfAbsent((JSONObject) q, "webinar_id", id);
        }
    }

    private static void putIfAbsent(JSONObject o, String key, Object value) {
        if (!o.containsKey(key)) {
            o.put(key, value);
        }
    }

    String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    JSONObject hostById(String userId) {
        for (JSONObject h : hosts) {
            if (h.getString("user_id").equals(userId)) {
                return h;
            }
        }
        return null;
    }

    JSONObject hostBy(String key, String value) {
        for (JSONObject h : hosts) {
            if (value != null && value.equals(h.getString(key))) {
                return h;
            }
        }
        return null;
    }

    JSONObject userByToken(String token) {
        return token == null ? null : hostById(tokens.get(token));
    }

    /** The ActivityBean view of a broadcast. */
    static JSONObject activity(JSONObject b) {
        JSONObject a = new JSONObject(true);
        for (String k : ACTIVITY_KEYS) {
            a.put(k, b.get(k));
        }
        return a;
    }

    /** Element of one of a broadcast's lists ("goods", "cards", "naires", "questions") by its id. */
    static JSONObject item(JSONObject b, String kind, String id) {
        String idKey = "goods".equals(kind) ? "goods_id" : "cards".equals(kind) ? "recommend_card_id"
                : "naires".equals(kind) ? "naire_id" : "id";
        for (Object o : b.getJSONArray(kind)) {
            JSONObject item = (JSONObject) o;
            if (id != null && id.equals(item.getString(idKey))) {
                return item;
            }
        }
        return null;
    }

    static JSONObject copy(JSONObject o) {
        return o == null ? null : JSON.parseObject(o.toJSONString(), Feature.OrderedField);
    }

    private static byte[] placeholder(String name) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.4f, 0.9f));
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
