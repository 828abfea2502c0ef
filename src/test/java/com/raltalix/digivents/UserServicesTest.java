/*
 * Exercises the user service against the stub server after a real login before each test. The
 * tests cover finding a user and turning chat off, the download and logout, saving without a
 * session or without a reachable server, and the background media download with its stored
 * timestamp.
 */
package com.raltalix.digivents;

import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.services.*;
import com.raltalix.digivents.gateways.EvtUserGateway;
import com.raltalix.digivents.synchro.AsyncCallback;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class UserServicesTest extends TestBase {

    private final Digivents app = (Digivents) RuntimeEnvironment.getApplication();
    private final EvtUserService service = app.getService(EvtUserService.class);

    @Before
    public void login() throws Exception {
        // Every test starts from this login, so the logged-in user is already stored when its body
        // runs.
        service.login("sara.gallo", "Hostess#2026", null, true);
    }

    @Test
    public void findAndEnableChat() throws Exception {
        EvtUser[] found = new EvtUser[1];
        // find answers through the callback, so the result is kept in a one-slot array and awaited
        // below.
        service.find(501, new AsyncCallback<EvtUser>() {
            @Override
            public void done(EvtUser result) {
                found[0] = result;
            }
        });
        waitFor(() -> found[0] != null);
        assertEquals("Rossi", found[0].getCognome());
        // enableChat(false) must return true and turn chat off in two places: the stored full user
        // and user 505 as read back from the local gateway.
        assertTrue(service.enableChat(false));
        assertFalse(app.getApplicationData().USER_FULL().isChat());
        assertFalse(EvtUserGateway.instance(app).get("505").get(0).isChat());
    }

    @Test
    public void downloadKeepsTheExportAndLogoutClearsTheSession() throws Exception {
        EvtUserService.download(app);
        // Five users are expected in the local database after the download.
        assertEquals(5, app.getDbHelper().getCount(EvtUser.class));
        EvtUserService.logout(app);
        assertFalse(app.getApplicationData().LOGGED);
        assertNull(app.getApplicationData().USER_FULL());
    }

    @Test
    public void saveWithoutSessionOrAnswerGivesNoUser() throws Exception {
        // Clearing the auth cookie removes the session, so save must return null.
        app.getPrefHelper().authCookie(null);
        assertNull(service.save(app.getApplicationData().USER_FULL()));
        String api = ApplicationData_V2.DIGIVENTS_API_URL;
        // Appending gone/ sends the call to paths the server does not serve. finally restores the
        // static URL so later tests are unaffected.
        ApplicationData_V2.DIGIVENTS_API_URL = api + "gone/";
        try {
            assertNull(service.save(app.getApplicationData().USER_FULL()));
        } finally {
            ApplicationData_V2.DIGIVENTS_API_URL = api;
        }
    }

    @Test
    public void wowMediaIsDownloadedOnlyWhenNewAndTimestampStored() throws Exception {
        MediolanumWowButtonService wow = MediolanumWowButtonService.instance(app);
        wow.checkForMediaDownload();
        File media = new File(app.getFilesDir(), "background.mp4");
        assertEquals("sample background media of the demo event", new String(Files.readAllBytes(media.toPath())));
        // Overwrites the file, so a second download would be noticed. The second check must leave
        // the file as it is.
        Files.write(media.toPath(), "kept".getBytes());
        wow.checkForMediaDownload();
        assertEquals("kept", new String(Files.readAllBytes(media.toPath())));
        wow.updateWowTimestamp();
        // The timestamp is stored in the digivents_preferences file under mediolanumWowTimestamp
        // and must equal the value shown.
        assertEquals(1767229200000L, app.getSharedPreferences("digivents_preferences", 0).getLong("mediolanumWowTimestamp", 0));
    }
}
