// Stand-in for the back end's personal agenda: the entries of the event for the user logged in
// with the request's cookie (checked by UserRoutes), in start order; data from data/agenda.json.
package digivents.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class AgendaRoutes {

    AgendaRoutes(StubServer s, UserRoutes users) {
        JsonArray agenda = s.data("agenda.json").getAsJsonArray();
        s.route("GET", "api/myagenda", (req, p) -> {
            JsonObject user = users.user(req);
            if (user == null) return StubServer.error("Not authorized");
            String idUser = user.get("Id").getAsString(), idEvento = StubServer.query(req, "idEvento");
            List<JsonObject> entries = new ArrayList<>();
            for (JsonElement e : agenda) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("IdUser").getAsString().equals(idUser) && o.get("IdEvento").getAsString().equals(idEvento))
                    entries.add(o);
            }
            entries.sort(Comparator.comparing(o -> o.get("StartDate").getAsString()));
            return StubServer.ok(entries);
        });
    }
}
