// Stand-in for the GoApp push notifications SDK (not the SDK): callback for a tapped push.
package com.goapp.pushnotifications.callbacks;

import android.content.Context;

public abstract class PushOpenedCallback {
    private final Context context;

    public PushOpenedCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return context;
    }

    public final void dispatchPushOpened(boolean appWasAlreadyRunning, PushCallback.PushCallbackParams notificationData, String customData) {
        onPushOpened(appWasAlreadyRunning, notificationData, customData);
    }

    protected abstract void onPushOpened(boolean appWasAlreadyRunning, PushCallback.PushCallbackParams notificationData, String customData);
}
