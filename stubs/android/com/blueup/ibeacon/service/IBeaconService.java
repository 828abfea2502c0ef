// Stand-in for the BlueUp iBeacon SDK (not the SDK): the scan service; scans are fed through IBeaconManager.onBeaconsSeen.
package com.blueup.ibeacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IBeaconService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
