/*
 * Wraps a private preferences file behind paired getter and setter methods. Writes use apply, so
 * they return at once and reach disk later. One shared instance is kept and replaced when a
 * caller's application context is a different object. Beacon flags are stored as one boolean per
 * tag under a common key prefix, which lets them be cleared together.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences, read as x() and written as x(value). The auth cookie is the
 * AUTH_COOKIE user preference that Utility.loadUserPreference reads too.
 */
public class Preferences {
    private static Preferences instance;
    private final Context context;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        // Holding the application context keeps the static instance from holding on to an
        // activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("digivents_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences instance(Context context) {
        // The instance is rebuilt when the caller's application context is a different object from
        // the one it holds.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new Preferences(context);
        return instance;
    }

    public String authCookie() {
        // This value is stored in the shared user_preferences file, not in digivents_preferences,
        // so clearBeaconMessagesSent never touches it.
        return Utility.loadUserPreference(context, "AUTH_COOKIE");
    }

    public void authCookie(String value) {
        Utility.saveUserPreference(context, "AUTH_COOKIE", value);
    }

    public boolean privacyAgreed() {
        return prefs.getBoolean("privacyAgreed", false);
    }

    public void privacyAgreed(boolean value) {
        prefs.edit().putBoolean("privacyAgreed", value).apply();
    }

    public void allowEditPassword(boolean value) {
        prefs.edit().putBoolean("allowEditPassword", value).apply();
    }

    /**
     * Forgets which beacons were announced, so they are announced again after a new login.
     */
    public void clearBeaconMessagesSent() {
        SharedPreferences.Editor editor = prefs.edit();
        // Keys come from a snapshot of all entries and are removed through one editor. So
        // beaconMessageSent_A1 is removed while privacyAgreed stays.
        for (String key : prefs.getAll().keySet())
            if (key.startsWith("beaconMessageSent_")) editor.remove(key);
        editor.apply();
    }

    /**
     * For example, tag "A1" is stored under beaconMessageSent_A1, and a tag never written reads
     * false.
     */
    public boolean beaconMessageSent(String tag) {
        return prefs.getBoolean("beaconMessageSent_" + tag, false);
    }

    public void beaconMessageSent(String tag, boolean sent) {
        prefs.edit().putBoolean("beaconMessageSent_" + tag, sent).apply();
    }

    public long mediolanumMediaInfoTs() {
        return prefs.getLong("mediolanumMediaInfoTs", 0);
    }

    public void mediolanumMediaInfoTs(long value) {
        prefs.edit().putLong("mediolanumMediaInfoTs", value).apply();
    }

    public String mediolanumMediaFile() {
        return prefs.getString("mediolanumMediaFile", null);
    }

    public void mediolanumMediaFile(String value) {
        prefs.edit().putString("mediolanumMediaFile", value).apply();
    }

    public void mediolanumWowTimestamp(long value) {
        prefs.edit().putLong("mediolanumWowTimestamp", value).apply();
    }
}
