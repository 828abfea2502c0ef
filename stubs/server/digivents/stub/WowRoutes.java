// Stand-in for the back end's wow-button endpoints (background media info and file, download
// trace, wow timestamp), working on data/wow.json for users checked by UserRoutes.
package digivents.stub;

import com.google.gson.JsonObject;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class WowRoutes {

    /** "idEvento/idUser" of each traced download. */
    final List<String> downloads = new CopyOnWriteArrayList<>();

    WowRoutes(StubServer s, UserRoutes users) {
        JsonObject events = s.data("wow.json").getAsJsonObject();
        s.route("GET", "api/wow/background", (req, p) -> {
            JsonObject ev = event(events, users, req);
            if (ev == null) return StubServer.error("Not authorized");
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("timestamp", ev.get("timestamp").getAsLong());
            r.put("url", s.baseUrl() + "api/wow/media/" + StubServer.query(req, "idEvento") + "/" + ev.get("file").getAsString()
                    + "?v=" + ev.get("timestamp").getAsLong());
            return StubServer.ok(r);
        });
        s.route("GET", "api/wow/media/{idEvento}/{file}", (req, p) -> {
            JsonObject ev = events.getAsJsonObject(p.get("idEvento"));
            if (ev == null || !ev.get("file").getAsString().equals(p.get("file"))) return new MockResponse().setResponseCode(404);
            return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(ev.get("content").getAsString());
        });
        s.route("POST", "api/wow/trace", (req, p) -> {
            if (event(events, users, req) == null) return StubServer.error("Not authorized");
            downloads.add(StubServer.query(req, "idEvento") + "/" + StubServer.query(req, "idUser"));
            return StubServer.ok(true);
        });
        s.route("GET", "api/wow/timestamp", (req, p) -> {
            JsonObject ev = event(events, users, req);
            return ev == null ? StubServer.error("Not authorized") : StubServer.ok(ev.get("wowTimestamp").getAsLong());
        });
    }

    private static JsonObject event(JsonObject events, UserRoutes users, RecordedRequest req) {
        if (users.user(StubServer.query(req, "idUser"), StubServer.query(req, "pass")) == null) return null;
        return events.getAsJsonObject(StubServer.query(req, "idEvento"));
    }
}
