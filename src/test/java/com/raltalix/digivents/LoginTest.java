package com.raltalix.digivents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.raltalix.digivents.activities.CambioPasswordActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.OptionsActivity;
import com.raltalix.digivents.activities.SplashActivity;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends TestBase {

    private Digivents app;

    @Before
    public void setUp() throws Exception {
        app = (Digivents) RuntimeEnvironment.getApplication();
        assertTrue(ContentDownloader.downloadContent(app));
        app.getPrefHelper().privacyAgreed(true);
    }

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)
                .putExtra("clazz", SplashActivity.class.getName())).setup().get();
    }

    private LoginActivity login(String user, String pass) {
        LoginActivity a = open();
        ((EditText) a.findViewById(R.id.edUsername)).setText(user);
        ((EditText) a.findViewById(R.id.edPassword)).setText(pass);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    /** The started activity or, failing that, the message of the alert shown, within ten seconds. */
    private Object outcome() throws InterruptedException {
        Object[] r = new Object[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            r[0] = next != null ? next : d != null && !(d instanceof ProgressDialog) ? shadowOf(d).getMessage().toString() : null;
            return r[0] != null;
        });
        return r[0];
    }

    @Test
    public void goodPasswordFillsSessionAndLeadsHome() throws Exception {
        login("mario.rossi", "Secret#2026");
        Intent next = (Intent) outcome();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogin", false));
        assertEquals(501, app.getApplicationData().ID_USER());
        assertEquals("UK-501-MR", app.getApplicationData().USER_FULL().getUserKey());
        assertTrue(app.getPrefHelper().authCookie().startsWith("DGV_AUTH="));
        Robolectric.buildActivity(SplashActivity.class, next).setup();
        assertEquals(HomeActivity.class.getName(), ((Intent) outcome()).getComponent().getClassName());
    }

    @Test
    public void refusedLoginsShowTheirMessages() throws Exception {
        login("", "x");
        assertEquals(app.getString(R.string.user_pass_required), outcome());
        login("mario.rossi", "wrong");
        assertEquals(app.getString(R.string.login_error), outcome());
        assertFalse(app.getApplicationData().LOGGED);
        login("giulia.neri", "Device#2026");
        assertEquals(app.getString(R.string.user_already_associated_to_a_device), outcome());
    }

    @Test
    public void passwordRequiredRevealsThePasswordField() throws Exception {
        app.getConfigConstants().LOGIN_WITH_PASSWORD = false;
        LoginActivity a = login("luca.verdi", "");
        View rlPassword = a.findViewById(R.id.rlPassword);
        waitFor(() -> rlPassword.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, rlPassword.getVisibility());
    }

    @Test
    public void skipIsOfferedFromSplashAndEntersWithoutUser() throws Exception {
        LoginActivity a = open();
        a.findViewById(R.id.btnSkip).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.getApplicationData().LOGGED);
        assertEquals(0, app.getApplicationData().ID_USER());
        LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.btnSkip).getVisibility());
    }

    @Test
    public void expiredPasswordMustBeChanged() throws Exception {
        app.getConfigConstants().LOGIN_WITH_PASSWORD = false;
        login("anna.bianchi", "");
        Intent next = (Intent) outcome();
        assertEquals(CambioPasswordActivity.class.getName(), next.getComponent().getClassName());
        CambioPasswordActivity c = Robolectric.buildActivity(CambioPasswordActivity.class, next).setup().get();
        ((EditText) c.findViewById(R.id.edNewPassword)).setText("abc");
        ((EditText) c.findViewById(R.id.edConfirmPassword)).setText("abc");
        c.save(null);
        String rules = (String) outcome();
        assertTrue(rules, rules.startsWith(app.getString(R.string.insecure_password)));
        assertTrue(rules, rules.contains(app.getString(R.string.minl) + " 8"));
        ((EditText) c.findViewById(R.id.edNewPassword)).setText("Nuova#Pass2027");
        ((EditText) c.findViewById(R.id.edConfirmPassword)).setText("Nuova#Pass2027");
        c.save(null);
        assertEquals(SplashActivity.class.getName(), ((Intent) outcome()).getComponent().getClassName());
        assertEquals("Nuova#Pass2027", app.getApplicationData().PASSWORD());
        assertTrue(app.getApplicationData().USER_SCAD_PWD().getTime() > System.currentTimeMillis());
    }

    @Test
    public void privacyMustBeAgreedBeforeLogin() throws Exception {
        app.getPrefHelper().privacyAgreed(false);
        open();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith(server.baseUrl() + "pages/privacy"));
        HtmlActivity h = Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
        h.findViewById(R.id.btnAgree).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), back.getStringExtra("clazz"));
        assertTrue(app.getPrefHelper().privacyAgreed());
    }

    @Test
    public void changeEventIsOfferedWhenAllowedAndSwitchesEvent() throws Exception {
        assertEquals(View.GONE, open().findViewById(R.id.btnCambiaEvento).getVisibility());
        app.getConfigConstants().EVENTO_SINGOLO = false;
        open().findViewById(R.id.btnCambiaEvento).performClick();
        Intent options = shadowOf(app).getNextStartedActivity();
        OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
        ListView lv = o.findViewById(R.id.lvList);
        waitFor(() -> lv.getAdapter() != null);
        lv.performItemClick(null, 1, 1);
        assertEquals(1001, app.getApplicationData().ID_EVENTO());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
