package com.raltalix.digivents.data.bookmarks;

import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.services.NetworkingApi;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's bookmarks ({"tipo", "id"} maps): kept in a file per event and user, and sent to the
 * back end (api/bookmarks) when there is a connection.
 */
public class EvtUserBookmarkService {
    private static final Type LIST = new TypeToken<List<Map>>() {}.getType();

    private static File file(Digivents app) {
        return new File(app.getFilesDir(), "bookmarks_" + app.getApplicationData().ID_EVENTO() + "_" + app.getApplicationData().ID_USER() + ".json");
    }

    /**
     * With refresh and a connection, the stored bookmarks are first replaced by the back end's.
     */
    public static synchronized List<Map> read(Digivents app, boolean refresh) throws Exception {
        if (refresh && IoUtils.isNetworkConnected(app))
            Files.write(file(app).toPath(), NetworkingApi.get(app, "bookmarks", null).toString().getBytes(StandardCharsets.UTF_8));
        if (!file(app).exists()) return new ArrayList<>();
        List<Map> list = Utility.GSON.fromJson(new String(Files.readAllBytes(file(app).toPath()), StandardCharsets.UTF_8), LIST);
        return list == null ? new ArrayList<>() : list;
    }

    public static boolean isBookmarked(Digivents app, EvtUserBookmarkType type, String id) throws Exception {
        for (Map b : read(app, false))
            if (type.toString().equalsIgnoreCase(String.valueOf(b.get("tipo"))) && id.equals(String.valueOf(b.get("id")))) return true;
        return false;
    }

    /**
     * Sets or clears the bookmark locally, then on the back end when online; extra, when given, is
     * kept with it.
     */
    public static synchronized void setBookmark(Digivents app, EvtUserBookmarkType type, String id, boolean value, Object extra) throws Exception {
        List<Map> list = read(app, false);
        list.removeIf(b -> type.toString().equalsIgnoreCase(String.valueOf(b.get("tipo"))) && id.equals(String.valueOf(b.get("id"))));
        Map<String, Object> bookmark = new HashMap<>();
        bookmark.put("tipo", type.toString());
        bookmark.put("id", id);
        if (extra != null) bookmark.put("extra", extra);
        if (value) list.add(bookmark);
        Files.write(file(app).toPath(), Utility.GSON.toJson(list).getBytes(StandardCharsets.UTF_8));
        if (IoUtils.isNetworkConnected(app)) {
            bookmark.put("value", value);
            NetworkingApi.post(app, "bookmarks", bookmark);
        }
    }
}
