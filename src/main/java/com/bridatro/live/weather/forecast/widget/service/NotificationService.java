/*
 * onHandleIntent runs loadLocationAndFetch, which picks an address and starts WeatherLoadTask to
 * read the cached entity and redraw the notification from it. If that entity is missing or stale,
 * a WeatherFetcher request is sent. Its reply reaches onSuccess, which starts WeatherFetchTask to
 * parse the JSON into the same field, redraw and save it to the cache. The address, addressName
 * and weatherEntity fields are shared by both tasks and updateNotification, so the notification
 * shows whatever entity and address name were last stored there.
 */
package com.bridatro.live.weather.forecast.widget.service;

import com.bridatro.live.weather.forecast.widget.utils.JsonUtils;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.weather.Currently;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.network.RequestListener;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.network.WeatherFetcher;
import com.bridatro.live.weather.forecast.widget.utils.IconHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads cached weather for the chosen address on a worker thread, fetching it again when it is
 * missing or stale, and posts or updates the ongoing notification with id 1122.
 */
public class NotificationService extends IntentService implements Response.ErrorListener, RequestListener {

    /**
     * At most one parse task is kept; a newer reply cancels the running one first.
     */
    private WeatherFetchTask fetchTask;
    /**
     * Written by both background tasks and read by updateNotification.
     */
    private WeatherEntity weatherEntity;
    private Address address = new Address();
    /**
     * Formatted address used as notification text and, on Android 8+, as the channel name.
     */
    private String addressName;
    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Names the worker thread on which onHandleIntent runs.
     */
    public NotificationService() {
        super("NotificationService");
    }

    /**
     * Only NOTIFI_TEMP_WEATHER replies are handled; the JSON is parsed on an AsyncTask background
     * thread in WeatherFetchTask.
     */
    @Override
    public void onSuccess(RequestType requestType, String result, String key) {
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // cancel(true) may interrupt a parse that is still running before the newer reply
            // replaces it.
            if (fetchTask != null) {
                fetchTask.cancel(true);
                fetchTask = null;
            }

            fetchTask = new WeatherFetchTask(this, result);
            fetchTask.execute("");
        }
    }

    /**
     * Failed requests leave the current notification as it is.
     */
    @Override
    public void onError(RequestType requestType, int responseCode, String result) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * Picks the address from preferences, removes the notification when there is none, and starts
     * WeatherLoadTask with the coordinates.
     */
    public void loadLocationAndFetch() {
        // When KEY_CURRENT_LOCATION is true, the saved current-location address is used; otherwise
        // the first entry of the saved address list is used.
        boolean isLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type addressType = new TypeToken<Address>() {
        }.getType();
        // Reset first so an address from an earlier intent is never reused.
        address = null;
        if (isLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        } else {
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() > 0) {
                address = addressList.get(0);
            }
        }
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1122);
        }

        // An address that lacks geometry or location returns here without changing the
        // notification.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }

        addressName = address.getFormatted_address();

        final double lat = address.getGeometry().getLocation().getLat();
        final double lon = address.getGeometry().getLocation().getLng();

        synchronized (this) {
            // The key is "lat,lon" in Double.toString form, e.g. "10.5,20.25", matching the key
            // that WeatherFetchTask and the lock screen use when saving.
            String currentLatLon = String.format("%s,%s", lat, lon);

            WeatherLoadTask task = new WeatherLoadTask(this, currentLatLon, lat, lon);
            task.execute("");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotificationService", "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("NotificationService", "onHandleIntent");
        loadLocationAndFetch();
    }

    /**
     * The preference is stored as a string; only "true" in any letter case gives true, and a null
     * value gives false.
     */
    public boolean isTwelveHourFormat() {
        String format = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", NotificationService.this);
        if (Boolean.parseBoolean(format)) {
            return true;
        }
        return false;
    }

    /**
     * Cancels notification 1122 when the ongoing-notification preference is off. Otherwise it
     * builds the custom layout from weatherEntity and posts it under the same id, replacing the
     * previous one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        boolean isShowNotification = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!isShowNotification) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }
        // Reads the service field, which WeatherLoadTask fills from the cache and WeatherFetchTask
        // from a fetched reply.
        WeatherEntity weatherResult = weatherEntity;
        if (weatherResult == null) {
            return;
        }
        Currently currently = weatherResult.getCurrently();
        // The entity's temperature is taken as Fahrenheit: it is rounded and shown as is in °F
        // mode and converted for °C. The flag is a string parsed the same way as in
        // isTwelveHourFormat.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));

        String temperature;
        String tempAndSummary;
        // Example: 71.6 gives "72°F (summary)"; temperature is then reset to the bare number used
        // to pick the small icon.
        if (isFahrenheit) {
            temperature = (int) Math.round(currently.getTemperature()) + "°F";
            tempAndSummary = temperature + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";

            int tempFahrenheit = (int) Math.round(currently.getTemperature());
            // Readings from -130 to -1 are remapped before the icon lookup, e.g. -5 becomes 145;
            // other values are used unchanged.
            if (-130 <= tempFahrenheit && tempFahrenheit <= -1) {
                tempFahrenheit = 140 - tempFahrenheit;
            }

            temperature = tempFahrenheit + "";
        } else {
            temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C";
            tempAndSummary = temperature + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";

            int tempCelsius = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));

            // Celsius readings from -60 to -1 are remapped the same way, e.g. -5 becomes 65.
            if (-60 <= tempCelsius && tempCelsius <= -1) {
                tempCelsius = 60 - tempCelsius;
            }
            temperature = tempCelsius + "";
        }

        RemoteViews customView = new RemoteViews(this.getPackageName(),
                R.layout.custom_layout_notification);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification.Builder builder;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8+, every existing channel whose id differs from the fixed id is deleted. The
        // current channel is then created with low importance and the address as its name.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = addressName;
            String channelIdWeather = "com.bridatro.live.weather.forecast.widget_Notification_weather_1.65.247";
            Log.d("ChannelID", channelIdWeather);

            //Delete All old Channels except for the current Channel
            try {
                List<NotificationChannel> list = mNotificationManager.getNotificationChannels();

                for (NotificationChannel channel : list) {
                    if (!channelIdWeather.equals(channel.getId())) {
                        mNotificationManager.deleteNotificationChannel(channel.getId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelIdWeather, channelName, importance);

            builder = new Notification.Builder(this, channelIdWeather);

            mNotificationManager.createNotificationChannel(notificationChannel);
        } else {
            builder = new Notification.Builder(this);
        }

        if (isFahrenheit) {

            // The bare number string from above is parsed to choose a numbered small icon.
            builder.setSmallIcon(IconHelper.getFahrenheitIcon(Integer.parseInt(temperature)));

        } else {
            builder.setSmallIcon(IconHelper.getCelsiusIcon(Integer.parseInt(temperature)));
        }

        // "HH:mm" gives text like 14:05; the 12-hour pattern gives text like 02:05 PM.
        String time = UtilsLib.getDateTime(System.currentTimeMillis(),
                "HH:mm");

        if (isTwelveHourFormat()) {
            time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        }
        customView.setTextViewText(R.id.tv_temperature_second, tempAndSummary);
        customView.setTextViewText(R.id.tv_address_second, addressName);
        customView.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getWeatherIconResource(currently.getIcon()));
        customView.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getWeatherIconResource(currently.getIcon()));
        customView.setTextViewText(R.id.tv_time_system, time);

        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setContent(customView);
        builder.setOngoing(true);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR is added to the flags the builder set, such as ongoing.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Uses the same id as every cancel call, so this replaces the previous notification.
        mNotificationManager.notify(1122, notification);
    }

    /**
     * Parses a fetched reply on a background thread and redraws the notification. It then stamps
     * the time, attaches the address and saves the entity to the cache.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private String response;
        private Context context;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... key) {
            // Parses into the service field, which updateNotification reads.
            weatherEntity = JsonUtils.fromJson(response, WeatherEntity.class);
            Log.d("NotificationService", "doInBackground " + weatherEntity);
            try {
                // The notification is redrawn before the time stamp and address are set; failures
                // are printed so caching still happens.
                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Same comma-joined key that loadLocationAndFetch reads, so the next load
                        // finds this entry.
                        String cacheKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(context, cacheKey, weatherEntity);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }
    }

    /**
     * Reads the cached entity off the main thread, then on completion redraws the notification and
     * decides whether a network fetch is needed.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String key;
        private double latitude, longitude;

        public WeatherLoadTask(Context context, String key, double latitude, double longitude) {
            this.context = context;
            this.key = key;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... key) {
            // Also fills the service field that updateNotification reads; the result may be null,
            // which onPostExecute checks.
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, this.key);

            return weatherEntity;
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            Log.d("NotificationService", "onPostExecute ");
            // A null result skips the redraw and, when a network is present, always leads to a
            // fetch.
            if (result != null) {
                Log.d("NotificationService", "onPostExecute2");
                try {
                    updateNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 900000 ms is 15 minutes. Data younger than that is only logged as coming from the
            // cache; missing or older data is fetched again when a network is there.
            if (result != null && System.currentTimeMillis() - result.getUpdatedTime() < 900000L) {
                DebugLog.loge("\n" + UtilsLib.getDateTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss") + " Use data in DB - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            } else if (UtilsLib.isNetworkConnect(context)) {
                // The reply arrives in onSuccess under NOTIFI_TEMP_WEATHER.
                new WeatherFetcher(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).loadWeather(latitude, longitude, 0);
            }
        }
    }
}
