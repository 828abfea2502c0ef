/*
 * Every call except downloadFile builds its URL through url, which puts idEvento, idUser and pass
 * in the query string under api/wow/. None of them send the auth cookie, since the headers are
 * null.
 */
package com.raltalix.digivents.gateways;

import android.net.Uri;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.synchro.IoUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The back end's wow-button calls: background media info and file, download trace, wow timestamp.
 * The user is identified by id and password.
 */
public class MediolanumGateway {

    private static String url(String path, long idEvento, long idUser, String pass) {
        return Uri.parse(ApplicationData_V2.DIGIVENTS_API_URL + "api/wow/" + path).buildUpon()
                .appendQueryParameter("idEvento", String.valueOf(idEvento))
                .appendQueryParameter("idUser", String.valueOf(idUser))
                .appendQueryParameter("pass", pass).build().toString();
    }

    /**
     * The Gson result is written back to text and parsed again into an org.json JSONObject, so a
     * result that is not a JSON object makes the constructor throw.
     */
    public static JSONObject downloadBackgroundInfo(long idEvento, long idUser, String pass) throws Exception {
        return new JSONObject(IoUtils.getJson(url("background", idEvento, idUser, pass), null).toString());
    }

    /**
     * Uses a plain HttpURLConnection rather than IoUtils, so the body is copied as raw bytes in 8
     * KB chunks with no JSON envelope.
     */
    public static void downloadFile(Digivents app, long idEvento, String url, File target) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A non-2xx status throws before target is opened, so no file is created or truncated.
            if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode() + " " + url);
            try (InputStream is = c.getInputStream(); OutputStream os = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                // Copies until read returns -1, and try-with-resources closes both streams before
                // the connection is disconnected.
                for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Posts a null body, which Gson writes as the text null, and ignores the result. The user id
     * comes from the application data, not from a parameter.
     */
    public static void traceDownloadComplete(Digivents app, long idEvento, String pass) throws Exception {
        IoUtils.postJson(url("trace", idEvento, app.getApplicationData().ID_USER(), pass), null, null);
    }

    /**
     * The result must be a JSON number, otherwise getAsLong throws.
     */
    public static long getWowTimestamp(Digivents app, long idEvento, String pass) throws Exception {
        return IoUtils.getJson(url("timestamp", idEvento, app.getApplicationData().ID_USER(), pass), null).getAsLong();
    }
}
