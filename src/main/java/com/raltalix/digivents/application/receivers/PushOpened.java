/*
 * Routes a tap on a push notification. With no payload on a cold start it just opens
 * SplashActivity. Otherwise it reads the push data, unwrapping an additionalData object when one
 * is present, and chooses chat, push message or social handling. If the app was already running,
 * chat and message taps become local broadcasts and social taps open the social screen directly.
 * On a cold start each case becomes a SplashActivity launch carrying a TARGET_ACTIVITY tag and the
 * ids that case needs, and any exception falls back to a plain launch.
 */
package com.raltalix.digivents.application.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.goapp.pushnotifications.callbacks.PushCallback;
import com.goapp.pushnotifications.callbacks.PushOpenedCallback;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.activities.SplashActivity;

import org.json.JSONObject;

public class PushOpened extends PushOpenedCallback {
    public PushOpened(Context context) {
        super(context);
    }

    @Override
    protected void onPushOpened(boolean appWasAlreadyRunning, PushCallback.PushCallbackParams notificationData, String customData) {

        try {

            // No payload (no push data or no data in it) and a cold start: just open the app,
            // forwarding customData as a launch URL only when it begins with "http".
            if ((notificationData == null || notificationData.getPushData() == null) && !appWasAlreadyRunning) {
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                Intent openAppIntent = new Intent(getApplicationContext(), SplashActivity.class);
                openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // A value starting with "https" passes this check, while an empty one or one
                // starting with "ftp" is not forwarded.
                if (customData != null && !customData.isEmpty() && customData.startsWith("http")) {
                    openAppIntent.putExtra("Launch-Url", customData);
                }

                getApplicationContext().startActivity(openAppIntent);
            } else {
                JSONObject data = notificationData.getPushData();

                if (data != null) {
                    // The object under additionalData replaces the outer one, so the keys read
                    // below come from the inner object when it exists.
                    if (data.has("additionalData")) {
                        data = data.getJSONObject("additionalData");
                    }
                }

                if (appWasAlreadyRunning) {
                    // The chat and push-message checks come first. is_from_social is read only
                    // when neither applies, and getBoolean throws if that key is absent, which
                    // lands in the catch below.
                    if (notificationData.isChatMessage()) {
                        Intent intent = new Intent("com.digivents.action.CHAT_MESSAGE_OPENED");
                        // The sender id and the Android notification id go out with the broadcast,
                        // which only receivers registered in this process for this action get.
                        intent.putExtra("idUser", data.getLong("sender_ID"));
                        intent.putExtra("notificationId", notificationData.getAndroidNotificationId());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    } else if (notificationData.isPushMessage()) {
                        Intent intent = new Intent("com.digivents.action.PUSH_MESSAGE_OPENED");
                        intent.putExtra("notificationId", notificationData.getAndroidNotificationId());
                        intent.putExtra("messageId", data.getLong("message_ID"));
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    } else if (data.getBoolean("is_from_social")) {

                        long idToSocial = data.getLong("id_tipo_oggetto");
                        // id_wall and id_post are optional and default to 0, while id_tipo_oggetto
                        // must be present.
                        long idWall = data.has("id_wall") ? data.getLong("id_wall") : 0;
                        long idPost = data.has("id_post") ? data.getLong("id_post") : 0;

                        // No broadcast here: the social screen is started directly through
                        // SplashActivity's static helper, using the application object.
                        SplashActivity.startSocialActivity((Digivents) getApplicationContext(), idToSocial, idWall, idPost, true);
                    }
                } else {
                    if (data != null) {
                        if (notificationData.isChatMessage()) {
                            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            intent.putExtra("idUser", data.getLong("sender_ID"));
                            // Cold-start launches carry a TARGET_ACTIVITY tag (CHAT, MESSAGE or
                            // SOCIAL) beside the id extras that case needs, and SplashActivity
                            // receives both.
                            intent.putExtra("TARGET_ACTIVITY", "CHAT");
                            getApplicationContext().startActivity(intent);
                        } else if (notificationData.isPushMessage()) {
                            long messageId = data.getLong("message_ID");

                            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            intent.putExtra("message_ID", messageId);
                            intent.putExtra("TARGET_ACTIVITY", "MESSAGE");

                            getApplicationContext().startActivity(intent);
                        } else if (data.getBoolean("is_from_social")) {
                            long idToSocial = data.getLong("id_tipo_oggetto");
                            long idWall = data.has("id_wall") ? data.getLong("id_wall") : 0;
                            long idPost = data.has("id_post") ? data.getLong("id_post") : 0;

                            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                            // The social ids are renamed for the launch: ID_TO, ID_W and ID_P
                            // carry the object type id, the wall and the post.
                            intent.putExtra("TARGET_ACTIVITY", "SOCIAL");
                            intent.putExtra("ID_TO", idToSocial);
                            intent.putExtra("ID_W", idWall);
                            intent.putExtra("ID_P", idPost);

                            getApplicationContext().startActivity(intent);
                        } else {
                            // A payload that matches none of the three kinds just opens the app.
                            Intent openAppIntent = new Intent(getApplicationContext(), SplashActivity.class);
                            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            getApplicationContext().startActivity(openAppIntent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing JSON key that makes getLong throw, still ends with
            // the tap opening the app.
            e.printStackTrace();

            Intent openAppIntent = new Intent(getApplicationContext(), SplashActivity.class);
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            getApplicationContext().startActivity(openAppIntent);
        }
    }
}
