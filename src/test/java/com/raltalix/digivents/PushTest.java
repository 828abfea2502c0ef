package com.raltalix.digivents;

import android.content.Context;
import android.content.Intent;

import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends TestBase {

    public static class Probe extends DeaActivity {
        Intent opened;

        @Override
        protected void onPushMessageOpened(Context context, Intent intent) {
            opened = intent;
        }
    }

    private Digivents app;

    @Before
    public void setUp() {
        app = (Digivents) RuntimeEnvironment.getApplication();
    }

    private Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void chatPushWhileRunningReachesTheOpenScreen() {
        Probe probe = Robolectric.buildActivity(Probe.class).setup().get();
        app.getPushProvider().notificationOpened("{\"type\":\"chat\",\"notificationId\":7,\"additionalData\":{\"sender_ID\":502}}", null);
        shadowOf(app.getMainLooper()).idle();
        assertEquals("com.digivents.action.CHAT_MESSAGE_OPENED", probe.opened.getAction());
        assertEquals(502, probe.opened.getLongExtra("idUser", 0));
        assertEquals(7, probe.opened.getIntExtra("notificationId", 0));
    }

    @Test
    public void messagePushFromColdOpensTheMessageAfterHome() throws Exception {
        app.getPushProvider().notificationOpened("{\"type\":\"push\",\"message_ID\":2005}", null);
        Intent splash = started();
        assertEquals("MESSAGE", splash.getStringExtra("TARGET_ACTIVITY"));
        assertEquals(2005, splash.getLongExtra("message_ID", 0));
        app.getApplicationData().LOGGED = true;
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent message = started();
        assertEquals(MessaggioActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("Benvenuti", message.getStringExtra("subject"));
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void malformedPushJustOpensTheApp() throws Exception {
        app.getPushProvider().notificationOpened("{\"type\":\"chat\"}", null);
        Intent splash = started();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertFalse(splash.hasExtra("TARGET_ACTIVITY"));
    }

    @Test
    public void splashSendsALoggedOutUserToLogin() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), login.getStringExtra("clazz"));
    }
}
