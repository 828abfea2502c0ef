// Stand-in for the GoApp push notifications SDK (not the SDK): talks to the back end's api/push
// routes and hands tapped pushes (notificationOpened) to the registered PushOpenedCallback.
package com.goapp.pushnotifications;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.goapp.pushnotifications.callbacks.AsyncCallback;
import com.goapp.pushnotifications.callbacks.PushCallback;
import com.goapp.pushnotifications.callbacks.PushOpenedCallback;
import com.goapp.pushnotifications.dto.MessagesCount;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PushProvider {
    private final PushParams pushParams = new PushParams();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String baseUrl;
    private PushOpenedCallback pushOpenedCallback;
    private int startedActivities;

    public PushProvider(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { startedActivities++; }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { startedActivities--; }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    private PushCallback pushReceivedCallback;

    public PushParams getPushParams() {
        return pushParams;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPushOpenedCallback(PushOpenedCallback callback) {
        pushOpenedCallback = callback;
    }

    public void setPushReceivedCallback(PushCallback callback) {
        pushReceivedCallback = callback;
    }

    /**
     * The stand-in's way in for a push that arrives.
     */
    public void notificationReceived(String payloadJson) throws JSONException {
        if (pushReceivedCallback != null)
            pushReceivedCallback.onPushReceived(new PushCallback.PushCallbackParams(payloadJson));
    }

    public void notificationOpened(String payloadJson, String customData) {
        PushCallback.PushCallbackParams params;
        try {
            params = payloadJson == null ? null : new PushCallback.PushCallbackParams(payloadJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (pushOpenedCallback != null)
            pushOpenedCallback.dispatchPushOpened(startedActivities > 0, params, customData);
    }

    public void setChatStatus(long idUser, boolean enabled) throws Exception {
        call("POST", "api/push/chatstatus?idUser=" + idUser + "&enabled=" + enabled);
    }

    public void getMessagesPendingCountAsync(final AsyncCallback<MessagesCount> callback) {
        new Thread(() -> {
            final MessagesCount count = new MessagesCount();
            try {
                JSONObject r = call("GET", "api/push/pending?idUser=" + pushParams.getUserId()).getJSONObject("result");
                count.chats = r.optLong("chats");
                count.messages = r.optLong("messages");
            } catch (Exception ignored) {
            }
            mainHandler.post(() -> callback.done(count));
        }).start();
    }

    public void getChatMessagesPendingCountAsync(final long idReceiver, final long idSender, final AsyncCallback<Integer> callback) {
        new Thread(() -> {
            int chats;
            try {
                chats = call("GET", "api/push/pending?idUser=" + idReceiver + "&idSender=" + idSender).getJSONObject("result").getInt("chats");
            } catch (Exception e) {
                chats = 0;
            }
            final int result = chats;
            mainHandler.post(() -> callback.done(result));
        }).start();
    }

    private JSONObject call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            c.setRequestMethod(method);
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                c.getOutputStream().close();
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + c.getResponseCode() + " for " + path);
            try (InputStream in = c.getInputStream()) {
                JSONObject r = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!"ok".equalsIgnoreCase(r.optString("status")))
                    throw new Exception(r.optString("error"));
                return r;
            }
        } finally {
            c.disconnect();
        }
    }
}
