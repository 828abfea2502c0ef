/*
 * url and headers are shared by get and post, so both carry idEvento, idUser and the stored auth
 * cookie. post adds no query parameters of its own.
 */
package com.raltalix.digivents.domain.services;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls to the back end's networking routes (api/&lt;path&gt;) for the current event and user, with
 * the auth cookie; the answer's result is returned and a refused call throws with its error.
 */
public class NetworkingApi {

    /**
     * Always adds idUser, even when it is 0, unlike DomainService, which skips it.
     */
    private static String url(Digivents app, String path, Map<String, Object> query) {
        Uri.Builder url = Uri.parse(ApplicationData_V2.DIGIVENTS_API_URL + "api/" + path).buildUpon()
                .appendQueryParameter("idEvento", String.valueOf(app.getApplicationData().ID_EVENTO()))
                .appendQueryParameter("idUser", String.valueOf(app.getApplicationData().ID_USER()));
        // Extra parameters follow the fixed ones, and their values are turned into text with
        // String.valueOf.
        if (query != null)
            for (Map.Entry<String, Object> e : query.entrySet())
                url.appendQueryParameter(e.getKey(), String.valueOf(e.getValue()));
        return url.build().toString();
    }

    private static Map<String, String> headers(Digivents app) {
        Map<String, String> headers = new HashMap<>();
        // If the stored cookie is null, IoUtils.call skips that header, so the request goes out
        // without a Cookie header.
        headers.put("Cookie", app.getPrefHelper().authCookie());
        return headers;
    }

    public static JsonElement get(Digivents app, String path, Map<String, Object> query) throws Exception {
        return IoUtils.getJson(url(app, path, query), headers(app));
    }

    /**
     * The body is serialized with Utility.GSON inside postJson.
     */
    public static JsonElement post(Digivents app, String path, Object body) throws Exception {
        return IoUtils.postJson(url(app, path, null), body, headers(app));
    }
}
