/*
 * Holds a beacon's Udid, Major, Minor and Proximity. Only the first three have getters, and
 * Proximity is set through the four-argument constructor or reflection.
 */
package com.raltalix.digivents.domain.models;

public class DeaBeacon {
    private String Udid;
    private int Major;
    private int Minor;
    private int Proximity;

    public DeaBeacon() {
    }

    public DeaBeacon(String udid, int major, int minor, int proximity) {
        Udid = udid;
        Major = major;
        Minor = minor;
        Proximity = proximity;
    }

    public String getUdid() { return Udid; }
    public int getMajor() { return Major; }
    public int getMinor() { return Minor; }
}
