/*
 * Background job that refreshes widget weather for one address per work item. refreshForAddress
 * either starts location detection for a current-location entry with no coordinates, or has
 * LocationWeatherTask read the cache under a "lat,lng" key and then redraw from data younger than
 * 30 minutes or ask WeatherFetcher for new data. Replies handled in onSuccess go to RefreshTask,
 * which saves weather or turns a CURRENT_LOCATION_IP reply into a current address fed back into
 * refreshForAddress. onError falls back to the cache through WeatherTask. The tasks share
 * WidgetStateStore's refreshingAddressIds and per-key widget-id entries, and a Handler tick
 * redraws all widgets every 30 minutes while the service lives.
 */
package com.bridatro.live.weather.forecast.widget.service;

import com.bridatro.live.weather.forecast.widget.utils.JsonUtils;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.LocationNetwork;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.location.Geometry;
import com.bridatro.live.weather.forecast.widget.models.location.Location;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.network.LocationFetcher;
import com.bridatro.live.weather.forecast.widget.network.RequestListener;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.network.WeatherFetcher;
import com.bridatro.live.weather.forecast.widget.utils.PermissionHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetStateStore;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetService extends JobIntentService implements RequestListener, Handler.Callback {
    private Context context;
    private WeatherFetcher weatherRequester;
    private LocationFetcher locationRequester;
    /**
     * The what code of the redraw tick; removeMessages uses it so a new schedule replaces any
     * pending one.
     */
    private static final int MSG_REFRESH = 22;
    private Handler handler;
    /**
     * Holds the id of the last address looked up in onHandleWork; nothing else in this class reads
     * it.
     */
    String addressId;
    LocationWeatherTask locationWeatherTask = null;
    private RefreshTask refreshTask;
    WeatherTask weatherTask = null;

    /**
     * Returning true asks JobIntentService to reschedule the interrupted work; the pending redraw
     * tick is removed first.
     */
    @Override
    public boolean onStopCurrentWork() {
        cancelRefresh();
        return true;
    }

    public void cancelRefresh() {
        if (handler != null)
            handler.removeMessages(MSG_REFRESH);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_REFRESH) {
            // Redraws every widget and queues the next tick, so the redraw repeats every 1,800,000
            // ms, which is 30 × 60 × 1000, or 30 minutes.
            WeatherUtils.updateWidgets(context);
            if (context != null) {
                scheduleRefresh(1800000L);
            }

        }
        // Returning false lets the Handler run its own handleMessage as well; this Handler is
        // built with only this callback.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the fetchers and the first tick because handleMessage, onHandleWork and the
        // tasks all read this field.
        this.context = this;

        this.locationRequester = new LocationFetcher(this);
        this.weatherRequester = new WeatherFetcher(this);
        // Starts the 30-minute redraw cycle as soon as the service is created, before any work
        // arrives.
        scheduleRefresh(1800000L);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static void enqueueRefresh(Context context, Intent intent) {
        try {
            // Job id 103400 must stay the same for every enqueue of this class. Enqueue failures
            // are only printed, so callers get no signal.
            enqueueWork(context, WidgetService.class, 103400, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        {
            if (intent != null && intent.getExtras() != null) {
                try {
                    {
                        Bundle extras = intent.getExtras();
                        // Work is ignored unless the extras carry WIDGET_REFRESH; a serialized
                        // ADDRESS_ENTITY is used first, and ADDRESS_ENTITY_ID only when that is
                        // absent.
                        if (extras.containsKey("WIDGET_REFRESH")) {
                            Address address = (Address) extras
                                    .getSerializable("ADDRESS_ENTITY");
                            if (address == null) {
                                addressId = extras
                                        .getString("ADDRESS_ENTITY_ID");

                                // If the id matches no stored address the result is null and the
                                // work item ends without a refresh.
                                address = WeatherUtils.getAddressById(context, addressId);
                            }
                            if (address != null) {

                                DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                                refreshForAddress(address);

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a failed cast of ADDRESS_ENTITY, ends this work
                    // item and is only logged.
                    DebugLog.loge(e);
                }
            }
        }
    }

    public void refreshForAddress(Address address) {
        // Without a connection, or with a null address, nothing happens, not even a redraw from
        // cached data.
        if (UtilsLib.isNetworkConnect(context)) {
            if (address != null) {
                DebugLog.logd("address_id: " + address.getFormatted_address());
                // Refresh only while the screen is on
                boolean isScreenOn = true;
                // If PowerManager cannot be read the screen counts as on, so the refresh goes
                // ahead; from Lollipop on, isInteractive is used instead of isScreenOn.
                try {
                    {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                pm.isInteractive() : pm.isScreenOn();
                    }
                } catch (Exception e) {
                }
                if (!isScreenOn) {
                    return;
                }
                // A current-location entry without coordinates cannot be keyed, so the location is
                // detected instead; LocationService is enqueued only when location permission is
                // held.
                if (address.isCurrentAddress
                        && address.getGeometry() == null) {
                    locationRequester.detectLocation(context);
                    if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                        Intent i = new Intent(context, LocationService.class);
                        LocationService.enqueueLocationWork(context, i);
                    }
                } else {
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();
                    // Doubles are joined with Java's default formatting, so lat 51.5 and lng -0.12
                    // give "51.5,-0.12"; the fetch tag in LocationWeatherTask uses the same form.
                    String locationKey = latitude + "," + longitude;
                    // Only the newest lookup for this place is kept; the cancelled task's
                    // onPostExecute never runs. Lookups for other places go on.
                    if (locationWeatherTask != null && locationWeatherTask.locationKey.equals(locationKey))
                        locationWeatherTask.cancel(true);
                    locationWeatherTask = new LocationWeatherTask(this, locationKey, latitude, longitude);
                    locationWeatherTask.execute("");
                }
            }
        }
    }

    /**
     * Parsing and saving happen in RefreshTask. A previous RefreshTask is cancelled without
     * interrupting it, so its save completes and only the newest result reaches onPostExecute.
     */
    @Override
    public void onSuccess(RequestType type, String result, String locationKey) {
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }

        // The type picks RefreshTask's branch, and locationKey becomes the key the weather is
        // saved and cleared under.
        refreshTask = new RefreshTask(type, this, result, locationKey);
        refreshTask.execute("");
    }

    /**
     * Parses in two steps, text to JsonObject and then to LocationNetwork; any parse error is
     * printed and null is returned.
     */
    private LocationNetwork parseLocationNetwork(String result) {
        LocationNetwork locationNetwork = null;
        try {
            Gson gson = new Gson();
            JsonObject locationNetworkJson = gson.fromJson(result,
                    JsonObject.class);
            locationNetwork = gson.fromJson(locationNetworkJson,
                    new TypeToken<LocationNetwork>() {
                    }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return locationNetwork;
    }

    @Override
    public void onError(RequestType requestType, int errCode, String location) {
        // Only failed weather requests are handled, by reading the cache for the key instead; an
        // earlier WeatherTask is cancelled so its onPostExecute is skipped. Other request types
        // are ignored.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherTask(this, location);
            weatherTask.execute("");
        }
    }

    /**
     * Removing first keeps at most one tick pending. The handler is created lazily on the calling
     * thread's looper.
     */
    public void scheduleRefresh(long delayMillis) {
        if (handler == null)
            handler = new Handler(this);
        handler.removeMessages(MSG_REFRESH);
        Message msg = new Message();
        msg.what = MSG_REFRESH;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Reads cached weather off the main thread. When nothing is cached it adds the key to
     * refreshingAddressIds, then clears the key's widget-id entry and redraws.
     */
    private class WeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String locationKey;

        public WeatherTask(Context context, String key) {
            this.context = context;
            this.locationKey = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... aParams) {
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, locationKey);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (weatherEntity == null) {
                WidgetStateStore.refreshingAddressIds.add(locationKey);
            }
            // Runs whether or not data was found, so each failed request still leads to a redraw
            // for its key.
            WidgetStateStore.clearWidgetIdForAddress(locationKey);
            WeatherUtils.updateWidgets(WidgetService.this.context);
        }
    }

    private class LocationWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String locationKey;
        private double latitude;
        private double longitude;

        public LocationWeatherTask(Context context, String locationKey, double latitude, double longitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... cities) {
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, locationKey);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            // A coordinate of exactly 0 skips both the fetch and the redraw; lat 0.0 with any lng
            // does nothing.
            if (latitude != 0 && longitude != 0) {
                // Data saved 31 minutes ago gives 1,860,000 ms, at least 1,800,000, so new weather
                // is requested; at 29 minutes, 1,740,000 ms, the cached data is shown instead.
                if (weather == null || System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L) {
                    // The tag has the same "lat,lng" form as the cache key built in
                    // refreshForAddress.
                    weatherRequester.setTag(latitude + "," + longitude);
                    weatherRequester.refreshWeather(latitude, longitude, 0L);
                } else {
                    // Fresh data is shown as is: the key's widget-id entry is cleared and widgets
                    // redraw after 1000 ms, on the main looper because onPostExecute runs there.
                    WidgetStateStore.clearWidgetIdForAddress(WeatherUtils.formatLocationKey(latitude, longitude));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.updateWidgets(WidgetService.this.context);
                        }
                    }, 1000);
                }
            }
        }
    }

    private class RefreshTask extends AsyncTask<String, Void, Boolean> {
        private RequestType requestType;
        private Context context;
        private String json;

        private String addressKey;
        private WeatherEntity weather = null;

        RefreshTask(RequestType requestType, Context context, String json, String addressKey) {

            this.requestType = requestType;
            this.json = json;
            this.addressKey = addressKey;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = JsonUtils.fromJson(json, WeatherEntity.class);
                // Unparseable weather leaves the cache and the shared state untouched, though
                // onPostExecute still redraws.
                if (weather != null) {
                    // Stamping the time here makes LocationWeatherTask's 30-minute check count
                    // from this save.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (addressKey != null) {
                        ApplicationModules.getInstance().saveWeatherData(WidgetService.this.context, addressKey, weather);
                    }
                    WidgetStateStore.clearWidgetIdForAddress(addressKey);
                    // Removes the key that WeatherTask adds when no cache existed, since data for
                    // it is now stored.
                    if (WidgetStateStore.refreshingAddressIds.contains(addressKey)) {
                        WidgetStateStore.refreshingAddressIds.remove(addressKey);
                    }

                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A malformed reply gives null, so the first getter below throws and the catch
                // runs: the address keeps no geometry and nothing is saved.
                LocationNetwork locationNetwork = parseLocationNetwork(json);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(locationNetwork.getCity() + ","
                            + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new Location(
                            locationNetwork.getLatitude(),
                            locationNetwork.getLongitude())));
                    PreferenceHelper.saveObjectSPR(address,
                            "KEY_OBJECT_ADDRESS", this.context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(this.context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                } catch (Exception e) {

                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }

                // With geometry set, this leads to the cached-weather lookup for the new
                // coordinates; if parsing failed, the missing geometry sends it to location
                // detection instead.
                refreshForAddress(address);

            }
            // The result is always true and onPostExecute ignores it, so widgets redraw after each
            // reply that a newer RefreshTask has not cancelled.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isLoadedData) {
            // Redrawn once the new data is saved.
            WeatherUtils.updateWidgets(context);
        }
    }
}
