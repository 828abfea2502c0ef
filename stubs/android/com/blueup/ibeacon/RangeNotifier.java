// Stand-in for the BlueUp iBeacon SDK (not the SDK): beacons ranged in a region.
package com.blueup.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> beacons, Region region);
}
