package com.raltalix.digivents.application.services;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.common.types.Callback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Login to the live chat back end, which answers with the hub's access token.
 */
public class ExpDigiventsService {

    /**
     * data is the access token on success, else the error message.
     */
    public static class Result {
        public boolean success;
        public Object data;
    }

    /**
     * Runs on a worker thread; the callback runs on the main thread.
     */
    public static void login(String username, String password, String eventCode, Callback<Result> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Result result = new Result();
            Map<String, String> body = new HashMap<>();
            body.put("username", username);
            body.put("password", password);
            body.put("eventCode", eventCode);
            Request request = new Request.Builder().url(ApplicationData_V2.DIGIVENTS_API_URL + "api/live/login")
                    .post(RequestBody.create(MediaType.get("application/json"), Utility.GSON.toJson(body))).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                ServiceResponse<String> sr = Utility.GSON.fromJson(response.body().string(), new TypeToken<ServiceResponse<String>>() {}.getType());
                result.success = "ok".equalsIgnoreCase(sr.status);
                result.data = result.success ? sr.result : sr.error;
            } catch (Exception e) {
                result.data = e.getMessage();
            }
            main.post(() -> callback.execute(result));
        }).start();
    }
}
