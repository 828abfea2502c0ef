// Stand-in for the BlueUp iBeacon SDK (not the SDK): a beacon seen by a scan.
package com.blueup.ibeacon;

public class IBeacon {
    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int proximity;

    public IBeacon(String proximityUuid, int major, int minor, int proximity) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getProximity() {
        return proximity;
    }
}
