// Stand-in for the YouTube Android Player API (not the API): why a player could not start.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class YouTubeInitializationResult {
    public static final YouTubeInitializationResult INVALID_DEVELOPER_KEY = new YouTubeInitializationResult("INVALID_DEVELOPER_KEY");

    private final String name;

    private YouTubeInitializationResult(String name) {
        this.name = name;
    }

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name).setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    public String toString() {
        return name;
    }
}
