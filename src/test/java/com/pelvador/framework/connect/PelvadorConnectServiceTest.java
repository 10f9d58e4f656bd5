/*
 * Binds PelvadorConnectService through Robolectric with a user id, a user info JSON and a hide
 * flag in the intent, then registers Client objects on channels using access tokens taken from the
 * shared server's broadcasts. Connections and messages arrive asynchronously, so assertions poll
 * with waitFor until one of three things matches: the server's per-channel member and chat counts,
 * its logged message-server events, or what each client recorded. Private methods and fields of
 * the service are reached by reflection through call, get and set. unbind makes every registered
 * client leave before the service is unbound and destroyed.
 */
package com.pelvador.framework.connect;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.message.ChatServer;
import com.pelvador.message.ConnectServer;
import com.pelvador.message.MessageServer;
import com.pelvador.zhike.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * PelvadorConnectService bound as PelvadorSDK binds it (user id, user info and hide in the intent),
 * with clients joining channels of the replacement server's broadcasts 1001 and 1003.
 */
public class PelvadorConnectServiceTest extends AppTest {

    /**
     * Kept so unbind tears down the same service instance that bind created.
     */
    private ServiceController<PelvadorConnectService> controller;
    private PelvadorConnectService pcs;
    /**
     * Every client made through join, so unbind can make each one leave.
     */
    private final List<Client> clients = new ArrayList<>();
    /**
     * Indexes into server.imEvents() that next has already matched, so a second search for the
     * same kind of event moves on to a later entry.
     */
    private final Set<Integer> taken = new HashSet<>();

    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PelvadorConnectService.class).putExtra("third_party_user_id", "10001")
                .putExtra("userInfo", "{\"third_party_user_id\":\"10001\",\"nick_name\":\"张主播\",\"role\":\"host\"}")
                .putExtra("hide", false);
        // create then bind runs the service lifecycle; controller.get() is the instance all tests
        // call.
        controller = Robolectric.buildService(PelvadorConnectService.class, intent).create().bind();
        pcs = controller.get();
    }

    @After
    public void unbind() {
        for (Client c : clients) {
            pcs.leave(c);
        }
        // Clients leave first, while the service is still bound; only then is it unbound and
        // destroyed.
        controller.unbind().destroy();
    }

    @Test
    public void clientsGetTheirChannelsMessagesAndTheWatchdogReconnects() throws Exception {
        // a and b share ch_1001 while c is alone on ch_1003, so both fan-out within a channel and
        // isolation between channels can be checked.
        Client a = join("ch_1001", "1001");
        Client b = join("ch_1001", "1001");
        Client c = join("ch_1003", "1003");
        // online(channel, 1, 1) asks for one member and one chat connection on the server. ch_1001
        // has two clients and still only one of each, so the service joins a channel once. The
        // first server log must be key 2001 with success true.
        waitFor(() -> pcs.isInited() && online("ch_1001", 1, 1) && online("ch_1003", 1, 1) && !server.logs().isEmpty());
        assertEquals("2001 true", server.logs().get(0).getString("key") + " " + server.logs().get(0).getString("success"));
        // Client keeps only data.type, so a and b should end with A and text, and c with C alone.
        server.post("ch_1001", "{\"service_type\":\"service_custom\",\"data\":{\"type\":\"A\"}}");
        server.post("ch_1001", "{\"service_type\":\"service_im\",\"data\":{\"type\":\"text\"}}");
        server.post("ch_1003", "{\"service_type\":\"service_custom\",\"data\":{\"type\":\"C\"}}");
        waitFor(() -> a.got.containsAll(Arrays.asList("A", "text")) && b.got.containsAll(Arrays.asList("A", "text"))
                && c.got.contains("C"));
        assertFalse(a.got.contains("C") || c.got.contains("A") || c.got.contains("text"));

        // a still holds ch_1001, so only c's channel is left
        pcs.leave(b);
        pcs.leave(c);
        // The server's counts for ch_1003 must reach zero, and its last leave event must come
        // after its last join.
        waitFor(() -> online("ch_1003", 0, 0));
        List<String> events = events();
        assertTrue(events.lastIndexOf("leave ch_1003") > events.lastIndexOf("join ch_1003"));
        assertFalse(events.contains("leave ch_1001"));

        // Once the server drops its sockets the count is zero at once; the service must then
        // reconnect by itself until ch_1001 is back to one member and one chat.
        server.dropConnections();
        assertTrue(online("ch_1001", 0, 0));
        waitFor(() -> online("ch_1001", 1, 1));
    }

    @Test
    public void aFailedInitIsRetried() throws Exception {
        int port;
        // Port 0 picks a free port; closing the socket leaves nothing listening there, so
        // connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With zhike.server on the dead port, the service must still not be inited after 300 ms.
        System.setProperty("zhike.server", "http://127.0.0.1:" + port + "/");
        join("ch_1001", "1001");
        Thread.sleep(300);
        assertFalse(pcs.isInited());
        // Restoring the server url must let a later retry succeed without another join.
        System.setProperty("zhike.server", server.url());
        waitFor(pcs::isInited);
    }

    @Test
    public void aNewConnectReplacesTheOldSocketAndABadUrlLeavesTheServerDisconnected() throws Exception {
        join("ch_1001", "1001");
        waitFor(() -> online("ch_1001", 1, 1));
        // A copy-on-write list, since waitFor reads it while the callback adds to it.
        List<ConnectServer.State> msgStates = new CopyOnWriteArrayList<>();
        MessageServer msg = new MessageServer();
        msg.setEventCallback(recorder(msgStates));
        msg.setToken((String) get(pcs, "mMsgToken"));
        // A url containing a space cannot be connected; the state must already be disconnect when
        // connect returns.
        msg.connect("ws://bad host");
        assertEquals(ConnectServer.State.STATE_DISCONNECT, msg.getState());
        // Connecting twice in a row must yield a single STATE_CONNECTED for the message server and
        // no disconnect for the chat server.
        msg.connect((String) get(pcs, "mMsgServerURL"));
        msg.connect((String) get(pcs, "mMsgServerURL"));
        List<ConnectServer.State> chatStates = new CopyOnWriteArrayList<>();
        ChatServer chat = new ChatServer();
        chat.setEventCallback(recorder(chatStates));
        chat.connect((String) call(pcs, "getChatURL"));
        chat.connect((String) call(pcs, "getChatURL"));
        waitFor(() -> msgStates.contains(ConnectServer.State.STATE_CONNECTED)
                && chatStates.contains(ConnectServer.State.STATE_CONNECTED));
        // The extra 300 ms gives a late second connected state time to show up before the count is
        // taken.
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(msgStates, ConnectServer.State.STATE_CONNECTED));
        assertFalse(chatStates.contains(ConnectServer.State.STATE_DISCONNECT));
        msg.disconnectForce();
        chat.disconnect();
    }

    @Test
    public void userChangesLeaveAndRejoinWithTheNewValues() throws Exception {
        join("ch_1001", "1001");
        next("join", "10001");
        // setHide(true) must produce a leave for user 10001 and then a join whose text holds
        // "hide":true.
        pcs.setHide(true);
        next("leave", "10001");
        next("join", "\"hide\":true");
        pcs.setUserId("u2");
        next("leave", "10001");
        // The join's context is itself a JSON string and is parsed again to read
        // third_party_user_id.
        assertEquals("u2", JSON.parseObject(next("join", "u2").getString("context")).getString("third_party_user_id"));
        // The same user id with a new nick name: only a join holding the new name is awaited here.
        pcs.setUserInfo("{\"third_party_user_id\":\"u2\",\"nick_name\":\"新名字\"}");
        next("join", "新名字");
        pcs.updateUserInfo("{\"third_party_user_id\":\"u2\",\"nick_name\":\"再改\"}");
        next("join", "再改");
        // A user info with a different third_party_user_id must leave as u2 and join as u3.
        pcs.setUserInfo("{\"third_party_user_id\":\"u3\",\"nick_name\":\"换人\"}");
        next("leave", "u2");
        next("join", "u3");
    }

    @Test
    public void dealResultGetChatUrlAndJudgeMsgRules() throws Exception {
        // bound without the user extras
        PelvadorConnectService s = Robolectric.buildService(PelvadorConnectService.class).create().bind().get();
        List<String> results = new ArrayList<>();
        // Records each outcome as "ok" or as "fail " plus the message, so the order of outcomes
        // can be compared in one assertion.
        s.setInitCallback(new PelvadorSDK.InitCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure(String msg) {
                results.add("fail " + msg);
            }
        });
        // With code 200 and a second argument of 0, dealResult marks the service inited and copies
        // document_server, log_server and document_config into the PelvadorSDK singleton.
        call(s, "dealResult", "{\"code\":200,\"data\":{\"document_server\":\"d/\",\"log_server\":\"l/\","
                + "\"document_config\":{\"ext\":[\"pdf\"],\"maxSize\":5}}}", 0);
        assertTrue(s.isInited());
        PelvadorSDK sdk = PelvadorSDK.getInstance();
        assertEquals("d/ l/ [\"pdf\"] 5", sdk.mDocHost + " " + sdk.mLogHost + " " + sdk.documentExt + " " + sdk.documentMaxSize);
        // A non-200 code clears the inited flag and hands msg to onFailure.
        call(s, "dealResult", "{\"code\":10401,\"msg\":\"bad\"}", 0);
        assertFalse(s.isInited());
        // a join answer without the message servers fails as a whole
        call(s, "dealResult", "{\"code\":200,\"data\":{\"log_server\":\"l/\"}}", 1);
        call(s, "dealResult", "{\"code\":200}", 1);
        // A missing socket_server fails with the JSON error text "No value for socket_server"; a
        // reply with no data at all fails with an empty message.
        assertEquals(Arrays.asList("ok", "fail bad", "fail No value for socket_server", "fail "), results);

        // With no chat server url getChatURL returns null; with a url but no channels it still
        // returns null.
        assertNull(call(s, "getChatURL"));
        set(s, "mChatServerURL", "ws://h");
        assertNull(call(s, "getChatURL"));
        @SuppressWarnings("unchecked")
        Set<String> channels = (Set<String>) get(s, "channels");
        channels.addAll(Arrays.asList("ch_2", "ch_1"));
        // The expected url is the chat url, then /ws/, then the channels joined by slashes in the
        // set's order, then a numeric _ parameter, tag=0, and empty time and eventid.
        assertTrue(((String) call(s, "getChatURL")).matches("ws://h/ws/ch_2/ch_1\\?_=\\d+&tag=0&time=&eventid="));
        // a channel but no service, and no message connection
        assertEquals(false, call(s, "judgeMsg"));
        // There is no assertion, so this call only has to return without throwing on a service
        // bound without user extras.
        s.setUserId("u9");
    }

    private static ConnectServer.EventCallback recorder(List<ConnectServer.State> states) {
        return new ConnectServer.EventCallback() {
            @Override
            public void onStateChanged(ConnectServer.State state) {
                // Keeps every state in arrival order, so tests can count how often each state
                // occurred.
                states.add(state);
            }

            @Override
            public void onMsg(String message) {
            }
        };
    }

    private Client join(String channel, String broadcast) {
        // Each join fetches a fresh broadcast from the server and uses its access_token as the
        // client's token.
        Client c = new Client(channel, server.broadcast(broadcast).getString("access_token"));
        clients.add(c);
        pcs.join(c);
        return c;
    }

    private boolean online(String channel, int members, int chats) {
        // Compares the server's {members, chats} pair for the channel with the expected pair.
        return Arrays.equals(new int[]{members, chats}, server.online(channel));
    }

    private List<String> events() {
        List<String> out = new ArrayList<>();
        for (JSONObject e : server.imEvents()) {
            // Each event becomes "event channel", in the server's order, so lastIndexOf can
            // compare when a join and a leave happened.
            out.add(e.getString("event") + " " + e.getString("channel"));
        }
        return out;
    }

    /** Waits for a message-server event of this kind, not taken yet, whose text holds the given
     *  text (a leave on the old connection may arrive after the join on the new one). */
    private JSONObject next(String event, String text) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            List<JSONObject> all = server.imEvents();
            // Every poll rescans from the start; indexes in taken are skipped, so the earliest
            // unclaimed match wins.
            for (int i = 0; i < all.size(); i++) {
                if (!taken.contains(i) && all.get(i).getString("event").equals(event)
                        && all.get(i).toJSONString().contains(text)) {
                    taken.add(i);
                    found[0] = all.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : PelvadorConnectService.class.getDeclaredMethods()) {
            // Matches by name and argument count only. Boxed arguments such as 0 are unboxed by
            // invoke for int parameters.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object get(Object target, String name) throws Exception {
        // Looked up on PelvadorConnectService itself, not on the target's runtime class.
        Field f = PelvadorConnectService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = PelvadorConnectService.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A client of one channel that keeps the data types of the messages it is handed. */
    private static class Client implements IVHService {
        final String channel;
        final String token;
        /**
         * A copy-on-write list, since waitFor lambdas read it while onMessage appends to it.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        Client(String channel, String token) {
            this.channel = channel;
            this.token = token;
        }

        @Override
        public String getAccessToken() {
            return token;
        }

        @Override
        public String getChannelId() {
            return channel;
        }

        @Override
        public void onMessage(String json) {
            // Only data.type is kept, which is what the assertions compare.
            got.add(JSON.parseObject(json).getJSONObject("data").getString("type"));
        }

        @Override
        public void onConnectStateChanged(ConnectServer.State state, int serverType) {
        }
    }
}
