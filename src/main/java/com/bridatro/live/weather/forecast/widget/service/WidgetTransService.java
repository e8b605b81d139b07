/*
 * JobIntentService that refreshes widget weather for the address named in each work item,
 * following the same path as WidgetService under its own job id. refreshForAddress sends a
 * current-location entry that has no coordinates to location detection; any other address goes to
 * LocationWeatherTask, which reads the cache under a "lat,lng" key and either redraws from data
 * under 30 minutes old or asks WeatherFetcher for more. onSuccess hands replies to RefreshTask to
 * save weather or build a current address from a CURRENT_LOCATION_IP reply, and onError reads the
 * cache through WeatherTask. The tasks share WidgetStateStore's refreshingAddressIds and per-key
 * widget-id entries, while a Handler tick redraws every widget each 30 minutes.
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

public class WidgetTransService extends JobIntentService implements RequestListener, Handler.Callback {
    private Context context;
    private WeatherFetcher weatherRequester;
    private LocationFetcher locationRequester;
    /**
     * The what code of the periodic redraw message; scheduleRefresh and cancelRefresh remove
     * pending messages by this code.
     */
    private static final int MSG_REFRESH = 22;
    private Handler handler;
    /**
     * Holds only the newest RefreshTask; onSuccess cancels the previous one before replacing it.
     */
    private RefreshTask refreshTask;
    WeatherTask weatherTask = null;
    LocationWeatherTask locationWeatherTask = null;


    /**
     * Returning true asks for the interrupted work to be rescheduled; the pending redraw tick is
     * cleared first.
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
            // Redraws and then queues the next tick, giving a cycle of 1,800,000 ms, that is 30 ×
            // 60 × 1000 ms or 30 minutes.
            WeatherUtils.updateWidgets(context);
            if (context != null) {
                scheduleRefresh(1800000L);
            }

        }
        // False lets the Handler also call its own handleMessage; this Handler was created with
        // only this callback.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because the tick, the work handler and every task read
        // this field.
        this.context = this;

        this.locationRequester = new LocationFetcher(this);
        this.weatherRequester = new WeatherFetcher(this);
        // Begins the 30-minute redraw cycle on creation, before any work item is handled.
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
            // Job id 103230 must stay fixed for this class across every enqueue. Failures are
            // printed and not rethrown, so callers cannot tell.
            enqueueWork(context, WidgetTransService.class, 103230, intent);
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
                        // Only intents carrying WIDGET_REFRESH do anything; a serialized
                        // ADDRESS_ENTITY is preferred and ADDRESS_ENTITY_ID is the lookup
                        // fallback.
                        if (extras.containsKey("WIDGET_REFRESH")) {
                            Address address = (Address) extras
                                    .getSerializable("ADDRESS_ENTITY");
                            if (address == null) {
                                String addressId = extras
                                        .getString("ADDRESS_ENTITY_ID");

                                // An id with no stored address gives null, and the work item then
                                // ends without a refresh.
                                address = WeatherUtils.getAddressById(context, addressId);
                            }
                            if (address != null) {

                                DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                                refreshForAddress(address);

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as a failed cast of ADDRESS_ENTITY, ends this work item
                    // with only a log line.
                    DebugLog.loge(e);
                }
            }
        }
    }

    public void refreshForAddress(Address address) {
        // No connection or a null address means no refresh and no redraw from the cache.
        if (UtilsLib.isNetworkConnect(context)) {
            if (address != null) {
                DebugLog.logd("address_id: " + address.getFormatted_address());
                // Refresh only while the screen is on
                boolean isScreenOn = true;
                // A failure reading PowerManager leaves the screen treated as on; isInteractive is
                // used from Lollipop on, isScreenOn before.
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
                // Without coordinates a current-location entry has no key, so location detection
                // runs, and LocationService is enqueued only with location permission.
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
                    // Java's default double formatting builds the key, so lat 48.85 and lng 2.35
                    // give "48.85,2.35", the same form as the fetch tag.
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
     * RefreshTask parses and saves off the main thread. A prior RefreshTask is cancelled without
     * interrupting it, so its save completes and only the newest result reaches onPostExecute.
     */
    @Override
    public void onSuccess(RequestType type, String result, String locationKey) {
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }

        // The request type chooses RefreshTask's branch, and locationKey becomes the key used for
        // saving and clearing.
        refreshTask = new RefreshTask(type, this, result, locationKey);
        refreshTask.execute("");
    }

    /**
     * Text is parsed to a JsonObject and then to LocationNetwork; any error is printed and null
     * comes back.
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
        // Only failed weather requests fall back to the cache for that key; other types are
        // ignored. Cancelling the earlier WeatherTask skips its onPostExecute.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherTask(this, location);
            weatherTask.execute("");
        }
    }

    /**
     * Clearing first keeps a single tick pending. The handler is created lazily on the caller's
     * looper.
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
     * Reads cached weather in the background. When none exists it adds the key to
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
            // Cleared and redrawn even when nothing was cached, so a failure still updates the
            // key's widgets.
            WidgetStateStore.clearWidgetIdForAddress(locationKey);
            WeatherUtils.updateWidgets(WidgetTransService.this.context);
        }
    }

    private class LocationWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        /**
         * Set by doInBackground; onPostExecute reads its parameter, which holds the same value.
         */
        WeatherEntity weather;
        private Context context;
        private String locationKey;
        double latitude;
        double longitude;

        public LocationWeatherTask(Context context, String locationKey, double latitude, double longitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... cities) {
            weather = ApplicationModules.getInstance().getWeatherData(context, locationKey);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // An exact 0 for either coordinate skips fetching and redrawing; lng 0.0 with any lat
            // does nothing.
            if (latitude != 0 && longitude != 0) {
                // Saved 40 minutes ago gives 2,400,000 ms, at least 1,800,000, so a fetch starts;
                // 10 minutes gives 600,000 ms and the cache is shown.
                if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                    // Tagged with the same "lat,lng" form as the cache key from refreshForAddress.
                    weatherRequester.setTag(latitude + "," + longitude);
                    weatherRequester.refreshWeather(latitude, longitude, 0L);
                } else {
                    // Fresh cache: the widget-id entry is cleared and widgets redraw 1000 ms
                    // later, on the main looper where onPostExecute runs.
                    WidgetStateStore.clearWidgetIdForAddress(WeatherUtils.formatLocationKey(latitude, longitude));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.updateWidgets(WidgetTransService.this.context);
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

            this.json = json;
            this.addressKey = addressKey;
            this.context = context;
            this.requestType = requestType;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = JsonUtils.fromJson(json, WeatherEntity.class);
                // Unparseable weather saves nothing and touches no shared state; onPostExecute
                // still redraws.
                if (weather != null) {
                    // Stamping now makes the 30-minute freshness check count from this save.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    // A null key means the parsed weather is not stored.
                    if (addressKey != null) {
                        ApplicationModules.getInstance().saveWeatherData(WidgetTransService.this.context, addressKey, weather);
                    }
                    WidgetStateStore.clearWidgetIdForAddress(addressKey);
                    // Undoes WeatherTask's entry for a key that had no cache, since data for it
                    // now exists.
                    if (WidgetStateStore.refreshingAddressIds.contains(addressKey)) {
                        WidgetStateStore.refreshingAddressIds.remove(addressKey);
                    }

                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A malformed reply gives null, so the first getter throws and the catch runs,
                // leaving the address without geometry and nothing saved.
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

                    address.setFormatted_address(this.context.getString(R.string.txt_advertisement));
                }

                // A parsed address has geometry and goes to the cached-weather lookup; a failed
                // parse leaves none, so location detection runs instead.
                refreshForAddress(address);

            }
            // Always true and unused by onPostExecute, so widgets redraw after each reply that no
            // newer RefreshTask has cancelled.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isLoadedData) {
            // Redrawn once the new data is saved.
            WeatherUtils.updateWidgets(context);
        }
    }
}
