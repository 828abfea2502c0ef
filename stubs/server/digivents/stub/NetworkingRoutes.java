// Stand-in for the event's back end: participants, minimal users, card exchanges, bookmarks,
// contact export, the old chat's messages and their unread counts (data/networking.json, users.json;
// the attendees of networking.json cannot log in).
package digivents.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class NetworkingRoutes {
    private static final Set<String> COMMON = Set.of("idEvento", "idUser", "lang");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static final String[] TEXTS = {"User", "Nome", "Cognome", "Azienda", "Ruolo", "Email", "UserKey", "Tag", "PictureUrl"};

    private final JsonArray users;
    private final JsonObject net;
    private final List<JsonObject> exchanges = new ArrayList<>(), messages = new ArrayList<>(),
            bookmarks = new ArrayList<>(), exports = new ArrayList<>();

    NetworkingRoutes(StubServer s) {
        net = s.data("networking.json").getAsJsonObject();
        users = s.data("users.json").getAsJsonObject().getAsJsonArray("users").deepCopy();
        users.addAll(net.getAsJsonArray("attendees"));
        copy("exchanges", exchanges);
        copy("messages", messages);
        copy("bookmarks", bookmarks);
        s.route("GET", "api/EvtUserMinimal", (req, p) -> StubServer.ok(minimalUsers(null, false)));
        s.route("GET", "api/EvtUserParticipant", (req, p) -> StubServer.ok(minimalUsers(req, true)));
        s.route("GET", "api/EvtUserProfileField", (req, p) -> StubServer.ok(net.get("profileFields")));
        s.route("GET", "api/EvtUserRecentChats", (req, p) -> StubServer.ok(recentChats(req)));
        s.route("GET", "api/ScambioBiglietti", (req, p) -> StubServer.ok(findExchanges(req)));
        s.route("POST", "api/ScambioBiglietti", (req, p) -> addExchange(req));
        s.route("GET", "api/bookmarks", (req, p) -> StubServer.ok(bookmarksOf(req)));
        s.route("POST", "api/bookmarks", (req, p) -> StubServer.ok(setBookmark(req)));
        s.route("GET", "api/chat/messages", (req, p) -> StubServer.ok(conversation(req)));
        s.route("POST", "api/chat/messages", (req, p) -> sendMessage(req));
        s.route("GET", "api/push/pending", (req, p) -> StubServer.ok(pending(req)));
        s.route("GET", "api/pictures/{name}", (req, p) -> picture(p.get("name")));
        s.route("POST", "api/contacts/delete", (req, p) -> StubServer.ok(deleteContact(req)));
        s.route("POST", "api/contacts/export", (req, p) -> exportContacts(StubServer.query(req, "userKey"), StubServer.query(req, "email"), StubServer.query(req, "lang")));
    }

    private void copy(String key, List<JsonObject> into) {
        for (JsonElement e : net.getAsJsonArray(key)) into.add(e.getAsJsonObject().deepCopy());
    }

    private static long num(RecordedRequest req, String name) {
        String v = StubServer.query(req, name);
        return v == null ? 0 : Long.parseLong(v);
    }

    private JsonObject user(long id) {
        for (JsonElement u : users)
            if (u.getAsJsonObject().get("Id").getAsLong() == id) return u.getAsJsonObject();
        return null;
    }

    /**
     * The users' public fields with "" for missing texts; participants are the members of the
     * participant group. Picture URLs are relative, or absolute when the request is given.
     */
    private JsonArray minimalUsers(RecordedRequest req, boolean participantsOnly) {
        JsonArray out = new JsonArray();
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (participantsOnly && !("," + u.get("Groups").getAsString() + ",").contains("," + net.get("participantGroup").getAsString() + ","))
                continue;
            JsonObject m = new JsonObject();
            m.add("Id", u.get("Id"));
            for (String k : TEXTS) m.addProperty(k, u.has(k) && !u.get(k).isJsonNull() ? u.get(k).getAsString() : "");
            m.addProperty("Chat", u.has("Chat") && u.get("Chat").getAsBoolean());
            m.addProperty("Hostess", u.has("Hostess") && u.get("Hostess").getAsBoolean());
            if (net.getAsJsonArray("pictures").contains(u.get("Id"))) {
                String path = "api/pictures/" + u.get("Id").getAsLong() + ".png";
                m.addProperty("PictureUrl", req == null ? path : req.getRequestUrl().resolve("/" + path).toString());
            }
            out.add(m);
        }
        return out;
    }

    private List<JsonObject> inEvent(List<JsonObject> list, RecordedRequest req) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (list) {
            for (JsonObject o : list)
                if (StubServer.query(req, "idEvento") == null || o.get("IdEvento").getAsLong() == num(req, "idEvento")) out.add(o);
        }
        return out;
    }

    /** Exchanges of the event whose every other query parameter equals the property of that name. */
    private JsonArray findExchanges(RecordedRequest req) {
        JsonArray out = new JsonArray();
        for (JsonObject x : inEvent(exchanges, req)) {
            boolean match = true;
            for (String name : req.getRequestUrl().queryParameterNames())
                if (!COMMON.contains(name))
                    match &= x.has(name) && x.get(name).getAsString().equalsIgnoreCase(StubServer.query(req, name));
            if (match) out.add(x);
        }
        return out;
    }

    /** Body {UserKey}: the exchange of idUser with the owner of that key, made once. */
    private MockResponse addExchange(RecordedRequest req) {
        Map<String, String> body = StubServer.body(req, new TypeToken<Map<String, String>>() {}.getType());
        long me = num(req, "idUser");
        JsonObject other = null;
        for (JsonElement u : users)
            if (u.getAsJsonObject().get("UserKey").getAsString().equals(body.get("UserKey"))) other = u.getAsJsonObject();
        if (other == null) return StubServer.error("Unknown user key");
        long idOther = other.get("Id").getAsLong();
        if (idOther == me || user(me) == null) return StubServer.error("Invalid contact");
        synchronized (exchanges) {
            for (JsonObject x : inEvent(exchanges, req))
                if (x.get("IdEvtUser").getAsLong() == me && x.get("IdUtenteLetto").getAsLong() == idOther) {
                    x.addProperty("Visibile", "True");
                    return StubServer.ok(x);
                }
            JsonObject x = new JsonObject();
            x.addProperty("Id", exchanges.stream().mapToLong(o -> o.get("Id").getAsLong()).max().orElse(0) + 1);
            x.addProperty("IdEvento", num(req, "idEvento"));
            x.addProperty("IdEvtUser", me);
            x.addProperty("IdUtenteLetto", idOther);
            x.addProperty("Visibile", "True");
            x.addProperty("VisibleInGenericApp", "True");
            x.addProperty("DataLettura", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            exchanges.add(x);
            return StubServer.ok(x);
        }
    }

    /** Body {ID_E, ID_UR, ID_UO}: removes the reader's exchanges with the other user; false when there were none. */
    private boolean deleteContact(RecordedRequest req) {
        Map<String, Double> b = StubServer.body(req, new TypeToken<Map<String, Double>>() {}.getType());
        synchronized (exchanges) {
            return exchanges.removeIf(x -> x.get("IdEvento").getAsLong() == b.get("ID_E").longValue()
                    && x.get("IdEvtUser").getAsLong() == b.get("ID_UR").longValue()
                    && x.get("IdUtenteLetto").getAsLong() == b.get("ID_UO").longValue());
        }
    }

    /** Records an export of the contacts of the user with that key to a valid address. */
    private MockResponse exportContacts(String userKey, String email, String lang) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) return StubServer.error("Invalid e-mail address");
        JsonObject u = null;
        for (JsonElement e : users)
            if (e.getAsJsonObject().get("UserKey").getAsString().equals(userKey)) u = e.getAsJsonObject();
        if (u == null) return StubServer.error("Unknown user key");
        JsonObject x = new JsonObject();
        x.addProperty("IdEvtUser", u.get("Id").getAsLong());
        x.addProperty("Email", email.trim());
        x.addProperty("Lang", lang);
        synchronized (exports) {
            exports.add(x);
        }
        return StubServer.ok(true);
    }

    private JsonArray bookmarksOf(RecordedRequest req) {
        JsonArray out = new JsonArray();
        for (JsonObject b : inEvent(bookmarks, req))
            if (b.get("IdEvtUser").getAsLong() == num(req, "idUser")) out.add(b);
        return out;
    }

    /** Body {tipo, id, value}: sets or clears the user's bookmark. */
    private boolean setBookmark(RecordedRequest req) {
        Map<String, Object> b = StubServer.body(req, new TypeToken<Map<String, Object>>() {}.getType());
        synchronized (bookmarks) {
            bookmarks.removeIf(x -> x.get("IdEvento").getAsLong() == num(req, "idEvento") && x.get("IdEvtUser").getAsLong() == num(req, "idUser")
                    && x.get("tipo").getAsString().equalsIgnoreCase(String.valueOf(b.get("tipo"))) && x.get("id").getAsString().equals(String.valueOf(b.get("id"))));
            if (Boolean.TRUE.equals(b.get("value"))) {
                JsonObject x = new JsonObject();
                x.addProperty("IdEvento", num(req, "idEvento"));
                x.addProperty("IdEvtUser", num(req, "idUser"));
                x.addProperty("tipo", String.valueOf(b.get("tipo")));
                x.addProperty("id", String.valueOf(b.get("id")));
                bookmarks.add(x);
            }
        }
        return true;
    }

    private static boolean between(JsonObject m, long a, long b) {
        long from = m.get("IdMittente").getAsLong(), to = m.get("IdDestinatario").getAsLong();
        return (from == a && to == b) || (from == b && to == a);
    }

    /** Messages of idUser with idOther, oldest first; the ones idUser received are marked read. */
    private JsonArray conversation(RecordedRequest req) {
        long me = num(req, "idUser"), other = num(req, "idOther");
        JsonArray out = new JsonArray();
        synchronized (messages) {
            for (JsonObject m : inEvent(messages, req))
                if (between(m, me, other)) {
                    out.add(m.deepCopy());
                    if (m.get("IdDestinatario").getAsLong() == me) m.addProperty("Letto", true);
                }
        }
        return out;
    }

    /** Body {IdDestinatario, Testo} from idUser. */
    private MockResponse sendMessage(RecordedRequest req) {
        Map<String, Object> b = StubServer.body(req, new TypeToken<Map<String, Object>>() {}.getType());
        long me = num(req, "idUser"), to = ((Number) b.get("IdDestinatario")).longValue();
        String text = b.get("Testo") == null ? "" : b.get("Testo").toString().trim();
        if (user(me) == null || user(to) == null) return StubServer.error("Unknown user");
        if (text.isEmpty()) return StubServer.error("Empty message");
        JsonObject m = new JsonObject();
        synchronized (messages) {
            m.addProperty("Id", messages.stream().mapToLong(o -> o.get("Id").getAsLong()).max().orElse(0) + 1);
            m.addProperty("IdEvento", num(req, "idEvento"));
            m.addProperty("IdMittente", me);
            m.addProperty("IdDestinatario", to);
            m.addProperty("Testo", text);
            m.addProperty("Data", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            m.addProperty("Letto", false);
            messages.add(m);
        }
        return StubServer.ok(m);
    }

    /** The users idUser exchanged messages with, latest conversation first. */
    private JsonArray recentChats(RecordedRequest req) {
        long me = num(req, "idUser");
        List<Long> others = new ArrayList<>();
        List<JsonObject> list = inEvent(messages, req);
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject m = list.get(i);
            long from = m.get("IdMittente").getAsLong(), to = m.get("IdDestinatario").getAsLong();
            long other = from == me ? to : to == me ? from : 0;
            if (other != 0 && !others.contains(other)) others.add(other);
        }
        JsonArray all = minimalUsers(req, false), out = new JsonArray();
        for (long id : others)
            for (JsonElement u : all)
                if (u.getAsJsonObject().get("Id").getAsLong() == id) out.add(u);
        return out;
    }

    /** A user's picture: a disc in a colour of its own, as a PNG. */
    private MockResponse picture(String name) throws Exception {
        long id = Long.parseLong(name.replace(".png", ""));
        if (user(id) == null) return new MockResponse().setResponseCode(404);
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id % 12) / 12f, 0.6f, 0.8f));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        Buffer png = new Buffer();
        ImageIO.write(img, "png", png.outputStream());
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(png);
    }

    /** Unread chat messages to idUser: from idSender (any sender when 0 or missing), and in all. */
    private Map<String, Long> pending(RecordedRequest req) {
        long me = num(req, "idUser"), sender = num(req, "idSender"), chats = 0, all = 0;
        for (JsonObject m : inEvent(messages, req))
            if (m.get("IdDestinatario").getAsLong() == me && !m.get("Letto").getAsBoolean()) {
                all++;
                if (sender == 0 || m.get("IdMittente").getAsLong() == sender) chats++;
            }
        return Map.of("chats", chats, "messages", all);
    }
}
