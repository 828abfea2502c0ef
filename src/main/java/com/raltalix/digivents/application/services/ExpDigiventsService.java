package com.raltalix.digivents.application.services;

import android.os.Handler;
import android.os.Looper;

import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.common.types.Callback;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.HashMap;
import java.util.Map;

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
            try {
                result.data = IoUtils.postJson(ApplicationData_V2.DIGIVENTS_API_URL + "api/live/login", body, null).getAsString();
                result.success = true;
            } catch (Exception e) {
                result.data = e.getMessage();
            }
            main.post(() -> callback.execute(result));
        }).start();
    }
}
