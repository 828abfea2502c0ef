/*
 * JSON calls go through call and then result: call returns the raw body of a 2xx answer, and
 * result unwraps the envelope's status, result and error fields. getJson and postJson chain the
 * two. EvtUserGateway calls result directly when it reads the body itself. The remaining helpers
 * cover connectivity checks, clearing the cache directory and reading bookmarks.
 */
package com.raltalix.digivents.synchro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.digivents.exceptions.InternetConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Network state, the cache, and the JSON calls to the back end.
 */
public class IoUtils {

    /**
     * Uses the active network info, and a null ConnectivityManager counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Throws with the download_error string resource, so the message follows the device language.
     */
    public static void checkInternetConnection(Context context) throws InternetConnectionException {
        if (!isNetworkConnected(context))
            throw new InternetConnectionException(context.getString(R.string.download_error));
    }

    public static void clearCache(Digivents context) throws Exception {
        delete(context.getCacheDir());
    }

    /**
     * Deletes depth-first, clearing a directory's contents before the directory itself, because
     * File.delete fails on a non-empty directory. Failed deletions are ignored, and the top
     * directory itself is kept.
     */
    private static void delete(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, and then nothing
        // is deleted.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) delete(f);
            f.delete();
        }
    }

    /**
     * Sends a request and returns the answer's body; a status other than 2xx throws.
     */
    public static String call(String method, String url, String jsonBody, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Allows 15 s to connect and 30 s per read; exceeding either throws
        // SocketTimeoutException, which is an IOException.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        if (headers != null)
            for (Map.Entry<String, String> h : headers.entrySet())
                if (h.getValue() != null) c.setRequestProperty(h.getKey(), h.getValue());
        // With a body, the request is sent as UTF-8 JSON. Content-Type is set after the caller's
        // headers, so it overrides any value they gave.
        if (jsonBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Sends the request and waits for the status line.
        int code = c.getResponseCode();
        // For example, 204 / 100 is 2 and is accepted, while 304 gives 3 and throws with the code
        // and URL.
        if (code / 100 != 2) throw new IOException("HTTP " + code + " " + url);
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
            // The bytes are decoded only after they are all collected, so a multibyte character
            // split across two chunks stays intact.
            return bos.toString("UTF-8");
        } finally {
            // Disconnects after the body is read or the read fails.
            c.disconnect();
        }
    }

    /**
     * The result of a back end answer; a refused call throws with the server's error.
     */
    public static JsonElement result(String answer) throws Exception {
        // An empty answer parses to null, which the check below handles.
        JsonObject response = Utility.GSON.fromJson(answer, JsonObject.class);
        // The status is compared case-insensitively, so "OK" also passes.
        if (response == null || !"ok".equalsIgnoreCase(response.get("status").getAsString())) {
            JsonElement error = response == null ? null : response.get("error");
            // The message is the error field's text, or "Server error" when that field is absent
            // or JSON null.
            throw new Exception(error == null || error.isJsonNull() ? "Server error" : error.getAsString());
        }
        // Returns the result field as it is, which is null when absent or a JsonNull when
        // explicitly null.
        return response.get("result");
    }

    public static JsonElement getJson(String url, Map<String, String> headers) throws Exception {
        return result(call("GET", url, null, headers));
    }

    /**
     * A null body is sent as the text null.
     */
    public static JsonElement postJson(String url, Object body, Map<String, String> headers) throws Exception {
        return result(call("POST", url, Utility.GSON.toJson(body), headers));
    }

    public static List<Map> readBookmarks(Digivents context, boolean refresh) throws Exception {
        return EvtUserBookmarkService.read(context, refresh);
    }
}
