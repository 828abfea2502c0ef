/*
 * Feeds push payloads as JSON strings to the application's push provider and checks where they
 * lead. A foreground screen derived from DeaActivity is told of opened and received chat pushes
 * through the two callbacks that Probe records. With HomeActivity open, a tapped push starts
 * MessaggioActivity or ChatActivity. With no screen open, a tapped push starts the splash, with a
 * MESSAGE target for a message and no target for a chat lacking its sender. The main looper is
 * idled after pushes so posted work runs before checks, and LoginTest's next() and started() read
 * the resulting intents.
 */
package com.raltalix.digivents;

import android.content.*;

import com.raltalix.digivents.activities.*;

import org.junit.Test;
import org.robolectric.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends TestBase {

    /**
     * Keeps the last intent each push callback got, so tests can read what reached the foreground
     * screen.
     */
    public static class Probe extends DeaActivity {
        Intent opened, received;

        @Override
        protected void onPushMessageReceived(Context context, Intent intent) {
            received = intent;
        }

        @Override
        protected void onPushMessageOpened(Context context, Intent intent) {
            opened = intent;
        }
    }

    private final Digivents app = (Digivents) RuntimeEnvironment.getApplication();

    @Test
    public void chatPushWhileRunningReachesTheOpenScreen() {
        Probe probe = Robolectric.buildActivity(Probe.class).setup().get();
        // The sender sits under additionalData; the screen must get it as idUser 502 along with
        // notificationId 7.
        app.getPushProvider().notificationOpened("{\"type\":\"chat\",\"notificationId\":7,\"additionalData\":{\"sender_ID\":502}}", null);
        // Idling the main looper runs whatever the provider posted before probe is read.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("com.digivents.action.CHAT_MESSAGE_OPENED", probe.opened.getAction());
        assertEquals(502, probe.opened.getLongExtra("idUser", 0));
        assertEquals(7, probe.opened.getIntExtra("notificationId", 0));
    }

    @Test
    public void pushTappedWhileHomeIsOpenOpensTheMessageOrTheChat() throws Exception {
        // HomeActivity needs the event content loaded; message 2005 comes from it and must give
        // the subject Benvenuti.
        app.getApplicationData().setContent(java.nio.file.Files.readString(java.nio.file.Paths.get("stubs/server/data/event.json")));
        Robolectric.buildActivity(HomeActivity.class).setup();
        app.getPushProvider().notificationOpened("{\"type\":\"push\",\"additionalData\":{\"message_ID\":2005}}", null);
        shadowOf(app.getMainLooper()).idle();
        // started() removes each intent, so the chat check below sees only the second push's
        // screen.
        Intent message = LoginTest.started();
        assertEquals(MessaggioActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("Benvenuti", message.getStringExtra("subject"));
        app.getPushProvider().notificationOpened("{\"type\":\"chat\",\"additionalData\":{\"sender_ID\":502}}", null);
        shadowOf(app.getMainLooper()).idle();
        Intent chat = LoginTest.started();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(502, chat.getLongExtra("idUser", 0));
    }

    @Test
    public void receivedChatPushReachesTheOpenScreen() throws Exception {
        Probe probe = Robolectric.buildActivity(Probe.class).setup().get();
        app.getPushProvider().notificationReceived("{\"type\":\"push\",\"notificationId\":3}");
        // The chat push comes last, so received must hold its intent with id 8 whatever the first
        // push did.
        app.getPushProvider().notificationReceived("{\"type\":\"chat\",\"notificationId\":8}");
        shadowOf(app.getMainLooper()).idle();
        assertEquals("com.digivents.action.CHAT_MESSAGE_RECEIVED", probe.received.getAction());
        assertEquals(8, probe.received.getIntExtra("notificationId", 0));
    }

    @Test
    public void messagePushFromColdOpensTheMessageAfterHome() throws Exception {
        // Here message_ID sits at the top level, not under additionalData, and still yields the
        // MESSAGE target.
        app.getPushProvider().notificationOpened("{\"type\":\"push\",\"message_ID\":2005}", null);
        Intent splash = LoginTest.started();
        assertEquals("MESSAGE", splash.getStringExtra("TARGET_ACTIVITY"));
        // A logged session makes the splash go on to its target instead of login, unlike
        // splashSendsALoggedOutUserToLogin.
        app.getApplicationData().LOGGED = true;
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // The message opens first and home after it; started() in between removes the message
        // intent so next() can report home.
        assertEquals("MessaggioActivity", LoginTest.next());
        assertEquals("Benvenuti", LoginTest.started().getStringExtra("subject"));
        assertEquals("HomeActivity", LoginTest.next());
    }

    @Test
    public void malformedPushJustOpensTheApp() {
        // A chat type with no sender_ID gives nothing to open, so only the splash starts.
        app.getPushProvider().notificationOpened("{\"type\":\"chat\"}", null);
        Intent splash = LoginTest.started();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertFalse(splash.hasExtra("TARGET_ACTIVITY"));
    }

    @Test
    public void splashSendsALoggedOutUserToLogin() throws Exception {
        // Launched with no extras and no logged session, the splash hands over to login and names
        // itself in clazz.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("LoginActivity", LoginTest.next());
        assertEquals(SplashActivity.class.getName(), LoginTest.started().getStringExtra("clazz"));
    }
}
