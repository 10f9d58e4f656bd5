/*
 * A small Socket.IO server for the replacement server: Socket.IO v2 packets over Engine.IO v3
 * (what socket.io-client 1.0.x speaks), WebSocket transport only, served through MockWebServer
 * upgrades (mount it in a Dispatcher with handles/dispatch). Namespaces, events with
 * acknowledgements, rooms and broadcasts; no polling, no binary packets and no acknowledgements
 * asked by the server. Handlers run on the connection's reader thread.
 */
package com.pelvador.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class SocketIoServer {

    /** An event from a client; ack is null when the client asked for none. */
    public interface Handler {
        void handle(Client client, JSONArray args, Ack ack);
    }

    public interface Ack {
        void send(Object... args);
    }

    /** A client's socket connected to, or disconnected from, a namespace. */
    public interface Listener {
        void on(Client client);
    }

    private final String path;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Listener> connectListeners = new ConcurrentHashMap<>();
    private final Map<String, Listener> disconnectListeners = new ConcurrentHashMap<>();
    private final List<Predicate<Map<String, String>>> checks = new CopyOnWriteArrayList<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private int seq;

    /** @param path the engine path, "/socket.io/" for the clients' default */
    public SocketIoServer(String path) {
        this.path = path;
    }

    /** Adds a handshake check on the connection's query; a connection is accepted when any check
     *  accepts it (every connection when there is none), otherwise answered 403. */
    public SocketIoServer accept(Predicate<Map<String, String>> check) {
        checks.add(check);
        return this;
    }

    public SocketIoServer on(String nsp, String event, Handler handler) {
        handlers.put(nsp + "#" + event, handler);
        return this;
    }

    public SocketIoServer onConnect(String nsp, Listener listener) {
        connectListeners.put(nsp, listener);
        return this;
    }

    public SocketIoServer onDisconnect(String nsp, Listener listener) {
        disconnectListeners.put(nsp, listener);
        return this;
    }

    /** The connected sockets of a namespace, all or those in a room (room null). */
    public List<Client> clients(String nsp, String room) {
        List<Client> out = new ArrayList<>();
        for (Client c : clients) {
            if (c.nsp.equals(nsp) && (room == null || c.rooms.contains(room))) {
                out.add(c);
            }
        }
        return out;
    }

    public void broadcast(String nsp, String room, String event, Object... args) {
        for (Client c : clients(nsp, room)) {
            c.emit(event, args);
        }
    }

    public boolean handles(RecordedRequest request) {
        return request.getPath().startsWith(path);
    }

    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        Map<String, String> query = new ConcurrentHashMap<>();
        for (String name : url.queryParameterNames()) {
            String v = url.queryParameter(name);
            query.put(name, v == null ? "" : v);
        }
        if (!"3".equals(query.get("EIO")) || !"websocket".equals(query.get("transport"))) {
            return new MockResponse().setResponseCode(400).setBody("{\"code\":3,\"message\":\"Bad request\"}");
        }
        boolean ok = checks.isEmpty();
        for (Predicate<Map<String, String>> check : checks) {
            ok |= check.test(query);
        }
        if (!ok) {
            return new MockResponse().setResponseCode(403).setBody("{\"code\":4,\"message\":\"Forbidden\"}");
        }
        return new MockResponse().withWebSocketUpgrade(new Connection(query));
    }

    private synchronized String nextId() {
        return "sio" + (++seq);
    }

    /** One Engine.IO connection; its sockets are one per namespace. */
    private final class Connection extends WebSocketListener {
        final Map<String, String> query;
        final String sid = nextId();
        final Map<String, Client> sockets = new ConcurrentHashMap<>();
        WebSocket ws;

        Connection(Map<String, String> query) {
            this.query = query;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            ws.send("0" + JSON.toJSONString(new JSONObject(true).fluentPut("sid", sid)
                    .fluentPut("upgrades", new JSONArray()).fluentPut("pingInterval", 25000)
                    .fluentPut("pingTimeout", 60000)));
            connect("/");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (text.startsWith("2")) {
                webSocket.send("3" + text.substring(1));
            } else if (text.startsWith("1")) {
                webSocket.close(1000, null);
                closed();
            } else if (text.startsWith("4") && text.length() > 1) {
                packet(text.substring(1));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed();
        }

        private void packet(String p) {
            char type = p.charAt(0);
            int i = 1;
            String nsp = "/";
            if (i < p.length() && p.charAt(i) == '/') {
                int comma = p.indexOf(',', i);
                int end = comma < 0 ? p.length() : comma;
                nsp = p.substring(i, end).replaceFirst("\\?.*", "");
                i = comma < 0 ? end : comma + 1;
            }
            int start = i;
            while (i < p.length() && Character.isDigit(p.charAt(i))) {
                i++;
            }
            String id = i > start ? p.substring(start, i) : null;
            String data = p.substring(i);
            if (type == '0') {
                // Any namespace name is accepted here, unlike a Socket.IO v2 server, which answers
                // a connect to a namespace it does not define with an error packet saying "Invalid
                // namespace".
                connect(nsp);
            } else if (type == '1') {
                disconnected(sockets.remove(nsp));
            } else if (type == '2' && sockets.containsKey(nsp) && !data.isEmpty()) {
                Client client = sockets.get(nsp);
                JSONArray arr = JSON.parseArray(data);
                JSONArray args = new JSONArray(new ArrayList<>(arr.subList(1, arr.size())));
                Handler h = handlers.get(nsp + "#" + arr.getString(0));
                if (h != null) {
                    h.handle(client, args, id == null ? null : a -> client.send("3" + id, a));
                }
            }
        }

        private void connect(String nsp) {
            if (sockets.containsKey(nsp)) {
                return;
            }
            Client c = new Client(this, nsp);
            sockets.put(nsp, c);
            clients.add(c);
            c.send("0", null);
            Listener l = connectListeners.get(nsp);
            if (l != null) {
                l.on(c);
            }
        }

        private void closed() {
            for (String nsp : new ArrayList<>(sockets.keySet())) {
                disconnected(sockets.remove(nsp));
            }
        }

        private void disconnected(Client c) {
            if (c == null || !clients.remove(c)) {
                return;
            }
            Listener l = disconnectListeners.get(c.nsp);
            if (l != null) {
                l.on(c);
            }
        }
    }

    /** A client's socket in one namespace. */
    public final class Client {
        private final Connection conn;
        private final String nsp;
        /**
         * Rooms start empty in this stub, unlike Socket.IO, which also puts each socket in a room
         * named after its id, so clients(nsp, id()) finds nothing here unless code joins that
         * room.
         */
        private final Set<String> rooms = ConcurrentHashMap.newKeySet();

        Client(Connection conn, String nsp) {
            this.conn = conn;
            this.nsp = nsp;
        }

        public String id() {
            // Every namespace's socket gets the bare connection sid here, unlike Socket.IO v2,
            // which gives a socket outside "/" the id nsp + "#" + sid.
            return conn.sid;
        }

        public String nsp() {
            return nsp;
        }

        /** A parameter of the connection's query, or null. */
        public String query(String name) {
            return conn.query.get(name);
        }

        public void join(String room) {
            rooms.add(room);
        }

        public void leave(String room) {
            rooms.remove(room);
        }

        public Set<String> rooms() {
            return rooms;
        }

        public void emit(String event, Object... args) {
            List<Object> list = new ArrayList<>();
            list.add(event);
            list.addAll(Arrays.asList(args));
            send("2", list.toArray());
        }

        /** Disconnects this socket; the default namespace's closes the whole connection. */
        public void disconnect() {
            // For "/" this stub closes the whole connection, unlike Socket.IO v2, where
            // socket.disconnect() without close set to true leaves the connection open even for
            // the default namespace.
            send("1", null);
            if ("/".equals(nsp)) {
                conn.ws.close(1000, null);
                conn.closed();
            } else {
                conn.disconnected(conn.sockets.remove(nsp));
            }
        }

        private void send(String head, Object[] args) {
            String prefix = "/".equals(nsp) ? "" : nsp + ",";
            String type = head.substring(0, 1);
            String id = head.substring(1);
            conn.ws.send("4" + type + prefix + id + (args == null ? "" : JSON.toJSONString(args)));
        }
    }
}
