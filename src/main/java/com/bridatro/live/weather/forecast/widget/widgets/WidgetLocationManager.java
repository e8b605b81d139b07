/*
 * Moves a home-screen widget through the saved address list and records which address it shows.
 * Each method reads the address list from ApplicationModules and the widget's stored index from
 * WidgetStateStore, then picks a new index. It turns that address's latitude and longitude into a
 * location key with WeatherUtils.formatLocationKey and writes the key and index back through
 * WidgetStateStore.saveWidgetAddress. The next and previous methods then call
 * WeatherUtils.updateWidgets so the widgets redraw from the new stored index; getAddressForWidget
 * only stores and returns the address.
 */
package com.bridatro.live.weather.forecast.widget.widgets;

import android.content.Context;

import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetLocationManager {

    /**
     * Intent extra key under which the provider's button intents carry one of the three action
     * names below.
     */
    public static final String WIDGET_ACTION = "com.bridatro.live.weather.forecast.widgetWIDGET_ACTION";
    public static final String WIDGET_NEXT = "WIDGET_NEXT";
    public static final String WIDGET_PREVIOUS = "WIDGET_PREVIOUS";
    public final static String WIDGET_REFRESH = "WIDGET_REFRESH";
    public final static String ADDRESS_ENTITY = "ADDRESS_ENTITY";
    public final static String ADDRESS_ENTITY_ID = "ADDRESS_ENTITY_ID";
    public WidgetLocationManager() {
    }

    /**
     * Delegates to the ApplicationModules singleton; the provider calls this from its background
     * load task, and a null result means there is no data for the key.
     */
    public WeatherEntity getWeatherData(Context context, String addressId){
        return ApplicationModules.getInstance().getWeatherData(context, addressId);
    }

    public void showPreviousAddress(Context context, int appWidgetId){
        List<Address> list = ApplicationModules.getAddressList(context);
        int position = WidgetStateStore.getAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!list.isEmpty()) {
            // Steps back one place, wrapping to the last address. With 3 addresses, index 2
            // becomes 1, while 0, the -1 returned when nothing is stored, and 5 (left over after
            // the list shrank) all fall to the else branch and become 2.
            if (position > 0 && position <= list.size() - 1) {
                position = position - 1;
                Address address = list.get(position);
                String addressId = WeatherUtils.formatLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WidgetStateStore.saveWidgetAddress(context, appWidgetId, addressId, position);
            } else {
                Address address = list.get(list.size() - 1);
                String addressId = WeatherUtils.formatLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WidgetStateStore.saveWidgetAddress(context, appWidgetId, addressId, list.size() - 1);
            }
        }
        // Runs even when the list is empty, so the widgets still redraw.
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateStore.getAddressPosition(context, appWidgetId));
    }

    public Address getAddressForWidget(Context context, int addressPosition, int appWidgetId) {
        List<Address> list = ApplicationModules.getAddressList(context);
        if (!list.isEmpty()) {
            int position = addressPosition;
            // Clamps the requested index into the list. With 2 addresses, -1 becomes 0 and 4
            // becomes 1; the clamped index is what gets stored.
            if (position < 0) {
                position = 0;
            }
            if (position >= list.size()) {
                position = list.size() - 1;
            }
            Address address = list.get(position);
            String addressId = WeatherUtils.formatLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            WidgetStateStore.saveWidgetAddress(context, appWidgetId, addressId, position);
            return address;
        } else {
            // With no saved addresses, stores an empty key at index 0 and returns null, which
            // makes the provider draw its empty layout.
            String addressId = "";
            WidgetStateStore.saveWidgetAddress(context, appWidgetId, addressId, 0);
            return null;
        }
    }

    public void showNextAddress(Context context, int appWidgetId) {
        List<Address> list = ApplicationModules.getAddressList(context);
        int position = WidgetStateStore.getAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!list.isEmpty()) {
            // Steps forward one place, wrapping to the first address. With 3 addresses, index 0
            // becomes 1, while 2 and anything larger become 0; -1 falls to the else branch and
            // also lands on 0.
            if (position >= list.size() - 1) {
                Address address = list.get(0);
                String addressId = WeatherUtils.formatLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WidgetStateStore.saveWidgetAddress(context, appWidgetId, addressId, 0);
            } else {
                position = position + 1;
                Address address = list.get(position);
                String addressId = WeatherUtils.formatLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WidgetStateStore.saveWidgetAddress(context, appWidgetId, addressId, position);
            }
        }
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateStore.getAddressPosition(context, appWidgetId));
    }



}
