// Stand-in for the maker's utility library (com.utility), which no registry serves: log lines.
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "Weather";

    public static void logd(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void loge(Object message) {
        if (message instanceof Throwable) {
            Log.e(TAG, "", (Throwable) message);
        } else {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
