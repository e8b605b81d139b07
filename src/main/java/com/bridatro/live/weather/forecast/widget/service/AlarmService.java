/*
 * Posts one weather notification for the user's chosen place when an alarm intent arrives during
 * the hour it names. onHandleIntent checks the hour, refreshWeather picks the address and loads
 * cached weather, and showNotification draws from the weather field. When the cache is missing or
 * older than 15 minutes, a network fetch calls back into onSuccess, and its WeatherTask parses the
 * response, caches it and redraws. The address, formattedAddress and weather fields carry state
 * between these steps, and notification id 1100 is used both to post and to cancel.
 */
package com.bridatro.live.weather.forecast.widget.service;

import com.bridatro.live.weather.forecast.widget.utils.JsonUtils;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.weather.Currently;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.network.RequestListener;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.network.WeatherFetcher;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Serves as its own fetch listener, so the weather response comes back to onSuccess on this
 * instance. Error callbacks from either interface do nothing.
 */
public class AlarmService extends IntentService implements Response.ErrorListener, RequestListener {

    /**
     * Weather shown by showNotification. It is set from the cache in refreshWeather and replaced
     * by WeatherTask's parse result.
     */
    private WeatherEntity weather;
    /**
     * Only one parse task runs at a time; a new response cancels the running one.
     */
    private WeatherTask weatherTask;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Place being refreshed. WeatherTask reads it later to build the cache key and to copy the
     * formatted address.
     */
    private Address address = new Address();
    /**
     * Used as the notification title and as the channel name.
     */
    private String formattedAddress;

    public AlarmService() {
        super("AlarmService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null
                && intent.getExtras() != null
                && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hourOfDay = intent.getExtras().getInt("HOUR_OF_DAY");
            // The current hour is read by formatting now as two-digit text and parsing it, for
            // example "09" becomes 9, so it ranges 0 to 23.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hourOfDay);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            // Acts only when the alarm's HOUR_OF_DAY equals the current hour, so an alarm
            // scheduled for an hour already past today does not show it at once. Intents without
            // the extra do nothing.
            if (hourOfDay == currentHour) {
                refreshWeather();
            }
        }
    }

    private void refreshWeather() {

        // When true, the address saved by the location lookup is used; otherwise the first entry
        // of the saved address list is used.
        boolean isCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type addressType = new TypeToken<Address>() {
        }.getType();
        // Reset so a place from an earlier intent is never reused when neither source has one now.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        } else {
            List<Address> addresses = Preference.getAddressList(this);
            if (addresses != null && addresses.size() != 0) {
                address = addresses.get(0);
            }
        }

        // With no place at all, any notification already posted under id 1100 is removed.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // Coordinates are required for both the cache lookup and the fetch, so an address without
        // geometry or location does nothing further.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            // Cache key built by plain double concatenation, for example 10.5 and 106.7 give
            // "10.5,106.7". WeatherTask saves under the same format, so a later lookup finds it.
            final String location = latitude + "," + longitude;
            final WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(this, location);
            weather = weatherEntity;
            // Shows cached data right away, before any fetch. If nothing is cached, weather is
            // null and showNotification posts nothing.
            showNotification();
            // Data counts as fresh for 15 * 60 * 1000 = 900000 ms. Data saved 10 minutes ago skips
            // the fetch; data saved 20 minutes ago triggers one.
            if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < (15 * 60 * 1000)) {
                DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            } else {
                // Without a connection nothing is requested, and the cached notification, if any,
                // stays as it is.
                if (UtilsLib.isNetworkConnect(this)) {
                    WeatherFetcher weatherFetcher = new WeatherFetcher(RequestType.NOTIFI_WEATHER, this);
                    weatherFetcher.loadWeather(latitude, longitude, 0);
                }
            }
        }
    }

    /**
     * Sets up a notification
     *
     */
    private void showNotification() {
        // Opens the main screen from the notification
        final Intent mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing main screen to the front instead of stacking a new one;
        // NEW_TASK lets the intent start from a non-activity context.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Notification notif;
        // Only a non-null weather produces a notification; otherwise the method returns without
        // posting.
        if (weather != null) {
            Currently currently = weather.getCurrently();
            // Temperature values are treated as Fahrenheit and shown in Celsius by default, for
            // example 77 becomes 25°C, followed by the translated summary in parentheses.
            String temperature = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "\u00B0C"
                    + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";

            // The preference is stored as text. Boolean.parseBoolean is true only for "true" in
            // any case, so a missing value keeps Celsius.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temperature = Math.round(currently.getTemperature()) + "\u00B0F" + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }


            final int iconResId = WeatherUtils.getWeatherIconResource(currently.getIcon());

            // Set up the notification

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notificationBuilder;
            // From Android O a channel is needed. All other channels of the app are deleted, so
            // only the fixed-id channel remains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = formattedAddress;
                // Failures while listing or deleting channels are only printed and do not stop the
                // notification.
                try {
                    List<NotificationChannel> groupChannelsList = notificationManager.getNotificationChannels();
                    for (NotificationChannel ch : groupChannelsList) {
                        if (!"com.bridatro.live.weather.forecast.widget_Notification_weather_1.65.247".equals(ch.getId()))
                            notificationManager.deleteNotificationChannel(ch.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Low importance. Creating a channel whose id already exists keeps the user's
                // settings for it, and the platform may update its name to the current place.
                NotificationChannel mChannel = new NotificationChannel("com.bridatro.live.weather.forecast.widget_Notification_weather_1.65.247", name, NotificationManager.IMPORTANCE_LOW);
                notificationBuilder = new Notification.Builder(this, "com.bridatro.live.weather.forecast.widget_Notification_weather_1.65.247");
                notificationManager.createNotificationChannel(mChannel);
            } else {
                notificationBuilder = new Notification.Builder(this);
            }

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0. Posting
            // with the same id 1100 replaces the previous notification instead of adding a second
            // one.
            notif = notificationBuilder
                    .setContentIntent(PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(temperature)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconResId)
                    .build();

            // Post the notification
            notificationManager.notify(1100, notif);
        }

    }

    /**
     * Only responses tagged NOTIFI_WEATHER are handled. Parsing is moved to a background task
     * because this callback is not the place for JSON work.
     */
    @Override
    public void onSuccess(RequestType type, final String data, String keyRequest) {
        if (type.equals(RequestType.NOTIFI_WEATHER)) {
            // A response that arrives while an earlier parse is still running cancels that parse,
            // so the newest data wins.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherTask(this, data);
            weatherTask.execute("");
        }
    }

    /**
     * Failed fetches leave any notification already posted from the cache unchanged.
     */
    @Override
    public void onError(RequestType type, int code, String msg) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * Parses the fetched JSON off the main thread, stamps and caches it, then hands the result
     * back to the service on the main thread.
     */
    private class WeatherTask extends AsyncTask<String, Void, Boolean> {
        String data;
        Context context;
        WeatherEntity weather = null;

        WeatherTask(Context context, String data) {
            this.data = data;
            this.context = context;
        }

        /**
         * Always returns true. The outcome is carried by the weather field, not by the result.
         */
        @Override
        protected Boolean doInBackground(String... result) {

            // A response that does not parse leaves weather null. Nothing is then cached, and no
            // notification is posted.
            weather = JsonUtils.fromJson(data, WeatherEntity.class);
            if (weather != null) {
                // The stamp is what refreshWeather compares against its 15-minute window.
                weather.setUpdatedTime(System.currentTimeMillis());
                // The outer address field supplies both the display name and the cache key.
                // Missing geometry throws inside the try, so only the save is skipped.
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        String location = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(context, location, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Replaces the service's weather even with null, then redraws from it on the main
            // thread.
            AlarmService.this.weather = weather;
            showNotification();
        }

    }


}
