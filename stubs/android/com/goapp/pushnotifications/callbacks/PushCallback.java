// Stand-in for the GoApp push notifications SDK (not the SDK): callback for a received push, and the
// data of a push.
package com.goapp.pushnotifications.callbacks;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushCallback {
    public abstract void onPushReceived(PushCallbackParams params);

    public static class PushCallbackParams {
        private final JSONObject pushData;
        private final int androidNotificationId;

        public PushCallbackParams(String payloadJson) throws JSONException {
            this.pushData = new JSONObject(payloadJson);
            this.androidNotificationId = pushData.optInt("notificationId");
        }

        public JSONObject getPushData() {
            return pushData;
        }

        public boolean isChatMessage() {
            return "chat".equals(pushData.optString("type"));
        }

        public boolean isPushMessage() {
            return "push".equals(pushData.optString("type"));
        }

        public int getAndroidNotificationId() {
            return androidNotificationId;
        }
    }
}
