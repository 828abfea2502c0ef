package com.raltalix.digivents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.activities.PreviewImageWithOverlayActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.receivers.BackgroundBeaconDetected;
import com.raltalix.digivents.application.services.BeaconsManager;
import com.raltalix.digivents.domain.models.Beacon;
import com.raltalix.digivents.domain.models.EvtUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BeaconsTest extends TestBase {

    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApplicationData_V2 data = ((Digivents) app).getApplicationData();
        data.setContent(new String(Files.readAllBytes(Paths.get("stubs/server/data/event.json")), "UTF-8"));
        EvtUser user = new EvtUser();
        user.setNome("Mario");
        user.setCognome("Rossi");
        data.USER_FULL(user);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void see(int... minors) {
        IBeacon[] seen = new IBeacon[minors.length];
        for (int i = 0; i < minors.length; i++) seen[i] = new IBeacon(UUID, 100, minors[i], 1);
        IBeaconManager.getInstanceForApplication(app).onBeaconsSeen(Arrays.asList(seen));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ranges the event's beacons for the screen, as the home screen does. */
    private void startBeacons(Activity host) {
        BeaconsManager.BeaconList list = new BeaconsManager.BeaconList();
        for (Beacon b : ((Digivents) app).getApplicationData().getBeacons()) list.add(b.getUdid(), b.getMajor(), b.getMinor(), 0);
        BeaconsManager manager = new BeaconsManager(host, list);
        manager.setOnBeaconDetected(BackgroundBeaconDetected.instance(app)::beaconDetected);
        manager.startService(false);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void activeBeaconInBackgroundIsNotifiedOnce() {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        startBeacons(Robolectric.buildActivity(Activity.class).setup().get());
        see(1, 3, 9);
        see(1);
        assertEquals(1, notifications().size());
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MessaggioActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Ciao Mario Rossi, benvenuto a Digital Events Demo 2026!", open.getStringExtra("body"));
        assertEquals("Benvenuto", open.getStringExtra("subject"));
    }

    @Test
    public void activeBeaconInForegroundShowsDialog() {
        startBeacons(Robolectric.buildActivity(PreviewImageWithOverlayActivity.class).setup().get());
        see(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mario, il workshop inizia tra poco.", shadowOf(dialog).getMessage().toString());
        assertEquals(0, notifications().size());
    }
}
