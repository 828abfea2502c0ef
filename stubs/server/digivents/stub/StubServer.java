// Stand-in for the event's back end (REST API, later the live chat hub), used by the tests and the start command.
package digivents.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    public interface Handler {
        MockResponse handle(RecordedRequest req, Map<String, String> pathParams) throws Exception;
    }

    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").serializeNulls().disableHtmlEscaping().create();

    private final MockWebServer server = new MockWebServer();
    private record Route(String method, String[] pattern, Handler handler) {}

    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, JsonElement> data = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> stats = Collections.synchronizedList(new ArrayList<>());

    private StubServer() throws IOException {
        File dir = new File(System.getProperty("digivents.stub.data", "stubs/server/data"));
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) throw new IOException("No data directory " + dir.getAbsolutePath());
        for (File f : files)
            data.put(f.getName(), JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        // Route groups: one line per area.
        new ContentRoutes(this);
        new HubRoutes(this);
        UserRoutes users = new UserRoutes(this);
        new WowRoutes(this, users);
        new NetworkingRoutes(this);
        new AgendaRoutes(this, users);
        new MediaRoutes(this);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest req) {
                return StubServer.this.dispatch(req);
            }
        });
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Parsed content of data/&lt;file&gt;, loaded at start. */
    public JsonElement data(String file) {
        return data.get(file);
    }

    public List<Map<String, Object>> stats() {
        return stats;
    }

    /** Registers a handler; path segments written {name} match any segment and go into pathParams. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.replaceAll("^/|/$", "").split("/"), handler));
    }

    private MockResponse dispatch(RecordedRequest req) {
        List<String> segs = req.getRequestUrl().pathSegments();
        for (Route r : routes) {
            String[] pat = r.pattern();
            if (!r.method().equals(req.getMethod()) || pat.length != segs.size()) continue;
            Map<String, String> params = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < pat.length && match; i++) {
                if (pat[i].startsWith("{") && pat[i].endsWith("}")) params.put(pat[i].substring(1, pat[i].length() - 1), segs.get(i));
                else match = pat[i].equals(segs.get(i));
            }
            if (!match) continue;
            try {
                return r.handler().handle(req, params);
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
            }
        }
        return new MockResponse().setResponseCode(404).setBody("Not found");
    }

    public static String query(RecordedRequest req, String name) {
        return req.getRequestUrl().queryParameter(name);
    }

    public static <T> T body(RecordedRequest req, java.lang.reflect.Type type) {
        return GSON.fromJson(req.getBody().clone().readUtf8(), type);
    }

    public static MockResponse json(Object o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(o));
    }

    public static MockResponse ok(Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "ok");
        m.put("error", null);
        m.put("result", result);
        return json(m);
    }

    public static MockResponse error(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "error");
        m.put("error", msg);
        return json(m);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }
}
