/*
 * Looks up the platform's own dimension resources by name at run time and returns them in pixels.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import android.content.Context;

/**
 * The system bars' heights, which the screens that draw under them pad by.
 */
public class DisplayUtils {
    public static int getStatusBarHeight(Context context) {
        return dimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return dimension(context, "navigation_bar_height");
    }

    private static int dimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for a name this device lacks, so the result is 0 px instead of
        // an exception from getDimensionPixelSize.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
