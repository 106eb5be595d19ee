/*
 * Stand-in for the room server (a server that commands media servers): a JSON-RPC 2.0 WebSocket
 * server on 127.0.0.1 (any path) that keeps rooms and their participants and answers joinRoom,
 * publishVideo, receiveVideoFrom, onIceCandidate and leaveRoom. SDP answers are made from the offers
 * (directions turned round, the session named after the endpoint whose media it carries); after each
 * exchange the server sends its own host candidate for that endpoint. No media is handled.
 *   mvn -q compile exec:java -Dexec.mainClass=server.RoomServer -Dport=8443   (ws://127.0.0.1:8443/room)
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RoomServer extends WebSocketServer {
    static final int USER_EXISTS = 104, NOT_IN_ROOM = 105, NOT_PUBLISHED = 106, BAD_PARAMS = -32602, NO_METHOD = -32601;
    private static final Gson GSON = new Gson();
    /** room name -> user name -> that user's socket (whose attachment is its Participant) */
    private final Map<String, Map<String, WebSocket>> rooms = new HashMap<>();
    /** Every request, in order, as "user method params" ("-" before joining). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private boolean print;

    private static class Participant {
        final String name;
        final String room;
        boolean published;

        Participant(String name, String room) {
            this.name = name;
            this.room = room;
        }
    }

    public RoomServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts a server on port and waits until it listens. */
    public static RoomServer start(int port) throws Exception {
        RoomServer server = new RoomServer(port);
        server.start();
        server.started.await();
        if (server.failure != null) {
            throw server.failure;
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        RoomServer server = start(Integer.getInteger("port", 8443));
        server.print = true;
        System.out.println("RoomServer on ws://127.0.0.1:" + server.getPort() + "/room");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (rooms) {
            leave(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            failure = e;
            started.countDown();
        }
        e.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (rooms) { // not on this: stop() holds that while it waits for the sockets to close
            handle(conn, text);
        }
    }

    private void handle(WebSocket conn, String text) {
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(conn, null, error(-32700, "Parse error"));
            return;
        }
        JsonElement id = request.get("id");
        String method = text(request, "method");
        JsonObject p = request.get("params") instanceof JsonObject ? request.getAsJsonObject("params") : new JsonObject();
        Participant me = conn.getAttachment();
        String line = (me == null ? "-" : me.name) + " " + method + " " + p;
        requests.add(line);
        if (print) {
            System.out.println(line);
        }
        if (method == null) {
            reply(conn, id, error(-32600, "Invalid request"));
        } else if (method.equals("joinRoom")) {
            join(conn, id, me, text(p, "user"), text(p, "room"));
        } else if (me == null) {
            reply(conn, id, error(NOT_IN_ROOM, "Not in a room"));
        } else if (method.equals("publishVideo") && text(p, "sdpOffer") != null) {
            me.published = true;
            reply(conn, id, object("sdpAnswer", answer(text(p, "sdpOffer"), me.name)));
            JsonObject published = object("id", me.name);
            published.add("streams", webcam());
            notifyOthers(me, "participantPublished", published);
            sendCandidate(conn, me.name, text(p, "sdpOffer"));
        } else if (method.equals("receiveVideoFrom") && text(p, "sender") != null && text(p, "sdpOffer") != null) {
            String sender = text(p, "sender");
            sender = sender.contains("_") ? sender.substring(0, sender.lastIndexOf('_')) : sender;
            WebSocket other = rooms.get(me.room).get(sender);
            if (other == null || !((Participant) other.getAttachment()).published) {
                reply(conn, id, error(NOT_PUBLISHED, "User " + sender + " is not publishing in room " + me.room));
            } else {
                reply(conn, id, object("sdpAnswer", answer(text(p, "sdpOffer"), sender)));
                sendCandidate(conn, sender, text(p, "sdpOffer"));
            }
        } else if (method.equals("onIceCandidate") && text(p, "candidate") != null) {
            String endpoint = text(p, "endpointName");
            if (endpoint == null || !rooms.get(me.room).containsKey(endpoint)) {
                reply(conn, id, error(BAD_PARAMS, "No endpoint " + endpoint + " in room " + me.room));
            } else {
                // The candidate only has to be present and is then dropped, since no media is
                // handled here; the room server it imitates hands each candidate to the media
                // server's endpoint of that name.
                reply(conn, id, new JsonObject());
            }
        } else if (method.equals("leaveRoom")) {
            leave(conn);
            reply(conn, id, new JsonObject());
        } else if (method.matches("publishVideo|receiveVideoFrom|onIceCandidate")) {
            reply(conn, id, error(BAD_PARAMS, "Missing parameters for " + method));
        } else {
            reply(conn, id, error(NO_METHOD, "Method not found: " + method));
        }
    }

    private void join(WebSocket conn, JsonElement id, Participant me, String user, String room) {
        if (me != null) {
            reply(conn, id, error(BAD_PARAMS, "Already in room " + me.room));
            return;
        }
        if (user == null || room == null) {
            reply(conn, id, error(BAD_PARAMS, "joinRoom needs user and room"));
            return;
        }
        Map<String, WebSocket> members = rooms.get(room);
        if (members == null) {
            members = new LinkedHashMap<>();
            rooms.put(room, members);
        }
        if (members.containsKey(user)) {
            reply(conn, id, error(USER_EXISTS, "User " + user + " already exists in room " + room));
            return;
        }
        JsonArray value = new JsonArray();
        for (Map.Entry<String, WebSocket> member : members.entrySet()) {
            JsonObject other = object("id", member.getKey());
            if (((Participant) member.getValue().getAttachment()).published) {
                other.add("streams", webcam());
            }
            value.add(other);
        }
        me = new Participant(user, room);
        conn.setAttachment(me);
        members.put(user, conn);
        JsonObject result = new JsonObject();
        result.add("value", value);
        reply(conn, id, result);
        notifyOthers(me, "participantJoined", object("id", user));
    }

    /** Takes the socket's participant out of its room and tells the others. */
    private void leave(WebSocket conn) {
        Participant me = conn.getAttachment();
        if (me == null) {
            return;
        }
        conn.setAttachment(null);
        Map<String, WebSocket> members = rooms.get(me.room);
        members.remove(me.name);
        if (members.isEmpty()) {
            rooms.remove(me.room);
        }
        notifyOthers(me, "participantLeft", object("name", me.name));
    }

    /** The answer to an offer: the offer's media sections with their directions turned round. */
    private String answer(String offer, String endpoint) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
                .append(" 1 IN IP4 127.0.0.1\r\ns=").append(endpoint).append("\r\nt=0 0\r\n");
        boolean media = false;
        for (String line : offer.split("\r?\n")) {
            media |= line.startsWith("m=");
            if (media) {
                sdp.append(line.equals("a=recvonly") ? "a=sendonly" : line.equals("a=sendonly") ? "a=recvonly" : line)
                        .append("\r\n");
            }
        }
        return sdp.toString();
    }

    /** The server's host candidate for endpoint, in the offer's first media section. */
    private void sendCandidate(WebSocket conn, String endpoint, String offer) {
        String mid = "0";
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
                break;
            }
        }
        JsonObject params = object("endpointName", endpoint);
        params.addProperty("candidate", "candidate:1 1 UDP 2013266431 127.0.0.1 " + getPort() + " typ host");
        params.addProperty("sdpMid", mid);
        params.addProperty("sdpMLineIndex", 0);
        send(conn, "iceCandidate", params);
    }

    private void notifyOthers(Participant me, String method, JsonObject params) {
        Map<String, WebSocket> members = rooms.get(me.room);
        if (members != null) {
            for (Map.Entry<String, WebSocket> member : members.entrySet()) {
                if (!member.getKey().equals(me.name)) {
                    send(member.getValue(), method, params);
                }
            }
        }
    }

    private static void send(WebSocket conn, String method, JsonObject params) {
        JsonObject message = object("jsonrpc", "2.0");
        message.addProperty("method", method);
        message.add("params", params);
        if (conn.isOpen()) {
            conn.send(GSON.toJson(message));
        }
    }

    /** Sends a result, or an error when the object is {"error": ...}. */
    private static void reply(WebSocket conn, JsonElement id, JsonObject result) {
        JsonObject message = object("jsonrpc", "2.0");
        message.add("id", id);
        if (result.has("error")) {
            message.add("error", result.get("error"));
        } else {
            message.add("result", result);
        }
        if (conn.isOpen()) {
            conn.send(GSON.toJson(message));
        }
    }

    private static JsonObject error(int code, String text) {
        JsonObject error = object("message", text);
        error.addProperty("code", code);
        return object("error", error);
    }

    private static JsonObject object(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement) {
            object.add(name, (JsonElement) value);
        } else {
            object.addProperty(name, (String) value);
        }
        return object;
    }

    private static JsonArray webcam() {
        JsonArray streams = new JsonArray();
        streams.add(object("id", "webcam"));
        return streams;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
