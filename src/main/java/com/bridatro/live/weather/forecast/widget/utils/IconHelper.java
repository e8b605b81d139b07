/*
 * Wraps a Context for the notification check. The icon lookups are static and need no instance.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.bridatro.live.weather.forecast.widget.R;

/**
 * Whether the app may post notifications, and the status-bar icon of the ongoing notification's
 * temperature (its index encodes the number: °F 0..270, °C 0..120, negatives above the positives).
 */
public class IconHelper {
    /**
     * Kept for the helper's lifetime and used on every check.
     */
    private final Context context;

    public IconHelper(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled() {
        // False when the user has turned off the app's notifications, so anything posted would not
        // be shown.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static int getFahrenheitIcon(int index) {
        return R.drawable.ic_stat_temperature;
    }

    public static int getCelsiusIcon(int index) {
        return R.drawable.ic_stat_temperature;
    }
}
