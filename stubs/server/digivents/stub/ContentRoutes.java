// Stand-in for the event's back end: event content, event list, statistics and web pages.
package digivents.stub;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import okhttp3.mockwebserver.MockResponse;

import java.util.List;
import java.util.Map;

class ContentRoutes {

    ContentRoutes(StubServer s) {
        JsonElement events = s.data("users.json").getAsJsonObject().get("events");
        s.route("GET", "api/events/{idEvento}/content", (req, p) -> {
            for (String file : new String[]{"event.json", "event_" + p.get("idEvento") + ".json"}) {
                JsonElement content = s.data(file);
                if (content != null && p.get("idEvento").equals(content.getAsJsonObject().getAsJsonObject("evento").get("Id").getAsString()))
                    return StubServer.ok(content);
            }
            return StubServer.error("Event not found");
        });
        s.route("GET", "api/events", (req, p) -> StubServer.ok(events));
        s.route("POST", "api/stats", (req, p) -> {
            List<Map<String, Object>> posted = StubServer.body(req, new TypeToken<List<Map<String, Object>>>() {}.getType());
            s.stats().addAll(posted);
            return StubServer.ok(posted.size());
        });
        s.route("GET", "pages/{name}", (req, p) -> new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><h1>" + p.get("name") + "</h1></body></html>"));
    }
}
