// Stand-in for the back end's photo upload: keeps the JPEG photos the app posts (in memory) and serves them back.
package digivents.stub;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MediaRoutes {

    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();

    MediaRoutes(StubServer s) {
        s.route("POST", "api/media/photos", (req, p) -> {
            String name = StubServer.query(req, "name");
            byte[] b = req.getBody().readByteArray();
            if (name == null || b.length < 2 || (b[0] & 0xff) != 0xFF || (b[1] & 0xff) != 0xD8)
                return StubServer.error("A named JPEG photo is required");
            String key = StubServer.query(req, "idEvento") + "/" + name;
            photos.put(key, b);
            return StubServer.ok(key);
        });
        s.route("GET", "api/media/photos/{idEvento}/{name}", (req, p) -> {
            byte[] b = photos.get(p.get("idEvento") + "/" + p.get("name"));
            return b == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(b));
        });
    }
}
