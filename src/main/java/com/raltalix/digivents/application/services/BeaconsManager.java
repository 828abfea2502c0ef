/*
 * Wraps the iBeacon library's manager for a fixed set of beacons given at construction, one region
 * per beacon. startService checks for Bluetooth LE support, an enabled adapter and permissions,
 * then starts the scan service and binds. Once bound, onIBeaconServiceConnect installs the
 * notifiers and starts ranging and monitoring in each region. Ranging results become a BeaconList
 * delivered to the OnBeaconDetected callback on the activity's UI thread. stopService undoes this,
 * and the stopPending and locked flags, written under one lock object, decide whether a ranging
 * batch is dropped.
 */
package com.raltalix.digivents.application.services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconConsumer;
import com.blueup.ibeacon.IBeaconManager;
import com.blueup.ibeacon.MonitorNotifier;
import com.blueup.ibeacon.RangeNotifier;
import com.blueup.ibeacon.Region;
import com.blueup.ibeacon.service.IBeaconService;
import com.raltalix.digivents.domain.models.DeaBeacon;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconsManager implements IBeaconConsumer {

    /**
     * Scan timing handed to the library before binding: a 250 scan then a 1000 pause, the same in
     * foreground and background.
     */
    private final static int FOREGROUND_SCAN_PERIOD = 250;
    private final static int FOREGROUND_BETWEEN_SCAN_PERIOD = 1000;
    private final static int BACKGROUND_SCAN_PERIOD = 250;
    private final static int BACKGROUND_BETWEEN_SCAN_PERIOD = 1000;

    /**
     * Guards the writes to locked and stopPending.
     */
    private final Object lockThis = new Object();
    public interface OnBeaconDetected {
        void beaconDetected(BeaconList beaconList);
    }

    /**
     * List of the app's beacon model; the collection constructor converts library beacons and logs
     * UUID, major, minor and proximity for each one.
     */
    public static class BeaconList extends ArrayList<DeaBeacon> {
        public BeaconList() {

        }

        public BeaconList(Collection<? extends IBeacon> iBeacons) {
            for (IBeacon iBeacon : iBeacons) {
                Log.d("BEACON", "[UUID] = " + iBeacon.getProximityUuid() +
                        "; [MAJOR] = " + iBeacon.getMajor() +
                        "; [MINOR] = " + iBeacon.getMinor() +
                        "; [PROXIMITY] = " + iBeacon.getProximity());
                add(iBeacon.getProximityUuid(), iBeacon.getMajor(), iBeacon.getMinor(), iBeacon.getProximity());
            }
        }

        public void add(String UDID, int major, int minor, int proximity) {
            super.add(new DeaBeacon(UDID, major, minor, proximity));
        }
    }

    private IBeaconManager beaconManager;
    private Activity activity;
    private OnBeaconDetected onBeaconDetected;
    private List<Region> regions;
    private boolean locked;
    private boolean stopPending;
    private boolean backgroundMode;

    /**
     * The UUID serves as both region identifier and proximity UUID, and major and minor narrow
     * each region to a single beacon.
     */
    public BeaconsManager(Activity activity, BeaconList beaconList) {
        this.activity = activity;

        locked = false;
        stopPending = false;

        // The library's per-application manager, obtained through the activity's application
        // context.
        beaconManager = IBeaconManager.getInstanceForApplication(getApplicationContext());
        regions = new ArrayList<>();
        for (DeaBeacon beacon : beaconList) {
            addRegion(beacon.getUdid(), beacon.getUdid(), beacon.getMajor(), beacon.getMinor());
        }

    }

    /**
     * Called once the scan service is bound. Notifiers are set before ranging starts, so the first
     * results have a receiver; the background mode asked for before the bind is applied here.
     */
    @Override
    public void onIBeaconServiceConnect() {
        beaconManager.setBackgroundMode(this, backgroundMode);
        // Monitoring callbacks do nothing; only ranging results are forwarded.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didDetermineStateForRegion(int state, Region region) {

            }

            @Override
            public void didEnterRegion(Region region) {

            }

            @Override
            public void didExitRegion(Region region) {

            }
        });

        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> iBeaconCollection, Region region) {
                // stopPending is set by stopService and cleared by the next startService, so a
                // stopped instance ignores ranging results until it is started again.
                if (isStopPending()) return;
                // A batch that arrives while another is being converted and posted is dropped, not
                // queued.
                if (isLocked()) return;
                setLocked(true);
                // An empty ranging result posts nothing, so the callback always gets at least one
                // beacon.
                if (!iBeaconCollection.isEmpty()) {
                    final BeaconList beaconList = new BeaconList(iBeaconCollection);
                    if (onBeaconDetected != null) {
                        // Delivery is posted to the activity's UI thread. The lock is released
                        // once the task is posted, not after the callback runs, so callbacks can
                        // still pile up on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBeaconDetected.beaconDetected(beaconList);
                            }
                        });
                    }
                }
                setLocked(false);
            }
        });

        // A failure in one region is logged and the loop moves on, so the other regions still
        // start.
        for (Region region : regions) {
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        for (Region region : regions) {
            try {
                beaconManager.startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Context getApplicationContext() {
        return activity.getApplicationContext();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return getApplicationContext().bindService(intent, serviceConnection, flags);
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        getApplicationContext().unbindService(serviceConnection);
    }

    private void setLocked(boolean value) {
        synchronized (lockThis) {
            locked = value;
        }
    }

    private boolean isStopPending() {
        return stopPending;
    }

    private void setStopPending(boolean value) {
        synchronized (lockThis) {
            stopPending = value;
        }
    }

    private boolean isLocked() {
        return locked;
    }

    private void addRegion(String identifier, String UDID, int major, int minor) {
        Region region = new Region(identifier, UDID, major, minor);
        regions.add(region);
    }

    /**
     * May be set before or after starting; while it is null, ranging batches are built and then
     * discarded.
     */
    public void setOnBeaconDetected(OnBeaconDetected value) {
        onBeaconDetected = value;
    }

    /**
     * Each unmet precondition returns silently: already bound, no BLE feature, no adapter or
     * Bluetooth off, or missing permissions. Nothing retries later, so the caller has to call
     * again once the condition changes.
     */
    public void startService(boolean backgroundMode) {
        if (beaconManager.isBound(this)) {
            return;
        }
        if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null && bluetooth.isEnabled()) {
            if (!PermissionsUtils.checkForPermissionsBeacon(activity)) {
                return;
            }
            startServiceInternal(backgroundMode);
        }
    }

    private void startServiceInternal(boolean backgroundMode) {
        // The scan service is started explicitly before binding, and stopService stops it the same
        // way.
        activity.startService(new Intent(activity, IBeaconService.class));

        beaconManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);
        beaconManager.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);
        beaconManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);
        beaconManager.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);

        // Cleared before bind so that the first ranging batch after connection is not dropped as
        // if a stop were still pending.
        setStopPending(false);
        beaconManager.bind(this);

        setBackgroundMode(backgroundMode);
    }

    /**
     * Until the manager is bound the mode is only kept, and onIBeaconServiceConnect applies it.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        if (beaconManager.isBound(this)) {
            beaconManager.setBackgroundMode(this, backgroundMode);
        }
    }

    public void stopService() {
        // Set first, even when not bound, so that any ranging batch still arriving during teardown
        // is ignored.
        setStopPending(true);
        if (!beaconManager.isBound(this)) {
            return;
        }
        try {
            for (Region region : regions) {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        try {
            for (Region region : regions) {
                beaconManager.stopMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Unbinding and stopping the service swallow every exception, so stopService returns
        // normally even when teardown fails.
        try {
            if (beaconManager.isBound(this)) {
                beaconManager.unBind(this);
            }
            activity.stopService(new Intent(activity, IBeaconService.class));
        } catch (Exception ignored) {}
    }
}
