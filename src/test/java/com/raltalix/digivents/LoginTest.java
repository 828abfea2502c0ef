/*
 * Drives the login screen under Robolectric and checks where each outcome leads. A good password
 * fills the session and reaches the splash and then home. Refused logins show their messages, and
 * an expired password goes through the change screen. The skip, recovery, privacy and change-event
 * buttons each start their screens. Each test builds LoginActivity through open() or login() and
 * reads the result with next(), which only peeks at the queued intent, and started(), which
 * removes it so the following next() sees what comes after. setUp downloads content and marks
 * privacy agreed before every test.
 */
package com.raltalix.digivents;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.raltalix.digivents.activities.*;
import com.raltalix.digivents.domain.services.NetworkingApi;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends TestBase {

    /**
     * Application instance for the current test, taken again in each setUp; several tests change
     * its config constants and preferences directly.
     */
    private Digivents app;

    @Before
    public void setUp() throws Exception {
        app = (Digivents) RuntimeEnvironment.getApplication();
        // The test stops here if the content download reports failure, rather than failing later
        // on missing data.
        assertTrue(ContentDownloader.downloadContent(app));
        // With privacy agreed, opening LoginActivity shows the form instead of starting the
        // privacy page; privacyMustBeAgreedBeforeLogin clears the flag again.
        app.getPrefHelper().privacyAgreed(true);
    }

    /** The simple name of the activity started next or, failing that, the alert shown, within ten seconds. */
    static String next() throws InterruptedException {
        // One-element array because the lambda can only capture effectively final locals; it
        // carries the last value the condition computed back to the caller.
        String[] r = new String[1];
        waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A started activity wins over a dialog, and its class name is cut after the last dot,
            // so com.raltalix.digivents.activities.HomeActivity becomes HomeActivity. A
            // ProgressDialog or no dialog gives null, so loading spinners never count as an
            // answer.
            r[0] = i != null ? i.getComponent().getClassName().replaceAll(".*\\.", "")
                    : d instanceof ProgressDialog || d == null ? null : shadowOf(d).getMessage().toString();
            return r[0] != null;
        });
        // Peeking leaves the intent queued, so callers use started() before expecting the next
        // screen; otherwise next() reports the same activity again.
        return r[0];
    }

    static Intent started() {
        // Removes and returns the intent that next() peeked at, so a test can read its extras or
        // relaunch that screen with them.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private LoginActivity open() {
        // The clazz extra names SplashActivity as the screen to continue to; built without it,
        // btnSkip stays hidden, as the skip test checks.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)
                .putExtra("clazz", SplashActivity.class.getName())).setup().get();
    }

    private LoginActivity login(String user, String pass) {
        LoginActivity a = open();
        ((EditText) a.findViewById(R.id.edUsername)).setText(user);
        ((EditText) a.findViewById(R.id.edPassword)).setText(pass);
        // Returns right after the click, before any reply arrives, so callers wait for the outcome
        // with next() or waitFor.
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    /**
     * Both new-password fields get the same value, so only the password rules decide the outcome,
     * never a mismatch.
     */
    private static void type(Activity a, String pass) {
        ((EditText) a.findViewById(R.id.edNewPassword)).setText(pass);
        ((EditText) a.findViewById(R.id.edConfirmPassword)).setText(pass);
        a.findViewById(R.id.btnSavePassword).performClick();
    }

    @Test
    public void goodPasswordFillsSessionAndLeadsHome() throws Exception {
        login("mario.rossi", "Secret#2026");
        // The splash is only peeked here; started() then removes it so its fromLogin extra can be
        // read and the same intent replayed below.
        assertEquals("SplashActivity", next());
        Intent splash = started();
        assertTrue(splash.getBooleanExtra("fromLogin", false));
        assertEquals(501, app.getApplicationData().ID_USER());
        assertEquals("UK-501-MR", app.getApplicationData().USER_FULL().getUserKey());
        assertTrue(app.getPrefHelper().authCookie().startsWith("DGV_AUTH="));
        // a contact kept on the back end only, from another device
        Map<String, Object> bookmark = new HashMap<>(Map.of("tipo", "ViewProfile", "id", "503", "value", true));
        NetworkingApi.post(app, "bookmarks", bookmark);
        try {
            Robolectric.buildActivity(SplashActivity.class, splash).setup();
            assertEquals("HomeActivity", next());
            // the start stored the users and the bookmarks that the profile and My contacts read
            NetworkingActivity contacts = Robolectric.buildActivity(NetworkingActivity.class, new Intent().putExtra("ONLY_LEAD_RETRIEVAL", true)).setup().get();
            // The list fills asynchronously, so the wait repeats until the view exists and holds
            // three rows; the assertion after it reports the real count if that never happened.
            waitFor(() -> contacts.findViewById(R.id.lv_my_contacts) != null && ((ListView) contacts.findViewById(R.id.lv_my_contacts)).getCount() == 3);
            assertEquals(3, ((ListView) contacts.findViewById(R.id.lv_my_contacts)).getCount());
            ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class, new Intent().putExtra("idm", 503L)).setup().get();
            assertEquals("Luca Verdi", ((TextView) profile.findViewById(R.id.tvFullName)).getText().toString());
        } finally {
            // Runs even when an assertion fails, so no later test finds the extra bookmark left on
            // the back end.
            bookmark.put("value", false);
            NetworkingApi.post(app, "bookmarks", bookmark);
        }
    }

    @Test
    public void refusedLoginsShowTheirMessages() throws Exception {
        // Each login builds a fresh LoginActivity, and next() reads the newest alert, so each
        // message belongs to the attempt just made.
        login("", "x");
        assertEquals(app.getString(R.string.user_pass_required), next());
        login("mario.rossi", "wrong");
        assertEquals(app.getString(R.string.login_error), next());
        // A wrong password must leave the session logged out.
        assertFalse(app.getApplicationData().LOGGED);
        login("giulia.neri", "Device#2026");
        assertEquals(app.getString(R.string.user_already_associated_to_a_device), next());
    }

    @Test
    public void passwordRequiredRevealsThePasswordField() throws Exception {
        // With this flag cleared, the login is sent with an empty password, and the reply for this
        // user must then make rlPassword visible.
        app.getConfigConstants().LOGIN_WITH_PASSWORD = false;
        View rlPassword = login("luca.verdi", "").findViewById(R.id.rlPassword);
        waitFor(() -> rlPassword.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, rlPassword.getVisibility());
    }

    @Test
    public void skipIsOfferedFromSplashAndEntersWithoutUser() throws Exception {
        // Skip enters without credentials: LOGGED becomes true while ID_USER stays 0.
        open().findViewById(R.id.btnSkip).performClick();
        assertEquals("SplashActivity", next());
        assertTrue(app.getApplicationData().LOGGED);
        assertEquals(0, app.getApplicationData().ID_USER());
        // Built with no intent extras, so no clazz, and btnSkip must stay hidden.
        LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.btnSkip).getVisibility());
    }

    @Test
    public void expiredPasswordMustBeChanged() throws Exception {
        app.getConfigConstants().LOGIN_WITH_PASSWORD = false;
        login("anna.bianchi", "");
        assertEquals("CambioPasswordActivity", next());
        CambioPasswordActivity c = Robolectric.buildActivity(CambioPasswordActivity.class, started()).setup().get();
        // Three characters fall below the minimum length, so the alert opens with
        // insecure_password and lists minl followed by 8.
        type(c, "abc");
        String rules = next();
        assertTrue(rules, rules.startsWith(app.getString(R.string.insecure_password)) && rules.contains(app.getString(R.string.minl) + " 8"));
        // Same activity again; a compliant password is saved, leads to the splash, and the expiry
        // read back must lie after the current clock.
        type(c, "Nuova#Pass2027");
        assertEquals("SplashActivity", next());
        assertEquals("Nuova#Pass2027", app.getApplicationData().PASSWORD());
        assertTrue(app.getApplicationData().USER_SCAD_PWD().getTime() > System.currentTimeMillis());
    }

    @Test
    public void passwordRecoveryOpensUnderTheBackEnd() {
        open().findViewById(R.id.lnk_password_recovery).performClick();
        // The recovery URL is built on server.baseUrl(), so the link follows whichever back end
        // the tests run against.
        assertEquals(server.baseUrl() + "recoverypassword/recovery.request.aspx", started().getStringExtra("url"));
    }

    @Test
    public void privacyMustBeAgreedBeforeLogin() throws Exception {
        app.getPrefHelper().privacyAgreed(false);
        open();
        // With agreement cleared, opening login at once starts a page whose url begins with the
        // back end's pages/privacy path.
        Intent page = started();
        assertTrue(page.getStringExtra("url").startsWith(server.baseUrl() + "pages/privacy"));
        Robolectric.buildActivity(HtmlActivity.class, page).setup().get().findViewById(R.id.btnAgree).performClick();
        // Agreeing reopens LoginActivity with the same clazz it had and stores the agreement in
        // preferences.
        assertEquals("LoginActivity", next());
        assertEquals(SplashActivity.class.getName(), started().getStringExtra("clazz"));
        assertTrue(app.getPrefHelper().privacyAgreed());
    }

    @Test
    public void changeEventIsOfferedWhenAllowedAndSwitchesEvent() throws Exception {
        // Hidden before EVENTO_SINGOLO is cleared; once it is false the button starts
        // OptionsActivity.
        assertEquals(View.GONE, open().findViewById(R.id.btnCambiaEvento).getVisibility());
        app.getConfigConstants().EVENTO_SINGOLO = false;
        open().findViewById(R.id.btnCambiaEvento).performClick();
        ListView lv = Robolectric.buildActivity(OptionsActivity.class, started()).setup().get().findViewById(R.id.lvList);
        waitFor(() -> lv.getAdapter() != null);
        // Picking position 1 must switch ID_EVENTO to 1001 and restart from the splash.
        lv.performItemClick(null, 1, 1);
        assertEquals(1001, app.getApplicationData().ID_EVENTO());
        assertEquals("SplashActivity", next());
    }
}
