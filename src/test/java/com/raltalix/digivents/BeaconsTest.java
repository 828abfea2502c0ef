/*
 * Drives the beacon pipeline under Robolectric. Each test loads stub event content and a named
 * user, turns on Bluetooth LE on the shadowed device, and feeds sightings straight into the beacon
 * manager through see. The checks cover three cases. In the background a sighting gives one
 * notification that opens MessaggioActivity with a greeting. In the foreground it gives an alert
 * dialog and no notification, once the location permission request is answered. A stopped and
 * restarted manager still reacts. setUp must run first, so every test starts from a cleared
 * manager instance and the same content.
 */
package com.raltalix.digivents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconManager;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.BeaconsManager;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.utils.PermissionsUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconsTest extends TestBase {

    /**
     * Granted as a pair, matching the two zero results later passed to onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The manager keeps a static field named instance; setting it to null keeps a manager
        // created in an earlier test's application from carrying over into this one.
        Field manager = IBeaconManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        app = RuntimeEnvironment.getApplication();
        ApplicationData_V2 data = ((Digivents) app).getApplicationData();
        // The path is relative to the working directory. The beacon entries asserted below come
        // from this stub, and the user's name is then merged into their messages.
        data.setContent(Files.readString(Paths.get("stubs/server/data/event.json")));
        data.USER_FULL(Utility.GSON.fromJson("{\"Nome\":\"Mario\",\"Cognome\":\"Rossi\"}", EvtUser.class));
        // Both shadows are set so the device reports Bluetooth LE as present and switched on
        // before any activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Every beacon shares the UUID and major 100 and differs only by minor, so see(1, 3, 9)
     * delivers three beacons in one batch. Minor 9 has no entry in the stub content (CoreTest
     * finds none for it). Idling the main looper runs the work the callback posted, so
     * notifications and dialogs exist when the caller asserts.
     */
    private void see(int... minors) {
        List<IBeacon> seen = new ArrayList<>();
        for (int minor : minors) seen.add(new IBeacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", 100, minor, 1));
        IBeaconManager.getInstanceForApplication(app).onBeaconsSeen(seen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void activeBeaconInBackgroundIsNotifiedOnce() {
        shadowOf(app).grantPermissions(LOCATION);
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop();
        // An empty process list leaves no foreground entry for the app, which is the background
        // case this test asserts.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        see(1, 3, 9);
        // The second batch repeats minor 1. A count of exactly one shows the repeat adds no
        // notification, and minors 3 and 9 add none either.
        see(1);
        assertEquals(1, notifications().size());
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MessaggioActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Ciao Mario Rossi, benvenuto a Digital Events Demo 2026!", open.getStringExtra("body"));
    }

    @Test
    public void foregroundBeaconShowsDialogAfterGrant() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first request object is kept so that the identity check below can prove no second
        // request was made.
        Object asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(PermissionsUtils.REQUEST_CODE_FOR_PERMISSION_BEACON, shadowOf(home).getLastRequestedPermission().requestCode);
        // a repeated request is answered at once with empty arrays: no new request
        home.onRequestPermissionsResult(PermissionsUtils.REQUEST_CODE_FOR_PERMISSION_BEACON, new String[0], new int[0]);
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
        shadowOf(app).grantPermissions(LOCATION);
        // 0 is PackageManager.PERMISSION_GRANTED, given for both entries.
        home.onRequestPermissionsResult(PermissionsUtils.REQUEST_CODE_FOR_PERMISSION_BEACON, LOCATION, new int[]{0, 0});
        see(2);
        assertEquals("Mario, il workshop inizia tra poco.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The app is in the foreground here, so the message appears as a dialog and nothing
        // reaches the notification manager.
        assertEquals(0, notifications().size());
    }

    @Test
    public void restartedManagerReportsAgainAndKeepsSignsInNames() throws Exception {
        ((Digivents) app).getApplicationData().USER_FULL(Utility.GSON.fromJson("{\"Nome\":\"Ma$ri\\\\o\",\"Cognome\":\"Rossi\"}", EvtUser.class));
        shadowOf(app).grantPermissions(LOCATION);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // HomeActivity holds its manager in a private field, read here by reflection so the test
        // can stop and start it.
        Field field = HomeActivity.class.getDeclaredField("beaconsManager");
        field.setAccessible(true);
        BeaconsManager manager = (BeaconsManager) field.get(home);
        manager.stopService();
        manager.startService(false);
        see(2);
        assertEquals("Ma$ri\\o, il workshop inizia tra poco.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
