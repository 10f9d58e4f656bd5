/*
 * Tests LogReport from what the replacement server records. The first test drives a host through
 * VHInteractive, with a guest on a bare SignalingChannel in the same process. The second test
 * feeds fixed stats through a Stream subclass straight into LogReport. reports() selects records
 * by path and by a key in their token: t_kbytes for monitor reports, biz_des02 for the others, and
 * optionally the token's type. It copies each record's k into the token.
 */
package com.pelvador.vhallrtc.logreport;

import com.alibaba.fastjson.JSONObject;
import com.pelvador.ilss.VHInteractive;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.SignalingChannel;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.zhike.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogReportTest extends AppTest {

    @Test
    public void streamReportsGoToTheRoomsLogHostWithCountsFromTheStats() throws Exception {
        String token = server.broadcast("1007").getString("access_token");
        // Only the latest arguments per callback name are kept.
        Map<String, Object[]> events = new ConcurrentHashMap<>();
        VHInteractive host = new VHInteractive(RuntimeEnvironment.getApplication(), (Room.RoomDelegate) Proxy.newProxyInstance(
                Room.RoomDelegate.class.getClassLoader(), new Class<?>[]{Room.RoomDelegate.class}, (p, m, args) -> {
                    events.put(m.getName(), args);
                    return null;
                }));
        host.init("hd_1007", token, "lss_1007", "live", "administrator", new VHInteractive.InitCallback() {
            @Override
            public void onSuccess() {
                // "~~~" makes '+' in every Base64 token that carries the uid
                host.enterRoom("{\"join_uid\":\"h~~~\"}");
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        waitFor(() -> events.containsKey("onDidConnect"));
        // The host publishes a local stream with default options.
        host.createLocalStream(new org.json.JSONObject(), null);
        host.publish();
        // A member of another process publishes, and the host subscribes that stream.
        SignalingChannel guest = new SignalingChannel();
        // The guest reaches the signalling endpoint over HTTP, using the server's WebSocket URL
        // with "ws:" replaced and "/rtc" added.
        guest.connect(server.wsUrl().replace("ws:", "http:") + "/rtc", "hd_1007", token, null);
        waitFor(guest::isConnected);
        guest.join(new org.json.JSONObject("{\"join_uid\":\"g\"}"), null);
        guest.publish(new org.json.JSONObject("{\"streamType\":2}"), "", "", null);
        waitFor(() -> events.containsKey("onDidAddStream"));
        ((Room) events.get("onDidConnect")[0]).subscribe((Stream) events.get("onDidAddStream")[1]);

        // The second report of each kind is read; in the stats test the first video rate is 0.
        waitFor(() -> reports("monitor", "sent").size() > 1 && reports("monitor", "recv").size() > 1);
        JSONObject sent = reports("monitor", "sent").get(1);
        assertEquals(sent.getLongValue("t_kbytes"), sent.getLongValue("v_kbytes") + sent.getLongValue("a_kbytes"));
        // The total of about 532 kbps is the video rate of about 500 plus the audio rate of about
        // 32 seen in the stream stats test.
        assertEquals(532, sent.getLongValue("t_kbitrate"), 30);
        assertEquals(500, sent.getLongValue("v_kbitrate"), 25);
        JSONObject recv = reports("monitor", "recv").get(1);
        assertTrue(recv.containsKey("v_pkt") && recv.containsKey("a_pkt"));

        // Unpublishing ends the host's stream; its end report is logged to rtc/log with k 182004.
        host.unpublish();
        waitFor(() -> !reports("rtc/log", null).isEmpty());
        JSONObject end = reports("rtc/log", null).get(0);
        assertEquals("182004", end.getString("k"));
        assertEquals(2, end.getIntValue("biz_des02"));
        assertTrue(end.getLongValue("tt") > 5000);
        // The uid with "~~~" is read back unchanged from the 182001 record.
        JSONObject connected = server.rtc.logs().stream().filter(r -> "182001".equals(r.getString("k"))).findFirst().get();
        assertEquals("rtc/log h~~~", connected.getString("path") + " " + connected.getJSONObject("token").getString("uid"));
        guest.disconnect();
        host.release();
    }

    @Test
    public void aRemoteStreamsCountersPastTheIntRangeAndFrameCountsAreReported() throws Exception {
        // Reports go to the server's rtc/log URL; there is no room to take the host from.
        LogReport.instance().setLogDataInfo(new org.json.JSONObject().put("host", server.url() + "rtc/log"));
        Map<String, String> stats = new HashMap<>();
        stats.put("mediaType", "video");
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so this counter must be carried
        // without overflowing an int.
        stats.put("bytesReceived", "3000000000");
        stats.put("googFramesDropped", "7");
        stats.put("googFreezeCount", "2");
        // The override answers every stats request at once with the fixed map.
        Stream remote = new Stream("s9", new org.json.JSONObject("{\"streamType\":2}"), null) {
            @Override
            public void getRTCLegacyStatsReport(StatsReportCallback callback) {
                callback.onResponse(1, 0, stats);
            }
        };
        // The null first argument means there is no room; reporting starts from the stream alone.
        LogReport.instance().streamStart(null, remote);
        waitFor(() -> !reports("monitor", "recv").isEmpty());
        JSONObject monitor = reports("monitor", "recv").get(0);
        assertEquals("3000000000 7 2", monitor.getString("t_kbytes") + " " + monitor.getString("v_drop") + " "
                + monitor.getString("v_freeze"));
        // Stopping by the stream id produces the rtc/log record that the next wait looks for.
        LogReport.instance().streamStop("s9");
        waitFor(() -> !reports("rtc/log", null).isEmpty());
    }

    /** The tokens of the stream reports to a path ("type" sent or recv, or any). */
    private List<JSONObject> reports(String path, String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : server.rtc.logs()) {
            JSONObject t = r.getJSONObject("token");
            if (r.getString("path").equals(path) && t.containsKey(path.equals("monitor") ? "t_kbytes" : "biz_des02")
                    && (type == null || type.equals(t.getString("type")))) {
                // fluentPut adds k to the token object itself and returns it.
                out.add(t.fluentPut("k", r.getString("k")));
            }
        }
        return out;
    }
}
