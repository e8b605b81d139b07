/*
 * Checks and requests runtime permissions for phone state and location through the AndroidX compat
 * helpers, from a lazily created shared instance.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionHelper {
    private static PermissionHelper instance;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }

        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPhoneStatePermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPhoneStatePermission(Context context) {
        if (context instanceof Activity) {
            // Requests only from an Activity, since the permission request API takes one; other
            // contexts return without doing anything. The result arrives in that Activity's
            // permission callback with request code 1010.
            androidx.core.app.ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Both fine and coarse location must be granted; holding only coarse returns false.
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED
                && coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }
}
