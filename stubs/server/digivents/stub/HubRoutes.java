// Stand-in for the live chat hub (SignalR JSON protocol over WebSocket) and its login, over the users of users.json
// and networking.json; replaces the live server.
package digivents.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class HubRoutes {
    private static final String RS = "\u001e";
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final String eventCode;
    private final JsonArray pictures;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> pending = new ConcurrentHashMap<>();
    private final Map<WebSocket, Long> sockets = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Integer> read = new ConcurrentHashMap<>();

    private static class Room {
        String key;
        long[] ids;
        List<JsonObject> messages = new ArrayList<>();
    }

    static String roomKey(long a, long b) {
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    HubRoutes(StubServer s) {
        JsonObject net = s.data("networking.json").getAsJsonObject();
        List<JsonElement> all = new ArrayList<>();
        s.data("users.json").getAsJsonObject().getAsJsonArray("users").forEach(all::add);
        net.getAsJsonArray("attendees").forEach(all::add);
        for (JsonElement u : all)
            users.put(u.getAsJsonObject().get("Id").getAsLong(), u.getAsJsonObject());
        pictures = net.getAsJsonArray("pictures");
        eventCode = s.data("event.json").getAsJsonObject().getAsJsonObject("evento").get("Codice").getAsString();
        for (JsonElement r : s.data("live.json").getAsJsonObject().getAsJsonArray("rooms")) {
            JsonArray ids = r.getAsJsonObject().getAsJsonArray("users");
            Room room = room(ids.get(0).getAsLong(), ids.get(1).getAsLong());
            for (JsonElement m : r.getAsJsonObject().getAsJsonArray("messages"))
                room.messages.add(message(room, m.getAsJsonObject().get("sender").getAsLong(),
                        m.getAsJsonObject().get("dateUtc").getAsString(), m.getAsJsonObject().get("text").getAsString()));
        }
        s.route("POST", "api/live/login", (req, p) -> {
            Map<String, String> b = StubServer.body(req, Map.class);
            if (!eventCode.equals(b.get("eventCode"))) return StubServer.error("Unknown event");
            for (JsonObject u : users.values()) {
                String pass = !u.has("Pass") ? null : u.get("Pass").isJsonNull() ? "" : u.get("Pass").getAsString();
                if (pass != null && u.get("User").getAsString().equalsIgnoreCase(String.valueOf(b.get("username")))
                        && pass.equals(b.get("password") == null ? "" : b.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, u.get("Id").getAsLong());
                    return StubServer.ok(token);
                }
            }
            return StubServer.error("Invalid username or password");
        });
        s.route("POST", "hub/chat/negotiate", (req, p) -> {
            Long id = caller(req);
            if (id == null) return new MockResponse().setResponseCode(401);
            String token = UUID.randomUUID().toString();
            pending.put(token, id);
            JsonObject o = new JsonObject();
            // Both ids are the same token in this stub, while a SignalR server answering negotiate
            // version 1 returns a separate connectionToken, which the client then sends as the id
            // query parameter of the WebSocket request.
            o.addProperty("connectionId", token);
            o.addProperty("connectionToken", token);
            o.addProperty("negotiateVersion", 1);
            o.add("availableTransports", JsonParser.parseString("[{\"transport\":\"WebSockets\",\"transferFormats\":[\"Text\"]}]"));
            return StubServer.json(o);
        });
        s.route("GET", "hub/chat", (req, p) -> {
            Long id = pending.remove(String.valueOf(StubServer.query(req, "id")));
            if (id == null || !id.equals(caller(req))) return new MockResponse().setResponseCode(401);
            return new MockResponse().withWebSocketUpgrade(new Connection(id));
        });
        ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "hub-ping");
            t.setDaemon(true);
            return t;
        });
        // Pings go out every 10 seconds here, while the default server keep-alive interval of
        // SignalR is 15 seconds.
        pinger.scheduleAtFixedRate(() -> sockets.keySet().forEach(w -> w.send("{\"type\":6}" + RS)), 10, 10, TimeUnit.SECONDS);
    }

    private Long caller(RecordedRequest req) {
        String auth = req.getHeader("Authorization");
        return auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
    }

    private class Connection extends WebSocketListener {
        final long id;
        boolean handshaken;

        Connection(long id) {
            this.id = id;
        }

        @Override
        public void onMessage(WebSocket ws, okio.ByteString bytes) {
            onMessage(ws, bytes.utf8());
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            for (String frame : text.split(RS)) {
                if (frame.isEmpty()) continue;
                JsonObject m = JsonParser.parseString(frame).getAsJsonObject();
                // Any first frame counts as the handshake and is answered with an empty object,
                // whatever protocol it names; a SignalR server checks the requested protocol and
                // answers with an error object when it does not support it.
                if (!handshaken) {
                    handshaken = true;
                    ws.send("{}" + RS);
                    online(ws, id);
                } else if (m.get("type").getAsInt() == 1) {
                    JsonObject done = new JsonObject();
                    done.addProperty("type", 3);
                    done.add("invocationId", m.get("invocationId"));
                    try {
                        JsonArray args = m.getAsJsonArray("arguments");
                        done.add("result", invoke(id, m.get("target").getAsString(), args.size() > 0 ? args.get(0).getAsJsonObject() : new JsonObject()));
                    } catch (Exception e) {
                        done.addProperty("error", e.getMessage());
                    }
                    if (m.has("invocationId")) ws.send(StubServer.GSON.toJson(done) + RS);
                } else if (m.get("type").getAsInt() == 7) ws.close(1000, null);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            offline(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, okhttp3.Response r) {
            offline(ws);
        }
    }

    private synchronized void online(WebSocket ws, long id) {
        boolean first = !sockets.containsValue(id);
        sockets.put(ws, id);
        if (first) status("userIsOnLine", id);
    }

    private synchronized void offline(WebSocket ws) {
        Long id = sockets.remove(ws);
        if (id != null && !sockets.containsValue(id)) status("userIsOffLine", id);
    }

    private void status(String target, long id) {
        JsonObject arg = new JsonObject();
        arg.add("user", roomUser(id));
        String frame = invocation(target, arg);
        sockets.forEach((w, i) -> {
            if (i != id) w.send(frame);
        });
    }

    private static String invocation(String target, JsonElement arg) {
        JsonObject o = new JsonObject();
        o.addProperty("type", 1);
        o.addProperty("target", target);
        JsonArray args = new JsonArray();
        args.add(arg);
        o.add("arguments", args);
        return StubServer.GSON.toJson(o) + RS;
    }

    private synchronized JsonElement invoke(long me, String target, JsonObject a) {
        switch (target) {
            case "getUsersOnLine": {
                JsonArray list = new JsonArray();
                sockets.values().stream().distinct().forEach(id -> list.add(roomUser(id)));
                return list;
            }
            case "getRoomsForUser": {
                if (idOf(a.get("userKey").getAsString()) != me) throw new IllegalArgumentException("Forbidden");
                List<JsonElement> list = new ArrayList<>();
                rooms.values().stream().filter(r -> member(r, me)).sorted(Comparator.comparing(HubRoutes::lastDate).reversed())
                        .forEach(r -> list.add(room(r, me)));
                return page(list, a.get("page").getAsInt(), a.get("pageSize").getAsInt(), false);
            }
            case "getUsers": {
                checkEvent(a);
                String q = a.get("SearchText").isJsonNull() ? "" : a.get("SearchText").getAsString().toLowerCase();
                List<JsonElement> list = new ArrayList<>();
                for (long id : users.keySet()) {
                    JsonObject u = roomUser(id);
                    if ((u.get("fullName").getAsString() + " " + u.get("company").getAsString() + " " + u.get("role").getAsString()).toLowerCase().contains(q))
                        list.add(u);
                }
                return page(list, a.get("Page").getAsInt(), a.get("PageSize").getAsInt(), false);
            }
            case "getRoom": {
                JsonObject o = new JsonObject();
                o.add("data", room(member(a.get("roomKey").getAsString(), me), me));
                return o;
            }
            case "getOrCreateRoom": {
                checkEvent(a);
                if (idOf(a.get("EvtUserKey_Source").getAsString()) != me) throw new IllegalArgumentException("Forbidden");
                return room(room(me, idOf(a.get("EvtUserKey_Target").getAsString())), me);
            }
            case "getMessages": {
                String key = a.get("roomKey").getAsString();
                List<JsonElement> list = new ArrayList<>();
                if (rooms.containsKey(key)) {
                    Room r = member(key, me);
                    list.addAll(r.messages);
                    read.put(me + "/" + key, r.messages.size());
                }
                return page(list, a.get("page").getAsInt(), a.get("pageSize").getAsInt(), true);
            }
            case "sendMessageToRoomWithChannel": {
                Room r = member(a.get("Channel").getAsString(), me);
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                JsonObject m = message(r, me, f.format(new Date()), a.get("Text").getAsString());
                r.messages.add(m);
                read.put(me + "/" + r.key, r.messages.size());
                String frame = invocation("newMessage", m);
                sockets.forEach((w, id) -> {
                    if (id == r.ids[0] || id == r.ids[1]) w.send(frame);
                });
                return m;
            }
            default:
                throw new IllegalArgumentException("Unknown method " + target);
        }
    }

    private void checkEvent(JsonObject a) {
        if (!eventCode.equals(a.get("EventCode").getAsString())) throw new IllegalArgumentException("Unknown event");
    }

    private long idOf(String userKey) {
        for (JsonObject u : users.values())
            if (u.get("UserKey").getAsString().equals(userKey)) return u.get("Id").getAsLong();
        throw new IllegalArgumentException("Unknown user " + userKey);
    }

    private static boolean member(Room r, long id) {
        return r.ids[0] == id || r.ids[1] == id;
    }

    private Room member(String key, long me) {
        Room r = rooms.get(key);
        if (r == null || !member(r, me)) throw new IllegalArgumentException("Room not found");
        return r;
    }

    private static String lastDate(Room r) {
        return r.messages.isEmpty() ? "" : r.messages.get(r.messages.size() - 1).get("dateUtc").getAsString();
    }

    /** One page of items; with newestFirst page 0 is the end of the list, each page kept in list order. */
    private static JsonObject page(List<JsonElement> all, int page, int size, boolean newestFirst) {
        int n = all.size();
        int from = newestFirst ? Math.max(0, n - (page + 1) * size) : Math.min(n, page * size);
        int to = newestFirst ? Math.max(0, n - page * size) : Math.min(n, (page + 1) * size);
        JsonArray list = new JsonArray();
        all.subList(from, to).forEach(list::add);
        JsonObject meta = new JsonObject(), data = new JsonObject(), o = new JsonObject();
        meta.addProperty("page", page);
        meta.addProperty("pageSize", size);
        meta.addProperty("totalItems", n);
        meta.addProperty("totalPages", (n + size - 1) / size);
        data.add("list", list);
        data.add("paginationMeta", meta);
        o.add("data", data);
        return o;
    }

    private JsonObject room(Room r, long me) {
        JsonObject o = new JsonObject();
        o.addProperty("roomKey", r.key);
        JsonArray us = new JsonArray();
        us.add(roomUser(r.ids[0]));
        us.add(roomUser(r.ids[1]));
        o.add("users", us);
        long other = r.ids[0] == me ? r.ids[1] : r.ids[0];
        o.addProperty("isOnline", sockets.containsValue(other));
        boolean unread = false;
        for (int i = read.getOrDefault(me + "/" + r.key, 0); i < r.messages.size(); i++)
            unread |= r.messages.get(i).getAsJsonObject("sender").get("idEvtUser").getAsLong() != me;
        o.addProperty("hasNewMessages", unread);
        return o;
    }

    private Room room(long a, long b) {
        return rooms.computeIfAbsent(roomKey(a, b), k -> {
            Room r = new Room();
            r.key = k;
            r.ids = new long[]{a, b};
            return r;
        });
    }

    private JsonObject message(Room room, long sender, String dateUtc, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("roomKey", room.key);
        m.add("sender", roomUser(sender));
        m.addProperty("dateUtc", dateUtc);
        JsonObject data = new JsonObject();
        data.addProperty("text", text);
        m.add("data", data);
        return m;
    }

    private JsonObject roomUser(long id) {
        JsonObject u = users.get(id), r = new JsonObject();
        r.addProperty("userKey", u.get("UserKey").getAsString());
        r.addProperty("idEvtUser", id);
        r.addProperty("firstName", u.get("Nome").getAsString());
        r.addProperty("lastName", u.get("Cognome").getAsString());
        r.addProperty("fullName", u.get("Nome").getAsString() + " " + u.get("Cognome").getAsString());
        r.addProperty("userName", u.get("User").getAsString());
        r.addProperty("company", u.get("Azienda").getAsString());
        r.addProperty("role", u.get("Ruolo").getAsString());
        r.addProperty("avatar", pictures.contains(u.get("Id")) ? "api/pictures/" + id + ".png" : null);
        r.addProperty("chat", u.get("Chat").getAsBoolean());
        r.addProperty("isOnline", sockets.containsValue(id));
        return r;
    }
}
