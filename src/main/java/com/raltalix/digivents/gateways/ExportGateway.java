/*
 * export builds the URL, sends the caller's headers and extra params, and decodes the result as a
 * list of clazz. It adds no auth cookie itself, so callers that need one must pass it in headers.
 */
package com.raltalix.digivents.gateways;

import android.net.Uri;

import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.List;
import java.util.Map;

/**
 * Downloads the event's export of an entity (api/export/&lt;class name&gt;) as a list of that class.
 */
public class ExportGateway {

    /**
     * The raw List holds instances of clazz. headers may be null, because IoUtils.call skips a
     * null map.
     */
    public static List export(Digivents app, Class<?> clazz, Map<String, String> headers, Map<String, String> params) throws Exception {
        Uri.Builder url = Uri.parse(ApplicationData_V2.DIGIVENTS_API_URL + "api/export/" + clazz.getSimpleName()).buildUpon()
                .appendQueryParameter("idEvento", String.valueOf(app.getApplicationData().ID_EVENTO()));
        // Unlike NetworkingApi, no idUser is added, and param values are appended exactly as
        // given.
        if (params != null)
            for (Map.Entry<String, String> p : params.entrySet()) url.appendQueryParameter(p.getKey(), p.getValue());
        return Utility.GSON.fromJson(IoUtils.getJson(url.build().toString(), headers), TypeToken.getParameterized(List.class, clazz).getType());
    }
}
