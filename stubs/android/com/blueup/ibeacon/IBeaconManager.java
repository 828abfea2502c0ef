// Stand-in for the BlueUp iBeacon SDK (not the SDK): keeps the bound consumers, notifiers and regions; a scan
// result comes in through onBeaconsSeen and goes to the range notifier per matching ranged region.
package com.blueup.ibeacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IBeaconManager {
    private static IBeaconManager instance;

    private final Set<IBeaconConsumer> consumers = new LinkedHashSet<>();
    private final Set<Region> rangedRegions = new LinkedHashSet<>();
    private final Set<Region> monitoredRegions = new LinkedHashSet<>();
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) instance = new IBeaconManager();
        return instance;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.add(region);
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
    }

    public synchronized boolean isBound(IBeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void bind(IBeaconConsumer consumer) {
        synchronized (this) {
            consumers.add(consumer);
        }
        // This stub calls the consumer back at once, on the calling thread and before bind
        // returns, without binding any service; the SDK, whose consumers expose bindService and a
        // ServiceConnection, reports the connection only after the service has bound.
        consumer.onIBeaconServiceConnect();
    }

    public synchronized void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    // No radio here: scan periods and background mode change nothing.
    public void setBackgroundMode(IBeaconConsumer consumer, boolean backgroundMode) {
    }

    public void setForegroundScanPeriod(long period) {
    }

    public void setForegroundBetweenScanPeriod(long period) {
    }

    public void setBackgroundScanPeriod(long period) {
    }

    public void setBackgroundBetweenScanPeriod(long period) {
    }

    public void onBeaconsSeen(Collection<IBeacon> beacons) {
        List<Region> regions;
        synchronized (this) {
            regions = new ArrayList<>(rangedRegions);
        }
        RangeNotifier notifier = rangeNotifier;
        if (notifier == null) return;
        for (Region region : regions) {
            List<IBeacon> inRegion = new ArrayList<>();
            for (IBeacon b : beacons) {
                if ((region.getProximityUuid() == null || region.getProximityUuid().equalsIgnoreCase(b.getProximityUuid()))
                        && (region.getMajor() == null || region.getMajor() == b.getMajor())
                        && (region.getMinor() == null || region.getMinor() == b.getMinor()))
                    inRegion.add(b);
            }
            notifier.didRangeBeaconsInRegion(inRegion, region);
        }
    }
}
