// Stand-in for the BlueUp iBeacon SDK (not the SDK): region enter/exit events.
package com.blueup.ibeacon;

public interface MonitorNotifier {
    void didDetermineStateForRegion(int state, Region region);

    void didEnterRegion(Region region);

    void didExitRegion(Region region);
}
