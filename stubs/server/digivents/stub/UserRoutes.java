// Stand-in for the back end's user endpoints (login, user read, export, save with password rules),
// working on the users of data/users.json.
package digivents.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class UserRoutes {

    static final String DEFAULT_PASSWORD = "<DEFAULT_PASSWORD>";
    private static final String[] PROFILE = {"Nome", "Cognome", "Azienda", "Ruolo", "Email", "Instagram", "Twitter", "Linkedin", "Facebook"};
    private static final String[] WEAK = {"password", "12345678", "qwerty"};

    private final JsonArray users;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    UserRoutes(StubServer s) {
        users = s.data("users.json").getAsJsonObject().getAsJsonArray("users");
        s.route("POST", "api/login", (req, p) -> login(StubServer.body(req, JsonObject.class)));
        s.route("GET", "api/users/{id}", (req, p) -> {
            if (user(req) == null) return StubServer.error("Not authorized");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement u : users)
                if (u.getAsJsonObject().get("Id").getAsString().equals(p.get("id"))) found.add(pub(u.getAsJsonObject(), false));
            return StubServer.ok(found);
        });
        s.route("GET", "api/export/EvtUser", (req, p) -> {
            if (user(req) == null) return StubServer.error("Not authorized");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement u : users) found.add(pub(u.getAsJsonObject(), false));
            return StubServer.ok(found);
        });
        s.route("POST", "api/push/chatstatus", (req, p) -> {
            for (JsonElement u : users)
                if (u.getAsJsonObject().get("Id").getAsString().equals(StubServer.query(req, "idUser"))) {
                    u.getAsJsonObject().addProperty("Chat", Boolean.parseBoolean(StubServer.query(req, "enabled")));
                    return StubServer.ok(true);
                }
            return StubServer.error("User not found");
        });
        s.route("POST", "api/users/save", (req, p) -> save(user(req), StubServer.body(req, JsonObject.class)));
    }

    /** The user owning the DGV_AUTH token of the request's Cookie header, or null. */
    JsonObject user(RecordedRequest req) {
        String cookie = req.getHeader("Cookie");
        if (cookie == null) return null;
        for (String c : cookie.split(";"))
            if (c.trim().startsWith("DGV_AUTH=")) return sessions.get(c.trim().substring(9));
        return null;
    }

    /** The user whose Id and password are given, or null. */
    JsonObject user(String id, String pass) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("Id").getAsString().equals(id) && u.get("Pass").getAsString().equals(pass)) return u;
        }
        return null;
    }

    private MockResponse login(JsonObject b) {
        String name = b.get("user").getAsString(), pwd = b.get("password").getAsString();
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (!u.get("User").getAsString().equalsIgnoreCase(name)) continue;
            if (pwd.equals(DEFAULT_PASSWORD)) {
                if (u.get("PasswordRequired").getAsBoolean()) return StubServer.error("Password required");
            } else if (!u.get("Pass").getAsString().equals(pwd)) break;
            if (!u.get("DeviceId").isJsonNull() && !u.get("DeviceId").equals(b.get("udid")))
                return StubServer.error("User already associated to a device");
            String token = UUID.randomUUID().toString();
            sessions.put(token, u);
            return StubServer.ok(pub(u, true)).setHeader("Set-Cookie", "DGV_AUTH=" + token + "; Path=/; HttpOnly");
        }
        return StubServer.error("Invalid user or password");
    }

    private MockResponse save(JsonObject me, JsonObject b) {
        if (me == null || !me.get("Id").equals(b.get("Id"))) return StubServer.error("Not authorized");
        String pass = b.has("Pass") && !b.get("Pass").isJsonNull() ? b.get("Pass").getAsString() : null;
        if (pass != null && !pass.equals(me.get("Pass").getAsString())) {
            String rules = "";
            if (pass.length() < 8) rules += ";minl=8";
            if (!pass.matches(".*[^A-Za-z0-9].*")) rules += ";punct=1";
            if (!pass.matches(".*[a-z].*") || !pass.matches(".*[A-Z].*")) rules += ";lowerupper=1";
            if (!pass.matches(".*[A-Za-z].*") || !pass.matches(".*[0-9].*")) rules += ";lettersnumbers=1";
            for (String w : WEAK)
                if (pass.toLowerCase().contains(w) || pass.equalsIgnoreCase(me.get("User").getAsString())) {
                    rules += ";noweak=1";
                    break;
                }
            if (!rules.isEmpty()) return StubServer.error("INSECURE PASSWORD" + rules);
            me.addProperty("Pass", pass);
            me.addProperty("DataScadenzaPassword", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .format(new Date(System.currentTimeMillis() + 180L * 24 * 3600 * 1000)));
        }
        for (String f : PROFILE) if (b.has(f)) me.add(f, b.get(f));
        return StubServer.ok(pub(me, true));
    }

    /** The user without the server-only keys and, unless asked, its password. */
    private static JsonObject pub(JsonObject u, boolean withPass) {
        JsonObject c = u.deepCopy();
        if (!withPass) c.remove("Pass");
        c.remove("PasswordRequired");
        c.remove("DeviceId");
        return c;
    }
}
