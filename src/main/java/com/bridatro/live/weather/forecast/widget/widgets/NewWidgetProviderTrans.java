/*
 * Renders a home-screen weather widget and handles its button taps. onUpdate loads the time and
 * unit settings, then, for each widget id, updateWidget picks the widget's saved address and
 * starts a WeatherTask that loads the stored weather for that location off the main thread;
 * onPostExecute hands the result to renderWidget, which fills the layout and pushes it to
 * AppWidgetManager. Taps on the widget come back to this provider as broadcasts carrying an action
 * extra, which onReceive turns into address navigation or a refresh. Refreshes are queued on
 * WidgetService, and WidgetStateStore holds the per-widget address and the set of location keys
 * being refreshed.
 */
package com.bridatro.live.weather.forecast.widget.widgets;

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
import com.bridatro.live.weather.forecast.widget.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class NewWidgetProviderTrans extends AppWidgetProvider {
    /**
     * Created lazily in onReceive and updateWidget, and used by WeatherTask to read the weather
     * data.
     */
    private WidgetLocationManager navigator;
    /**
     * Defaults until loadPreferences runs; renderWidget and buildEmptyView read this field and
     * timeFormat.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Holds only the latest task. updateWidget cancels it only when it belongs to the same widget
     * id, so tasks for other ids keep running.
     */
    private WeatherTask refreshTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget instance is removed. Exceptions are swallowed so
        // super.onDisabled still runs.
        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignored) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            // The intent carries none of the refresh extras that requestRefresh adds.
            WidgetService.enqueueRefresh(context, new Intent(context, WidgetService.class));
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first, so the standard widget broadcasts still reach onUpdate, onEnabled and
        // onDisabled before the custom action is checked.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            // Stays -1 when the extra is missing; a present but invalid id becomes
            // INVALID_APPWIDGET_ID.
            int appWidgetId = -1;
            if (bundle.containsKey("com.bridatro.live.weather.forecast.widgetWIDGET_ACTION")) {
                String temp = bundle.getString("com.bridatro.live.weather.forecast.widgetWIDGET_ACTION", "");
                action = String.valueOf(temp);
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // Broadcasts without the action extra, such as system updates, stop here.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (navigator == null) {
                    navigator = new WidgetLocationManager();
                }
                if (action.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, appWidgetId);

                }
                if (action.equals("WIDGET_REFRESH")) {
                    String id = WidgetStateStore.getAddressId(context, appWidgetId);
                    // The saved address id is dropped from the in-progress set before the refresh
                    // is queued again by id, with a null address.
                    if (WidgetStateStore.refreshingAddressIds.contains(id)) {
                        WidgetStateStore.refreshingAddressIds.remove(id);
                    }
                    WidgetStateStore.putWidgetAddress(appWidgetId, id);
                    // Redraws the widgets before the refresh is queued, so the new state is shown
                    // right away.
                    WeatherUtils.updateWidgets(context);
                    requestRefresh(context, null, id);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Loaded once before the loop, so every widget in this batch uses the same settings.
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            try {
                // Each widget is wrapped on its own, so one failing widget does not stop the
                // others.
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {

            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    public void updateWidget(final Context context,
                             final AppWidgetManager appWidgetManager,
                             final int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetLocationManager();
        }
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The widget's stored position selects its address (the first one when none is stored). A
        // null result shows the empty layout.
        final Address address = navigator.getAddressForWidget(context, WidgetStateStore.getAddressPosition(context, appWidgetId), appWidgetId);
        // Built here and handed to the task, which fills it in renderWidget after the data loads.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyView(context, appWidgetId));
        } else {
            // This key is also what renderWidget looks up in refreshingAddressIds.
            final String locationKey = WeatherUtils.formatLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // Only one task is kept per widget. Cancelling the previous one means its result is
            // not passed to onPostExecute, so it does not render this widget twice.
            if (refreshTask != null && refreshTask.appWidgetId == appWidgetId) {
                refreshTask.cancel(true);
            }
            refreshTask = new WeatherTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
            // The string argument is ignored by doInBackground.
            refreshTask.execute("");
        }
    }

    private void renderWidget(Context context,
                              AppWidgetManager appWidgetManager,
                              int appWidgetId,
                              RemoteViews remoteViews,
                              Address address,
                              String locationKey,
                              WeatherEntity weatherEntity) {
        String dateWeek = DateUtils.formatCurrentWithPattern(context, "EEE");
        String dateMonth = DateUtils.formatCurrentDate(context);
        String date = dateWeek + " " + dateMonth;
        // The raw offset plus DST savings gives the device's current offset in ms. For example,
        // UTC+1 during a one-hour DST period gives 3,600,000 + 3,600,000 = 7,200,000.
        int gmtO = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            gmtO += TimeZone.getDefault().getDSTSavings();
        }

        String format = "HH:mm";
        String timeNow = DateUtils.formatNow(gmtO, format);
        // "hh:mm a" gives 12-hour times such as 02:05 PM; otherwise "HH:mm" gives 14:05.
        if (timeFormat.equals("12h")) {
            format = "hh:mm a";
            timeNow = DateUtils.formatNow(gmtO, format);
        }
        remoteViews.setTextViewText(R.id.tv_date_time, timeNow);
        remoteViews.setTextViewText(R.id.tv_day_widget, date);
        // Set before the data check; the no-data branch below replaces it with "--".
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        boolean isStartRefresh = false;
        if (weatherEntity != null) {
            int timeZone = 0;
            try {
                // The offset is a string in hours, converted to ms. For example, "5.5" × 3,600,000
                // gives 19,800,000. A parse failure leaves 0.
                float mls = Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000;
                timeZone = (int) mls;
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Any value that differs from gmtO is replaced, so the times below are always
            // formatted in the device's offset.
            if (timeZone != gmtO) {
                timeZone = gmtO;
            }
            format = "HH:mm";
            timeNow = DateUtils.formatNow(timeZone, format);
            if (timeFormat.equals("12h")) {
                format = "hh:mm a";
                timeNow = DateUtils.formatNow(timeZone, format);
            }
            // "yyMMddHH" keys each moment by its hour. 14:05 and 14:50 on the same day match, but
            // 14:50 and 15:00 do not.
            format = "yyMMddHH";
            String time = DateUtils.formatNow(timeZone, format);

            String weatherTime = DateUtils.formatWithOffset(weatherEntity.getCurrently().getTime() * 1000L, timeZone, format);
            DataHour hourData = null;
            boolean hasPosition = false;
            // If no hourly entry matches either, summary and temperature keep their layout
            // defaults, and new data is asked for.
            if (weatherTime == null || !time.equals(weatherTime)) {
                // the current data is not for this hour, look it up in the hourly list
                ArrayList<DataHour> datas = new ArrayList<>();
                datas = weatherEntity.getHourly().getData();
                for (int i = 0; i < datas.size(); i++) {
                    DataHour h = datas.get(i);
                    if (h != null) {
                        // Each hourly entry's time, in seconds, is converted to ms and keyed the
                        // same way. The first entry that matches the current hour is used.
                        if (time.equals(DateUtils.formatWithOffset(h.getTime() * 1000L, timeZone, format))) {
                            hourData = h;
                            hasPosition = true;
                            break;
                        }
                    }
                }
                if (hasPosition) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(hourData.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(hourData.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // Stored temperatures are Fahrenheit. For Celsius the value is rounded,
                        // converted, then rounded again: 71.6 rounds to 72, which converts to
                        // about 22.2 and shows as 22.
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(hourData.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hourData.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");

                    }
                    // request new data once the stored data is older than 30 minutes
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                        requestRefresh(context, address, null);
                    }
                } else {
                    // No hourly entry matches the current hour, so the stored data is too old and
                    // new data is asked for right away, with no age check.
                    requestRefresh(context, address, null);
                }
            } else {
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");

                }
            }
        } else {
            // A refresh is queued only when none is in progress for this location key, so repeated
            // renders with no data don't queue duplicates.
            if (!WidgetStateStore.refreshingAddressIds.contains(locationKey)) {
                requestRefresh(context, address, null);
                // Forces the spinner on below, even before WidgetStateStore reports this widget as
                // refreshing.
                isStartRefresh = true;
            }
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            // An empty icon name gives whatever default icon WeatherUtils returns.
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type,"");

        }

        PendingIntent actionNext = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent actionPre = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent actionRefresh = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, actionNext);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, actionPre);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, actionRefresh);
        // The next and previous buttons get click intents but are then hidden, so only refresh can
        // be tapped.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: "+WidgetStateStore.isWidgetRefreshing(appWidgetId));
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // This check comes after the state check, so a refresh started in this render always shows
        // the spinner.
        if (isStartRefresh) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // An action unique to each widget keeps Intents from matching across widgets, so request
        // code 0 with FLAG_UPDATE_CURRENT still gives each widget its own PendingIntent instead of
        // overwriting one shared PendingIntent's extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK is required when starting an activity from a widget. Together with CLEAR_TASK
        // it replaces any existing task of that activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pIntent);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    public void loadPreferences(Context context) {
        // The settings are stored as strings. Only "true" (in any case) turns them on; a missing
        // or other value gives 24h and Celsius.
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
     * Shown when the widget has no address. It has the date, the time and a tap target that opens
     * SettingActivity with the widget id.
     */
    public RemoteViews buildEmptyView(Context context, int appWidgetId) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String date = DateUtils.formatCurrentWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);
        view.setTextViewText(R.id.tv_day_widget_empty, date);
        if (timeFormat.equals("12h")) {
            // Formats the current time with UtilsLib, not with the offset math used in
            // renderWidget.
            view.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            view.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

        }
        Intent detailIntent = new Intent(context, SettingActivity.class);
        detailIntent.setAction(String.valueOf(appWidgetId));
        // Unlike renderWidget, this passes the widget id rather than the address text.
        detailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent detailPendingIntent = PendingIntent.getActivity(context, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ll_widget_empty, detailPendingIntent);
        return view;
    }

    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // Sent back to this provider, where onReceive reads the two extras set below.
        Intent back = new Intent(context, NewWidgetProviderTrans.class);
        back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        back.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        back.putExtra("com.bridatro.live.weather.forecast.widgetWIDGET_ACTION", action);
        // The action combines the name and the widget id, such as "WIDGET_NEXT7". This keeps every
        // button of every widget a distinct PendingIntent under the shared request code 0.
        back.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, back, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address (from renderWidget) or an address id (from a refresh tap),
     * with null for the other. WidgetService receives both as extras.
     */
    public void requestRefresh(Context context, Address address, String id) {
        Intent refresh = new Intent(context, WidgetService.class);
        refresh.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        refresh.putExtra("ADDRESS_ENTITY", address);
        refresh.putExtra("ADDRESS_ENTITY_ID", id);
        WidgetService.enqueueRefresh(context, refresh);
    }

    /**
     * A non-static inner task, so it uses the provider's navigator and renderWidget and reads
     * timeFormat and temperatureUnit when it finishes.
     */
    private class WeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherTask(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Runs off the main thread. It returns null when no data is stored, which renderWidget
            // handles by showing "--" and queuing a refresh.
            return navigator.getWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread once loading ends, and is skipped for tasks cancelled in
            // updateWidget.
            renderWidget(context, manager, appWidgetId, views, address, location, weatherEntity);
        }
    }
}
