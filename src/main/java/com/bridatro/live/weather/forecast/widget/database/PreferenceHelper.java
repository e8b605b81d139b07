/*
 * Wraps one private SharedPreferences file whose values all go in and out through putString and
 * getString. Typed setters turn values into text, and getters parse it back or fall back to a
 * default when the key is missing. Objects go through Gson. The ad throttles store the last show
 * time in milliseconds and compare it with the current clock.
 */
package com.bridatro.live.weather.forecast.widget.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings, one SharedPreferences file. Every value is kept as text, so a key written with
 * one typed setter reads back through any getter (a boolean saved with saveBooleanSPR is "true" to
 * getStringKey, and "true" saved with saveStringSPR is true to getBooleanSPR).
 */
public class PreferenceHelper {
    private static final String PREFS_NAME = "com.bridatro.live.weather.forecast.widget.PREFS";
    /**
     * 600000 ms. GIFT_INTERVAL is 120000 ms.
     */
    private static final long OPA_INTERVAL = 10 * 60 * 1000;
    private static final long GIFT_INTERVAL = 2 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Null when the key was never saved. */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        // putString with a null value removes the key, so saving null makes every getter return
        // its default.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defValue) {
        String value = getStringKey(key, context);
        // Boolean.parseBoolean is true only for "true", ignoring case, so any other stored text
        // reads as false rather than as defValue.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static int getIntSPR(String key, Context context) {
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defValue) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for text like
            // "6.5", so a missing value and a non-integer value both give defValue.
            return Integer.parseInt(getStringKey(key, context));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static void saveIntSPR(String key, int value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static int getInt(Context context, String key, int defValue) {
        // The same storage as getIntSPR, with the arguments in another order.
        return getIntSPR(key, context, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        saveIntSPR(key, value, context);
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        // Builds a new Gson for each call. The JSON text is then stored like any other string.
        saveStringSPR(key, new Gson().toJson(value), context);
    }

    /** The object saved under key, read as type, or null when there is none. */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        // The caller casts the result to the type it asked for.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void saveKeyWeatherDataCurAllChange(Context context, int value) {
        saveIntSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", value, context);
    }

    public static String getApiKeyFindLocation(Context context) {
        return getString(context, "KEY_API_KEY_FIND_LOCATION");
    }

    public static void saveApiKeyFindLocation(Context context, String key) {
        saveStringSPR("KEY_API_KEY_FIND_LOCATION", key, context);
    }

    public static String getWidgetIDUpdateDate(Context context) {
        return getString(context, "KEY_WIDGET_ID_UPDATE_DATE");
    }

    public static void saveWidgetIDUpdateDate(Context context, String value) {
        saveStringSPR("KEY_WIDGET_ID_UPDATE_DATE", value, context);
    }

    public static String getRadarType(Context context) {
        return getString(context, "KEY_RADAR_TYPE");
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }

    public static String getRadarHomeScreenType(Context context) {
        return getString(context, "KEY_RADAR_HOME_SCREEN_TYPE");
    }

    /** True when the open-app ad was last shown 10 minutes ago or more. */
    public static boolean canShowAdsOPA(Context context) {
        return elapsedSince(context, "KEY_TIME_SHOW_ADS_OPA") >= OPA_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        // time must be in milliseconds from System.currentTimeMillis, because elapsedSince
        // subtracts it from that clock.
        saveStringSPR("KEY_TIME_SHOW_ADS_OPA", String.valueOf(time), context);
    }

    /** True when the gift ad was last shown 2 minutes ago or more. */
    public static boolean canShowAdsGift(Context context) {
        return elapsedSince(context, "KEY_TIME_SHOW_ADS_GIFT") >= GIFT_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        saveStringSPR("KEY_TIME_SHOW_ADS_GIFT", String.valueOf(time), context);
    }

    private static String getString(Context context, String key) {
        String value = getStringKey(key, context);
        // Missing keys become "", so the getters built on this never return null, unlike
        // getStringKey.
        return value == null ? "" : value;
    }

    private static long elapsedSince(Context context, String key) {
        String time = getStringKey(key, context);
        // A time never saved counts as Long.MAX_VALUE elapsed, so the first check passes. A time
        // saved 5 minutes ago gives 300000 ms, enough for the gift ad but not the open-app one.
        return time == null ? Long.MAX_VALUE : System.currentTimeMillis() - Long.parseLong(time);
    }
}
