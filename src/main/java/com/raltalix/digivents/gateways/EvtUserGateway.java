/*
 * login uses OkHttp directly, because it reads the Set-Cookie response header while IoUtils.call
 * returns only the body. It stores that cookie, which get then sends through IoUtils, so login
 * must succeed before get is authenticated.
 */
package com.raltalix.digivents.gateways;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The back end's user calls. A refused call throws with the server's message.
 */
public class EvtUserGateway {

    /**
     * A single client is shared by every instance, so OkHttp can reuse its connection pool across
     * calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Digivents app;

    private EvtUserGateway(Digivents app) {
        this.app = app;
    }

    /**
     * Each call wraps the application context in a new gateway; the gateway holds no other state,
     * so instances are interchangeable.
     */
    public static EvtUserGateway instance(Context context) {
        return new EvtUserGateway((Digivents) context.getApplicationContext());
    }

    /**
     * Logs in and keeps the session cookie the server sets as the AUTH_COOKIE preference.
     */
    public EvtUser login(String usr, String pwd, String udid) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("user", usr);
        body.put("password", pwd);
        body.put("udid", udid);
        Request request = new Request.Builder().url(ApplicationData_V2.DIGIVENTS_API_URL + "api/login")
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), Utility.GSON.toJson(body))).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx status throws before the body is read, so no cookie is saved.
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + request.url());
            // The body goes through IoUtils.result, so a 2xx answer whose status is not "ok" still
            // throws with the server's error, also before the cookie is stored.
            EvtUser user = Utility.GSON.fromJson(IoUtils.result(response.body().string()), EvtUser.class);
            String cookie = response.header("Set-Cookie");
            // Keeps only the name=value part before the first ';', so "SID=abc; Path=/; HttpOnly"
            // is stored as "SID=abc". With no Set-Cookie header, null is passed to the preference.
            app.getPrefHelper().authCookie(cookie == null ? null : cookie.split(";")[0]);
            return user;
        }
    }

    /**
     * The id is appended to the path as given, and the result is decoded as a list of users.
     */
    public List<EvtUser> get(String id) throws Exception {
        JsonElement result = IoUtils.getJson(ApplicationData_V2.DIGIVENTS_API_URL + "api/users/" + id,
                Collections.singletonMap("Cookie", app.getPrefHelper().authCookie()));
        return Utility.GSON.fromJson(result, new TypeToken<List<EvtUser>>() {}.getType());
    }
}
