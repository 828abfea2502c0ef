/*
 * Runtime permission checks grouped by feature. Each public check passes its own request code and
 * permission list to checkForPermissions. On API 23 and up, that method asks for the first missing
 * permission and returns false, so the caller must wait for the permission result and retry. Below
 * API 23 it always returns true. checkGrantResults reduces the grant array from that callback to a
 * single yes or no.
 */
package com.raltalix.digivents.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionsUtils {
    /**
     * Each code is a distinct power of two; beacon and location ask for the same permissions under
     * different codes, so the result handler can tell which feature asked.
     */
    public static final int REQUEST_CODE_FOR_PERMISSION_BEACON = 2;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_CAMERA = 4;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_EXTERNAL_STORAGE = 8;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_CONTACTS = 16;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_LOCATION = 32;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_FLASH = 64;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_AUDIO_RECORD = 128;

    private static boolean checkForPermissions(Activity activity, int reqCode, String... permissions) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // Only one permission is requested per call: if CAMERA is granted but
            // READ_EXTERNAL_STORAGE is not, the camera check requests only READ_EXTERNAL_STORAGE
            // with code 4, and WRITE_EXTERNAL_STORAGE is checked on the next call.
            for( String permission : permissions )
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{permission}, reqCode);
                    return false;
                }
        }
        return true;
    }

    /**
     * Only grantResults is read: {GRANTED, DENIED} gives false, and an empty array gives true.
     */
    public static boolean checkGrantResults( final String[] permissions, final int[] grantResults ) {
        boolean allGranted = true;

        for( int result : grantResults )
            allGranted = allGranted && result == PackageManager.PERMISSION_GRANTED;

        return allGranted;
    }

    /**
     * Flash needs only CAMERA, but it uses its own code 64 so its result is told apart from the
     * camera check.
     */
    public static boolean checkForPermissionsFlash(Activity activity) {
        return checkForPermissions(activity, REQUEST_CODE_FOR_PERMISSIONS_FLASH, Manifest.permission.CAMERA);
    }

    public static boolean checkForPermissionsCamera(Activity activity) {
        return checkForPermissions(activity, REQUEST_CODE_FOR_PERMISSIONS_CAMERA, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkForPermissionsExternalStorage(Activity activity) {
        return checkForPermissions(activity, REQUEST_CODE_FOR_PERMISSIONS_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkForPermissionsBeacon(Activity activity) {
        return checkForPermissions(activity, REQUEST_CODE_FOR_PERMISSION_BEACON, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean checkForPermissionsContacts(Activity activity) {
        return checkForPermissions(activity, REQUEST_CODE_FOR_PERMISSIONS_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    public static boolean checkForPermissionsLocation(Activity activity) {
        return checkForPermissions(activity, REQUEST_CODE_FOR_PERMISSIONS_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean checkForPermissionsRecordAudio(Activity activity) {
        return checkForPermissions(activity, REQUEST_CODE_FOR_PERMISSIONS_AUDIO_RECORD, Manifest.permission.RECORD_AUDIO);
    }

}
