/*
 * Draws the transparent-style weather widget and handles its next, previous and refresh buttons.
 * onUpdate loads the time and unit preferences, then updateWidget resolves each widget's address
 * through WidgetLocationManager and starts a WeatherLoadTask. That task loads the stored weather
 * off the main thread and hands it to bindWeatherViews, which fills the views, wires the buttons
 * and pushes the result. Button taps come back as broadcasts to onReceive, which changes the
 * stored index or asks WidgetTransService for a refresh; stale or missing data also queues that
 * refresh. Per-widget state is kept in WidgetStateStore, while the fields here belong to one
 * provider instance.
 */
package com.bridatro.live.weather.forecast.widget.widgets;

import com.bridatro.live.weather.forecast.widget.utils.WeatherBackground;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.activities.SettingActivity;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.utils.DateUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.weather.DataHour;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {
    private WidgetLocationManager locationManager;
    /**
     * Defaults apply until loadPreferences runs, which onUpdate does before any widget is drawn.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";

    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * The most recently started load task; updateWidget cancels it only when it belongs to the
     * same widget.
     */
    private WeatherLoadTask loadTask = null;

    public WidgetProviderTrans() {
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last widget of this provider is removed: clears the stored positions and
        // in-memory maps, and stops the background service if it is still running.
        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetTransService.class)) {
                Intent background = new Intent(context, WidgetTransService.class);
                context.stopService(background);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent serviceIntent = new Intent(context, WidgetTransService.class);
            // Queues a refresh with no address extras as soon as the first widget is placed.
            WidgetTransService.enqueueRefresh(context, serviceIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and the
        // others; only the button broadcasts built by createActionIntent are handled below.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle bundle = intent.getExtras();

        String action = "";
        // Stays -1 when the broadcast carries no widget id.
        int appWidgetId = -1;
        if (bundle.containsKey(WidgetLocationManager.WIDGET_ACTION))
            action = String.valueOf(bundle.getString(WidgetLocationManager.WIDGET_ACTION, ""));
        if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Standard widget broadcasts carry no WIDGET_ACTION extra, so they stop here.
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);
            if (locationManager == null) {
                locationManager = new WidgetLocationManager();
            }
            if (action.equals(WidgetLocationManager.WIDGET_NEXT)) {
                locationManager.showNextAddress(context, appWidgetId);
            }
            if (action.equals(WidgetLocationManager.WIDGET_PREVIOUS)) {
                locationManager.showPreviousAddress(context, appWidgetId);
            }
            if (action.equals(WidgetLocationManager.WIDGET_REFRESH)) {
                // Removes this widget's key from the refreshing list so the refresh is not
                // skipped. putWidgetAddress then marks the widget as refreshing, so the redraw
                // shows the spinning icon, and the service gets the key without an Address object.
                String addressId = WidgetStateStore.getAddressId(context, appWidgetId);
                if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                    WidgetStateStore.refreshingAddressIds.remove(addressId);
                }
                WidgetStateStore.putWidgetAddress(appWidgetId, addressId);

                WeatherUtils.updateWidgets(context);
                startRefreshService(context, null, addressId);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are read once per batch, and every widget in it uses the same format and
        // unit.
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            try {
                // Each widget has its own try block, so a failure on one does not stop the others
                // from updating.
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (locationManager == null) {
            locationManager = new WidgetLocationManager();
        }
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // Asks for the address at this widget's stored position (the first one when none is
        // stored) and writes it back as the widget's address.
        Address address = locationManager.getAddressForWidget(context, WidgetStateStore.getAddressPosition(context, appWidgetId), appWidgetId);
        // Created before the null check, then discarded for the empty layout when there is no
        // address.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        if (address == null) {
            rv = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
            return;
        }

        // Same key that getAddressForWidget just stored, used to look up the weather and the
        // refresh state.
        String addressId = WeatherUtils.formatLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
        // A task cancelled this way never reaches onPostExecute, so its views are never pushed.
        // Only an older task for the same widget is cancelled.
        if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
            loadTask.cancel(true);
        }
        // The task carries the views and ids to the main-thread step and becomes the task a later
        // call may cancel.
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, addressId);
        loadTask.execute("");
    }

    /**
     * Non-static inner class, so it reaches the provider's locationManager, preference fields and
     * bindWeatherViews; the string parameter is ignored.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private Address address;
        private String addressId;
        private RemoteViews rv;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.rv = rv;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a background thread; a null result is handled by the no-data branch of
            // bindWeatherViews.
            WeatherEntity mWeatherData = locationManager.getWeatherData(context, addressId);
            return mWeatherData;
        }

        @Override
        protected void onPostExecute(WeatherEntity mWeatherData) {
            // Runs on the main thread with whatever doInBackground returned.
            bindWeatherViews(context, appWidgetManager, appWidgetId, rv, address, addressId, mWeatherData);
        }
    }

    /**
     * Fills the shared header (time, date, address), then one of three weather branches: the
     * current reading when its hour is the present hour, a matching hourly entry otherwise, or
     * placeholders plus a refresh when there is no data. It ends by wiring every tap target and
     * pushing the views.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv, Address address, String addressId, WeatherEntity mWeatherData) {
        boolean isRefresing = false;
        String date = DateUtils.formatCurrentWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);
        // Device offset including daylight saving; a raw offset of one hour with one hour of DST
        // gives 7,200,000 ms.
        int timdZoneMillisec = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timdZoneMillisec = timdZoneMillisec + TimeZone.getDefault().getDSTSavings();
        }
        String timeNoOfs = DateUtils.formatNow(timdZoneMillisec, "HH:mm");
        String timeOfs = timeFormat.equals("12h") ? DateUtils.formatNow(timdZoneMillisec, "hh:mm a") : timeNoOfs;
        rv.setTextViewText(R.id.tv_date_time, timeOfs);
        rv.setTextViewText(R.id.tv_day_widget, date);
        rv.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        if (mWeatherData != null) {
            int timdZoneMillisecData = 0;
            try {
                // The data's offset is in hours as text, so "5.5" gives 19,800,000 ms; a parse
                // failure leaves 0.
                timdZoneMillisecData = (int) (Float.parseFloat(mWeatherData.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // After this check the value always equals the device offset, so every time below uses
            // device local time.
            if (timdZoneMillisecData != timdZoneMillisec) {
                timdZoneMillisecData = timdZoneMillisec;
            }
            String timeNoOfsWeather = DateUtils.formatNow(timdZoneMillisecData, "HH:mm");
            String timeOfsWeather = timeFormat.equals("12h") ? DateUtils.formatNow(timdZoneMillisecData, "hh:mm a") : timeNoOfsWeather;
            // yyMMddHH keys compare times to the hour; two times within the same local hour give
            // equal strings.
            String dateHoursNow = DateUtils.formatNow(timdZoneMillisecData, "yyMMddHH");
            String dateHoursForecast = DateUtils.formatWithOffset(mWeatherData.getCurrently().getTime() * 1000L, timdZoneMillisecData, "yyMMddHH");
            // When the current reading comes from another hour, the hourly list is searched for
            // the present hour.
            if (dateHoursForecast == null || dateHoursForecast == null || !dateHoursNow.equals(dateHoursForecast)) {
                ArrayList<DataHour> dataHours = new ArrayList<>();
                DataHour tempHour = null;
                boolean isHavecurrently = false;
                dataHours = mWeatherData.getHourly().getData();
                // Stops at the first hourly entry in the present hour, leaving it in tempHour.
                for (int i = 0; i < dataHours.size(); i++) {
                    tempHour = dataHours.get(i);
                    if (tempHour != null) {
                        if (dateHoursNow.equals(DateUtils.formatWithOffset(tempHour.getTime() * 1000L, timdZoneMillisecData, "yyMMddHH"))) {
                            isHavecurrently = true;
                            break;
                        }
                    }
                }
                // If no hourly entry matches, tempHour holds the last entry and is not used. The
                // summary, icon and temperature views are then left unset, and new data is asked
                // for.
                if (isHavecurrently) {
                    rv.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    rv.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(tempHour.getSummary(), context));
                    rv.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(tempHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // The stored temperature is treated as Fahrenheit, rounded to whole
                        // degrees before WeatherUtils.fahrenheitToCelsius and rounded again after
                        // it.
                        double temp = WeatherUtils.fahrenheitToCelsius((double) Math.round(tempHour.getTemperature()));
                        rv.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(temp));
                        rv.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        rv.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(tempHour.getTemperature()));
                        rv.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    rv.setImageViewBitmap(R.id.iv_background_widget, null);
                    // Even when an hourly entry is shown, data more than 30 minutes old
                    // (AlarmManager.INTERVAL_HALF_HOUR, 1,800,000 ms) queues a refresh.
                    if (System.currentTimeMillis() - mWeatherData.getUpdatedTime() >= AlarmManager.INTERVAL_HALF_HOUR) {
                        startRefreshService(context, address, null);
                    }
                } else {
                    startRefreshService(context, address, null);
                }
            } else {
                // The current reading is from the present hour and is shown directly, without the
                // age check.
                rv.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                rv.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(mWeatherData.getCurrently().getSummary(), context));
                rv.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(mWeatherData.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    double temp = WeatherUtils.fahrenheitToCelsius((double) Math.round(mWeatherData.getCurrently().getTemperature()));
                    rv.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(temp));
                    rv.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    rv.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(mWeatherData.getCurrently().getTemperature()));
                    rv.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                rv.setImageViewBitmap(R.id.iv_background_widget, null);
            }

        } else {
            // With no data, queues a refresh only when this key is not already in the refreshing
            // list; isRefresing then forces the spinning icon further down.
            if (!WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                startRefreshService(context, address, null);
                isRefresing = true;
            } else {
                isRefresing = false;
            }
            rv.setTextViewText(R.id.tv_address_widget, "--");
            rv.setTextViewText(R.id.tv_summary_widget, "--");
            rv.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            rv.setImageViewResource(R.id.iv_default_background_widget, WeatherBackground.getBackgroundResource(""));
            rv.setTextViewText(R.id.tv_temperature_widget, "");
            rv.setTextViewText(R.id.tv_temperature_type, "");
        }
        // Each button gets its own broadcast, told apart by createActionIntent's per-widget action
        // string.
        final PendingIntent pendIntentNext = createActionIntent(context, appWidgetId, WidgetLocationManager.WIDGET_NEXT);
        final PendingIntent pendIntentPrevious = createActionIntent(context, appWidgetId, WidgetLocationManager.WIDGET_PREVIOUS);
        final PendingIntent pendIntentRefresh = createActionIntent(context, appWidgetId, WidgetLocationManager.WIDGET_REFRESH);

        rv.setOnClickPendingIntent(R.id.iv_next_widget, pendIntentNext);
        rv.setOnClickPendingIntent(R.id.iv_previous_widget, pendIntentPrevious);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, pendIntentRefresh);
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // The spinning icon replaces the refresh button while WidgetStateStore holds a non-empty
        // key for this widget.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Overrides the state just set, so a refresh started in this pass always shows the
        // spinning icon.
        if (isRefresing) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // The widget id as the action keeps each widget's activity intent distinct, since all of
        // them use request code 0 and FLAG_UPDATE_CURRENT.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.ll_widget, pi);
        // All the view changes above reach the widget only through this one call.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    public void loadPreferences(Context context) {
        // The settings are stored as strings; Boolean.parseBoolean is true only for "true" (any
        // case), so a missing or other value gives 24h and Celsius.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Layout shown when there are no saved addresses; tapping it opens the settings screen with
     * the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String date = DateUtils.formatCurrentWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);
        views.setTextViewText(R.id.tv_day_widget_empty, date);
        if (timeFormat.equals("12h")) {
            // Uses UtilsLib's clock formatting rather than the offset-based DateUtils.formatNow
            // used by bindWeatherViews.
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pi);
        return views;
    }

    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, WidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(WidgetLocationManager.WIDGET_ACTION, action);
        // Puts the widget id into the action, for example "WIDGET_NEXT" and 12 give
        // "WIDGET_NEXT12". Since every button uses request code 0 and FLAG_UPDATE_CURRENT, this
        // keeps each widget's buttons from replacing one another's extras.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an Address or a location key and leave the other null; the
     * WIDGET_REFRESH extra marks the request as a refresh.
     */
    public void startRefreshService(Context context, Address addressRefresh, String addressIdRefresh) {
        Intent startIntent = new Intent(context, WidgetTransService.class);
        startIntent.putExtra(WidgetLocationManager.WIDGET_REFRESH, WidgetLocationManager.WIDGET_REFRESH);
        startIntent.putExtra(WidgetLocationManager.ADDRESS_ENTITY, addressRefresh);
        startIntent.putExtra(WidgetLocationManager.ADDRESS_ENTITY_ID, addressIdRefresh);
        WidgetTransService.enqueueRefresh(context, startIntent);
    }
}
