/*
 * Builds the app-wide objects in onCreate and exposes them through getters, so screens reach them
 * through the application context. The flags are read first. The session data comes next, because
 * its user id goes into the push parameters before the push callbacks are set. Domain services are
 * made on first request by getService and cached per class for the life of the process. Chat
 * pushes are resent as a local broadcast that started screens listen for.
 */
package com.raltalix.digivents;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.goapp.pushnotifications.PushProvider;
import com.goapp.pushnotifications.callbacks.PushCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.receivers.PushOpened;
import com.raltalix.digivents.application.services.DigiventsLiveServer;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: reads the settings once and hands out the session data, the settings, the
 * preferences, the local database, the domain services, the push provider and the live server.
 */
public class Digivents extends Application {

    private ApplicationData_V2 applicationData;
    private ConfigConstants configConstants;
    private DatabaseHelper dbHelper;
    private PushProvider pushProvider;
    private DigiventsLiveServer digiventsLiveServer;
    /**
     * Cache for getService, keyed by the requested class and guarded by that method's lock.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        configConstants = new ConfigConstants(this);
        applicationData = new ApplicationData_V2(this);
        dbHelper = new DatabaseHelper(this);
        pushProvider = new PushProvider(this);
        // The push provider is pointed at the same API base as the rest of the app and tagged with
        // the user id known at start-up.
        pushProvider.setBaseUrl(ApplicationData_V2.DIGIVENTS_API_URL);
        pushProvider.getPushParams().setUserId(applicationData.ID_USER());
        pushProvider.setPushOpenedCallback(new PushOpened(this));
        pushProvider.setPushReceivedCallback(new PushCallback() {
            @Override
            public void onPushReceived(PushCallbackParams params) {
                // Only chat pushes are rebroadcast, and the notification id goes with them so a
                // receiver can act on that notification.
                if (params.isChatMessage())
                    LocalBroadcastManager.getInstance(Digivents.this).sendBroadcast(new Intent("com.digivents.action.CHAT_MESSAGE_RECEIVED")
                            .putExtra("notificationId", params.getAndroidNotificationId()));
            }
        });
        digiventsLiveServer = new DigiventsLiveServer();
        // The image loader is a process-wide singleton; this check keeps it from being initialised
        // a second time.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public ApplicationData_V2 getApplicationData() {
        return applicationData;
    }

    public ConfigConstants getConfigConstants() {
        return configConstants;
    }

    /**
     * Not cached here, because Preferences.instance keeps its own single instance and rebuilds it
     * only when the application context object differs.
     */
    public Preferences getPrefHelper() {
        return Preferences.instance(this);
    }

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public PushProvider getPushProvider() {
        return pushProvider;
    }

    public DigiventsLiveServer getDigiventsLiveServer() {
        return digiventsLiveServer;
    }

    /**
     * One instance per service class, built with its (Context) constructor.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getService(Class<T> clazz) {
        // Lookup and creation both run under the instance lock, so two threads asking for the same
        // class get one object. For example, getService(EvtUserService.class) builds new
        // EvtUserService(app) on the first call and returns that object on every later call.
        Object service = services.get(clazz);
        if (service == null) {
            try {
                // The class must have a public constructor taking a Context. Any reflection error,
                // or an exception from that constructor, is rethrown unchecked and nothing is
                // cached, so the next call tries again.
                service = clazz.getConstructor(android.content.Context.class).newInstance(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            services.put(clazz, service);
        }
        return (T) service;
    }

    /**
     * An event opened from the event list of an institutional app is a child of the parent event
     * set in the settings.
     */
    public boolean isParentEvent() {
        // Compares the current event id with the ID_EVENTO integer resource; equal means the
        // session is on the configured event itself.
        return applicationData.ID_EVENTO() == getResources().getInteger(R.integer.ID_EVENTO);
    }

    /**
     * Opens the event's privacy page.
     */
    public void showInformativa() {
        // An Application context has no task of its own, so the new-task flag is needed. No return
        // class is passed, so the page gets no RETURN_TO extra.
        startActivity(Utility.showInformativaPrivacyWeb(this, applicationData.ID_EVENTO(), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public String getFontRegularName() {
        return "fonts/regular.ttf";
    }

    public String getFontBoldName() {
        return "fonts/bold.ttf";
    }
}
