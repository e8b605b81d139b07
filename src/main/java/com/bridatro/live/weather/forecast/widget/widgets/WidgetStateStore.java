/*
 * Holds widget state in two places. A JSON object in preferences, keyed by widget id and holding
 * address_id and address_position, lasts across process restarts. Static maps and a list, shared
 * by all callers in one process, track bitmaps and refreshes in progress. The position and key
 * written by saveWidgetAddress are read back by getAddressPosition and getAddressId, and
 * resetWidgetState clears both stores. One dynamically registered ClockReceiver for time-tick and
 * locale broadcasts is also kept here.
 */
package com.bridatro.live.weather.forecast.widget.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateStore {
    /**
     * Only ever cleared in this class, by resetWidgetState.
     */
    private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * Widget id to the key of the address being refreshed for it; an empty string or a missing
     * entry means that widget is not refreshing.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<Integer, String>();
    /**
     * Location keys with a refresh under way; the provider checks it before starting another
     * refresh and removes a key when the refresh button is pressed.
     */
    public static List<String> refreshingAddressIds = new ArrayList<>();
    // Kept so the same instance can be unregistered later
    private static ClockReceiver clockReceiver;

    /**
     * True only for a widget with a present, non-empty entry in widgetAddressIds.
     */
    public static boolean isWidgetRefreshing(int widgetId) {
        if (widgetAddressIds.containsKey(widgetId)) {
            if (!widgetAddressIds.get(widgetId).isEmpty()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns -1 when the preference is empty, the JSON does not parse, or the widget or field is
     * missing, all through the swallowed exception. showNextAddress turns -1 into 0 and
     * getAddressForWidget clamps it to 0.
     */
    public static int getAddressPosition(Context context, int appWidgetId) {
        int position = -1;
        String wids = "{}";
        try {
            String sp = PreferenceHelper.getWidgetIDUpdateDate(context);
            wids = !sp.isEmpty() ? sp : "{}";
            JSONObject objAppIds = new JSONObject(wids);
            JSONObject objWidget = objAppIds.getJSONObject(String.valueOf(appWidgetId));
            position = objWidget.getInt("address_position");
        } catch (Exception e) {
        }
        return position;
    }

    public static void unregisterClockReceiver(Context context){
        try {
            if (clockReceiver != null) {
                // Clearing the reference makes further calls do nothing until
                // registerClockReceiver runs again.
                context.unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears only the first widget found with this key and then stops, so other widgets sharing
     * the key keep their entry. Overwriting an existing key does not change the map's structure,
     * so the iteration stays valid.
     */
    public static void clearWidgetIdForAddress(String addressId) {
        for (Map.Entry<Integer, String> widgetAddressId : widgetAddressIds.entrySet()) {
            Integer widgetId = widgetAddressId.getKey();
            String adId = widgetAddressId.getValue();
            if (adId.equals(addressId)) {
                widgetAddressIds.put(widgetId, "");
                break;
            }
        }
    }

    /**
     * ACTION_TIME_TICK is delivered only to receivers registered at runtime, so this receiver
     * cannot be declared in the manifest.
     */
    public static void registerClockReceiver(Context context){
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            ClockReceiver receiver = new ClockReceiver();
            context.registerReceiver(receiver, intentFilter);
            clockReceiver = receiver;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void putWidgetAddress(int widgetId, String addressId){
        // A non-empty key makes isWidgetRefreshing return true for this widget.
        widgetAddressIds.put(widgetId, addressId);
    }

    public static void resetWidgetState(Context context){
        try {
            // An empty string makes the readers fall back to "{}", so every widget then reads
            // position -1 and an empty key.
            PreferenceHelper.saveWidgetIDUpdateDate(context, "");
            bitmapCache.clear();
            widgetAddressIds.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole JSON, replaces this widget's entry and writes it all back. Starting from
     * "{}", widget 7 with key "k" and index 2 gives {"7":{"address_id":"k","address_position":2}}.
     * Any exception leaves the stored preference unchanged.
     */
    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int addressPosition) {
        try {
            String wids = "{}";
            String sp = PreferenceHelper.getWidgetIDUpdateDate(context);
            wids = !sp.isEmpty() ? sp : "{}";
            JSONObject objAppIds = new JSONObject(wids);
            JSONObject objWidget = new JSONObject();
            objWidget.put("address_id", addressId);
            objWidget.put("address_position", addressPosition);
            objAppIds.put(String.valueOf(appWidgetId), objWidget);
            PreferenceHelper.saveWidgetIDUpdateDate(context, objAppIds.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string, and logs the exception, when nothing is stored for the widget.
     */
    public static String getAddressId(Context context, int appWidgetId) {
        String addressId = "";
        String wids = "{}";
        try {
            String sp = PreferenceHelper.getWidgetIDUpdateDate(context);
            wids = !sp.isEmpty() ? sp : "{}";
            JSONObject objAppIds = new JSONObject(wids);
            JSONObject objWidget = objAppIds.getJSONObject(String.valueOf(appWidgetId));
            addressId = objWidget.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return addressId;
    }
}
