/*
 * Drives a home-screen weather widget: each update looks up the address assigned to a widget,
 * loads its weather on a background task, and draws time, date, address, summary, icon and
 * temperature into a RemoteViews. Button taps come back as broadcasts to this same provider, which
 * moves between addresses or forces a refresh through WidgetService. WidgetStateStore holds the
 * per-widget state shared with that service, including which address ids are being refreshed. The
 * display preferences are read into fields before drawing, because both the weather layout and the
 * empty layout depend on them.
 */
package com.bridatro.live.weather.forecast.widget.widgets;

import com.bridatro.live.weather.forecast.widget.utils.WeatherBackground;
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

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Created lazily by onReceive and updateWidget, so either entry point can run first. The
     * system builds a new receiver instance for each broadcast, so it and the other fields last
     * only for one delivery and the task it starts.
     */
    private WidgetLocationManager navigator;
    /**
     * Holds "C" or "F" and is overwritten by loadFormatPreferences. The literal here applies only
     * until the first load.
     */
    private String temperatureUnit = "C";
    /**
     * Holds "12h" or "24h", and is set the same way as temperatureUnit.
     */
    private String timeFormat = "12h";
    /**
     * Holds a single task reference, so a new task for another widget replaces it without
     * cancelling the earlier one.
     */
    private WeatherLoadTask loadTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public void onDisabled(Context context) {
        // Failures here are swallowed so that super.onDisabled still runs.
        try {
            WidgetStateStore.resetWidgetState(context);

            // The service is stopped only when it is running, so disabling with no active refresh
            // just clears the stored state.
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
            // Asks the service for data as soon as the first widget instance is placed.
            WidgetService.enqueueRefresh(context, new Intent(context, WidgetService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // Stays -1 when the broadcast carries no widget id. It becomes 0 if the key is present
            // but holds no int.
            int widgetId = -1;
            Bundle bundle = intent.getExtras();
            String widgetAction = "";

            if (bundle.containsKey("com.bridatro.live.weather.forecast.widgetWIDGET_ACTION")) {
                widgetAction = String.valueOf(bundle.getString("com.bridatro.live.weather.forecast.widgetWIDGET_ACTION", ""));
            }

            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }

            // Only intents built by createActionIntent carry this extra. Other broadcasts skip
            // straight to super.onReceive, which routes standard widget actions to onUpdate and
            // the other callbacks.
            if (!widgetAction.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + widgetAction);
                if (navigator == null) {
                    navigator = new WidgetLocationManager();
                }

                if (widgetAction.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, widgetId);
                }

                if (widgetAction.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, widgetId);
                }

                if (widgetAction.equals("WIDGET_REFRESH")) {
                    // The address id is dropped from the refreshing set first, so a tap always
                    // starts a new refresh even while one is marked in progress.
                    String data = WidgetStateStore.getAddressId(context, widgetId);
                    if (WidgetStateStore.refreshingAddressIds.contains(data)) {
                        WidgetStateStore.refreshingAddressIds.remove(data);
                    }

                    WidgetStateStore.putWidgetAddress(widgetId, data);
                    // Redraws every widget before the service is asked for data, so the refresh
                    // state shows at once.
                    WeatherUtils.updateWidgets(context);
                    // Refreshes by address id with no Address object, unlike the calls in
                    // bindWeatherViews, which pass the Address.
                    requestRefresh(context, null, data);
                }
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is updated on its own, so an exception for one id does not stop the rest.
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {

            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetLocationManager();
        }

        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The address is picked by the position stored for this widget. A null result means there
        // is nothing to show, and the empty layout is used.
        Address address = navigator.getAddressForWidget(context, WidgetStateStore.getAddressPosition(context, appWidgetId), appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget);
        if (address == null) {
            // Must run before buildEmptyViews, which reads timeFormat.
            loadFormatPreferences(context);
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // The weather cache key is built from the address coordinates, so two addresses at the
            // same coordinates share the same data.
            String id = WeatherUtils.formatLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // Only the latest task for a widget is kept. A cancelled task never reaches
            // onPostExecute, so its widget is not drawn by it.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }

            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, id);
            loadTask.execute("");
        }
    }

    /**
     * Reads data off the main thread and draws the widget from onPostExecute on the main thread.
     * It shares navigator, timeFormat and temperatureUnit with the enclosing provider.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private Address address;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private String id;
        private RemoteViews widgetView;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, RemoteViews remoteViews, Address addressEntity, String id) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.widgetView = remoteViews;
            this.address = addressEntity;
            this.id = id;
        }

        @Override
        protected WeatherEntity doInBackground(String... urls) {
            // Format preferences are reloaded here, so every draw uses the current unit and clock
            // settings even when a cached task was started earlier.
            loadFormatPreferences(context);
            return navigator.getWeatherData(context, id);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // A null result is passed through, and bindWeatherViews then draws placeholders and
            // asks for data.
            bindWeatherViews(context, appWidgetManager, appWidgetId, widgetView, address, id, result);
        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews,
                                  Address addressEntity, String id, WeatherEntity weather) {
        // Gives the weekday abbreviation followed by the formatted current date, for example "Mon
        // " plus the date.
        String date = DateUtils.formatCurrentWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);

        // The device's current offset adds DST savings only while DST is in effect. For example, a
        // raw offset of 3,600,000 ms plus 3,600,000 ms of DST gives 7,200,000 ms.
        TimeZone def = TimeZone.getDefault();
        int offsetMil = def.getRawOffset();
        if (def.inDaylightTime(Calendar.getInstance().getTime())) {
            offsetMil += def.getDSTSavings();
        }

        String timeFormatDefault = DateUtils.formatNow(offsetMil, "HH:mm");
        String time = timeFormat.equals("12h")
                ? DateUtils.formatNow(offsetMil, "hh:mm a")
                : timeFormatDefault;

        remoteViews.setTextViewText(R.id.tv_date_time, time);
        remoteViews.setTextViewText(R.id.tv_day_widget, date);
        remoteViews.setTextViewText(R.id.tv_address_widget, addressEntity.getFormatted_address());
        // This default background stays in place unless a matching current or hourly entry
        // replaces it below.
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        // Set only when this call itself asks for data, so the spinner shows even before the store
        // marks the widget as refreshing.
        boolean isRequestRefresh = false;
        if (weather != null) {
            WeatherEntity weatherEntity = weather;
            int timeWeatherOffset = 0;
            try {
                // The offset is given in hours and converted to milliseconds. For example, "5.5"
                // becomes 19,800,000 ms. If parsing fails, the value stays 0.
                timeWeatherOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Any parsed offset that differs from the device offset is replaced, so every time
            // computed below uses the device's zone.
            if (timeWeatherOffset != offsetMil) {
                timeWeatherOffset = offsetMil;
            }

            timeFormatDefault = DateUtils.formatNow(timeWeatherOffset, "HH:mm");
            time = timeFormat.equals("12h") ? DateUtils.formatNow(timeWeatherOffset, "hh:mm a") : timeFormatDefault;

            // The times are compared at the level of the hour. With the pattern yyMMddHH, two
            // times in the same local hour produce the same string.
            String timeCurrent = DateUtils.formatNow(timeWeatherOffset, "yyMMddHH");
            // The entity time is in seconds and is scaled to milliseconds for formatting.
            long currentTimeMillis = weatherEntity.getCurrently().getTime() * 1000L;
            String timeWeather = DateUtils.formatWithOffset(currentTimeMillis, timeWeatherOffset, "yyMMddHH");
            // The current reading is used only when it falls in the present hour. Otherwise the
            // hourly list is searched.
            if (timeWeather != null && timeWeather != null && timeCurrent.equals(timeWeather)) {
                remoteViews.setTextViewText(R.id.tv_address_widget, addressEntity.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherBackground.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // The Fahrenheit value is rounded before conversion and rounded again
                    // afterwards. For example, 71.6 becomes 72 and then the converted whole
                    // number.
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }

                // Clears any bitmap layered over the background, so the icon-based background
                // shows through.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // Current data is stale: use the hourly entry for the current hour
                ArrayList<DataHour> dataHour = new ArrayList<>();
                DataHour hour = null;
                boolean found = false;
                // Null entries are skipped and the first matching hour wins. If no hour matches,
                // only the address, date, time and default background set above are shown, and
                // new data is asked for.
                for (int i = 0; i < weatherEntity.getHourly().getData().size(); i++) {
                    if (weatherEntity.getHourly().getData().get(i) != null) {
                        String timeDataHour = DateUtils.formatWithOffset(
                                weatherEntity.getHourly().getData().get(i).getTime() * 1000L,
                                timeWeatherOffset, "yyMMddHH");

                        if (timeCurrent.equals(timeDataHour)) {
                            hour = weatherEntity.getHourly().getData().get(i);
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, addressEntity.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(hour.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(hour.getIcon()));
                    remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherBackground.getBackgroundResource(hour.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(hour.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hour.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                    // Data at least 1,800,000 ms (30 minutes) old triggers a refresh while the
                    // hourly entry is still shown. For example, an update 40 minutes ago gives
                    // 2,400,000 ms, so a refresh is requested.
                    long timeUpdatePass = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                    boolean refresh = timeUpdatePass >= 1800000L;
                    if (refresh) {
                        requestRefresh(context, addressEntity, null);
                    }
                } else {
                    // No hourly entry matches the current hour, so new data is always requested.
                    requestRefresh(context, addressEntity, null);
                }
            }
        } else {
            // A refresh already marked as running for this id is not requested again. In that case
            // the spinner depends on isWidgetRefreshing alone.
            if (!WidgetStateStore.refreshingAddressIds.contains(id)) {
                requestRefresh(context, addressEntity, null);
                isRequestRefresh = true;
            }

            // Both the address and the summary show "--" until data arrives, and the temperature
            // fields are cleared.
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherBackground.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Each button gets a broadcast back to this provider, which onReceive decodes.
        PendingIntent pendingIntentNext = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentPrevious = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentRefreshWeather = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefreshWeather);

        // Both navigation buttons are always hidden in this layout, although their click intents
        // are still attached.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // Either the refresh button or its animation is visible, never both.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Forces the animation when this draw itself started a refresh, whatever the store
        // reports.
        if (isRequestRefresh) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id keeps the PendingIntent distinct per widget. Intent
        // matching ignores extras, and every widget uses request code 0.
        intent.setAction(String.valueOf(appWidgetId));
        // Passes the formatted address to the settings screen, while the empty layout passes the
        // widget id instead.
        intent.putExtra("KEY_LOCATION_WIDGET", addressEntity.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntentMain);
        // Pushes the finished views. This is the only place a loaded widget is redrawn.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    public void loadFormatPreferences(Context context) {
        String timeFormatPreference = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        // Boolean.parseBoolean is true only for "true" in any case. A missing or other value gives
        // 24h, and the same rule gives Celsius below.
        if (Boolean.parseBoolean(timeFormatPreference)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        String temperaturePreference = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        if (Boolean.parseBoolean(temperaturePreference)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Used when no address is available. It shows only the date, the time and a tap target that
     * opens settings.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String date = DateUtils.formatCurrentWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);

        remoteViews.setTextViewText(R.id.tv_day_widget_empty, date);
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        if (timeFormat.equals("12h")) {
            // Uses the system clock with no offset handling, unlike bindWeatherViews.
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // The widget id travels as an extra so the settings screen can assign an address to this
        // widget.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntentMain);

        return remoteViews;
    }

    /**
     * Builds the broadcast that onReceive reads back, carrying the widget id and the action name
     * under the same extra key that onReceive checks.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.bridatro.live.weather.forecast.widgetWIDGET_ACTION", action);
        // The action combines the button name and the widget id, for example "WIDGET_REFRESH7".
        // This keeps each button of each widget a separate PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces the extras of a matching one.
        intent.setAction(action + String.valueOf(appWidgetId));

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Either address or refreshId may be null. onReceive passes only the id, and bindWeatherViews
     * passes only the Address.
     */
    public void requestRefresh(Context context, Address address, String refreshId) {
        Intent intent = new Intent(context, WidgetService.class);

        // Marks the intent as a widget refresh, so the service can tell it apart from the bare
        // intent sent by onEnabled.
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", refreshId);

        WidgetService.enqueueRefresh(context, intent);
    }

}
