/*
 * Finds the device's current place and stores it as the current-location address. Each enqueued
 * work item reconnects a Google Play services client and asks for one high-accuracy fix. The fix
 * goes to FetchAddressIntentService, whose reply reaches AddressResultReceiver and then
 * DetailsTask. An empty or failed reply falls back to a web geocoding request handled by onSuccess
 * and GeocodeTask. Each finished path sends the location broadcast, which widgets and listeners
 * receive and which also releases the workDone latch that keeps onHandleWork waiting for up to a
 * minute. lastLocation, pendingLocation and workDone are shared across the client callbacks, the
 * main thread and the background tasks.
 */
package com.bridatro.live.weather.forecast.widget.service;

import com.utility.UtilsLib;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.utils.GeoPlaceStore;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.models.GeoPlace;
import com.bridatro.live.weather.forecast.widget.models.address.AddressLocation;
import com.bridatro.live.weather.forecast.widget.models.address.Components;
import com.bridatro.live.weather.forecast.widget.models.address.CurrentLocation;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.location.Geometry;
import com.bridatro.live.weather.forecast.widget.network.NetworkRequests;
import com.bridatro.live.weather.forecast.widget.network.RequestListener;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.network.WeatherUrls;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService extends JobIntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationSource.OnLocationChangedListener,
        LocationListener, RequestListener, Response.ErrorListener {

    private Context appContext;
    protected Location lastLocation;
    protected boolean pendingLocation = false;
    private GoogleApiClient apiClient;
    private GeocodeTask addressTask;
    private AddressResultReceiver resultReceiver;
    private DetailsTask detailsTask;
    private PreferenceHelper preferences = new PreferenceHelper();
    private volatile CountDownLatch workDone;


    /**
     * Reacts to location provider changes.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        // Fires on each location provider change. GPS turning on starts a fresh fix; GPS turning
        // off reuses the last known fix, if there is one.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled())
                reconnect();
            else {
                useLastLocation();
            }
        }
    };


    /**
     * Disconnecting first makes the connect below start a new session, so onConnected runs again
     * and requests a new fix. The client is built lazily if Play services were not available
     * earlier.
     */
    private void reconnect() {
        disconnectClient();
        // If Play services are still unavailable, apiClient stays null and nothing is requested,
        // so the work waits out its full minute.
        if (apiClient == null) {
            createGoogleApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectClient() {
        // Disconnect the current location client
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Does nothing until at least one fix has arrived.
     */
    private void useLastLocation() {
        if (lastLocation != null) {
            startAddressLookup();
        }
    }

    private void scheduleNotifications() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces the earlier pending intent, so rescheduling does not stack
        // alarms.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Repeats every half hour (30 minutes) starting now, waking the device. The explicit
        // startService below also runs the notification service at once.
        am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);

        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Same action that releases the work latch in sendBroadcast, so every error path that calls
     * this ends the current work.
     */
    private void broadcastLocationUpdate() {
        Intent localIntent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(localIntent);
    }

    /**
     * Builds the client only when Play services report success; otherwise apiClient stays as it
     * was.
     */
    protected synchronized void createGoogleApiClient() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            // A failure here broadcasts at once, which also ends any waiting work.
            Intent localIntent = new Intent("com.droidteam.weather.location.service");
            sendBroadcast(localIntent);
        }
    }

    /**
     * Updates the widgets and, if enabled, schedules the ongoing notification.
     */
    public void updateWidgetState() {
        WeatherUtils.updateWidgets(this);
        if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotifications();
        }

    }

    /**
     * Marks a lookup as outstanding so onConnected repeats it after a reconnect. DetailsTask
     * clears the flag once a reply arrives.
     */
    public void startAddressLookup() {
        pendingLocation = true;
        startFetchAddressService();
    }

    /**
     * A missing LocationManager or any error counts as GPS off.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the shared receiver and the latest fix. Errors are swallowed, and then no reply or
     * broadcast follows.
     */
    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.bridatro.live.weather.forecast.widget.RECEIVER", resultReceiver);
            intent.putExtra("com.bridatro.live.weather.forecast.widget.LOCATION_DATA_EXTRA", lastLocation);
            appContext.startService(intent);
        } catch (Exception e) {
        }

    }

    /**
     * A connection with no context yet does nothing.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (appContext == null) {
            return;
        }
        try {
            // Connected to Google Play services
            if (hasLocationPermission(appContext)) {
                // High accuracy, 10 s interval, updates no faster than 1 s apart.
                LocationRequest locRequest = LocationRequest.create();
                locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locRequest.setInterval(10 * 1000);
                locRequest.setFastestInterval(1000);
                // Only one update is delivered, so each connection yields at most one call to
                // onLocationChanged.
                locRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locRequest, LocationService.this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // Reruns a lookup that was started before this connection but got no reply yet.
            if (pendingLocation) {
                startAddressLookup();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Broadcasts so that waiting work and listeners are not left hanging when the client cannot
     * connect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectClient();
        Intent localIntent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(localIntent);
    }

    /**
     * Reconnects the same client right away.
     */
    @Override
    public void onConnectionSuspended(int i) {
        apiClient.connect();
    }

    /**
     * Runs on the main thread, so the Handler below binds to the main looper and address replies
     * arrive there.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        resultReceiver = new AddressResultReceiver(new Handler());
        createGoogleApiClient();

        // The provider receiver lives as long as the service and is unregistered in onDestroy.
        registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(gpsReceiver);
        disconnectClient();

        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationUpdate();
    }

    /**
     * Null fixes are ignored; a real one replaces lastLocation and starts the address lookup.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
            startAddressLookup();
        }
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static public void enqueueLocationWork(Context context, Intent work) {
        try {
            // All work for this service is enqueued under the fixed job id 104654. Errors from
            // enqueueing are only printed.
            JobIntentService.enqueueWork(context, LocationService.class, 104654, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each piece of enqueued work reconnects the client; the intent contents are not read. The work,
     * and so the service and its client, lasts until the lookup has sent its location broadcast,
     * or a minute at most.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // A new latch per work item. If no location broadcast arrives, await returns after 60
        // seconds and the work ends anyway.
        workDone = new CountDownLatch(1);
        reconnect();
        try {
            workDone.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Every outcome of a lookup ends in the location broadcast, which ends the work.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        // The broadcast is always sent; the countdown only adds the end-of-work signal.
        super.sendBroadcast(intent);
        // Only the location action counts down. Before any work starts, workDone is null and
        // nothing is counted.
        if (workDone != null && "com.droidteam.weather.location.service".equals(intent.getAction())) {
            workDone.countDown();
        }
    }

    /**
     * Returns true only when both fine and coarse location are granted; either one missing counts
     * as not granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int permissionFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionFine != PackageManager.PERMISSION_GRANTED ||
                permissionCoarse != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Web geocoding fallback whose answer arrives in onSuccess or onError. Without a network,
     * nothing is sent.
     */
    private void fetchAddressFromCoordinates(double lat, double lon) {
        try {
            if (UtilsLib.isNetworkConnect(this)) {
                NetworkRequests networkRequests = new NetworkRequests();
                networkRequests.sendRequest(WeatherUrls.buildLatLngGeocodeUrl(lat, lon),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a "state, country" label from address components, for example "California" and
     * "United States" give "California, United States". Parts are appended in the order the
     * components are listed.
     */
    private String formatAddress(AddressLocation address) {
        if (address == null) return "";
        try {
            StringBuilder builder = new StringBuilder();
            ArrayList<Components> dataAddress = address.address_components;
            for (int i = 0; i < dataAddress.size(); i++) {
                if (dataAddress.get(i).types.contains("administrative_area_level_1")) {
                    builder.append(dataAddress.get(i).long_name);
                }
                if (dataAddress.get(i).types.contains("country")) {
                    builder.append(", ");
                    builder.append(dataAddress.get(i).long_name);
                }
            }
            // Only surrounding whitespace is trimmed.
            return builder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            // Any parse problem, such as a missing component list, falls back to the full
            // formatted address.
            return address.getFormatted_address();
        }
    }

    /**
     * Only non-empty ADDRESS_DETAILS answers are parsed; parsing runs in a background task.
     */
    @Override
    public void onSuccess(RequestType type, String data, String keyRequest) {
        if (type == RequestType.ADDRESS_DETAILS && data != null && !data.isEmpty()) {
            // A newer answer cancels a parse still in progress.
            if (addressTask != null) {
                addressTask.cancel(true);
                addressTask = null;
            }
            addressTask = new GeocodeTask(this, data);
            addressTask.execute("");
        }
    }

    /**
     * A failed geocoding request still broadcasts, so the work and its listeners finish.
     */
    @Override
    public void onError(RequestType type, int code, String msg) {
        if (type == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }
    }

    /**
     * Gets FetchAddressIntentService's reply on the main looper, then moves handling to a
     * background task.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Only one DetailsTask runs at a time; a new reply cancels the previous one.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (detailsTask != null) {
                detailsTask.cancel(true);
                detailsTask = null;
            }

            detailsTask = new DetailsTask(resultCode, resultData);
            detailsTask.execute("");
        }

    }

    /**
     * Turns a Geocoder reply into a saved current address, or starts the web fallback.
     */
    private class DetailsTask extends AsyncTask<String, Void, Boolean> {
        int resultCode;
        Bundle resultData;

        DetailsTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... bundles) {
            // Clears the pending mark so a later reconnect does not repeat this lookup.
            pendingLocation = false;
            final String address = resultData.getString("com.bridatro.live.weather.forecast.widget.RESULT_DATA_KEY");
            // Without a fix there is no geometry to store, so nothing is saved and no broadcast is
            // sent.
            if (lastLocation != null) {
                if (resultCode == 0) {
                    // Success means code 0 with non-empty text. The address is then saved with the
                    // fix's coordinates, weather for the current place is flagged for update, and
                    // the broadcast ends the work.
                    if (address != null && !address.isEmpty()) {
                        final Address addressNew = new Address();
                        addressNew.setFormatted_address(address);
                        addressNew.setGeometry(new Geometry(new com.bridatro.live.weather.forecast.widget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(addressNew, "KEY_OBJECT_ADDRESS", appContext);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent localIntent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(localIntent);
                        updateWidgetState();
                    } else {
                        // Code 0 with empty text, such as a short form built from two or fewer
                        // lines, is sent to the web fallback.
                        fetchAddressFromCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + address);
                    fetchAddressFromCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Parses the web geocoding answer, saves the chosen address and caches it in GeoPlaceStore for
     * later Geocoder misses.
     */
    private class GeocodeTask extends AsyncTask<String, Void, Boolean> {
        private String json;
        private Context context;

        GeocodeTask(Context context, String json) {
            this.json = json;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... bundles) {
            // A null or empty result list takes the else branch below, which broadcasts and
            // returns false.
            final CurrentLocation currentLocation = parseAddressJson(json);
            if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                try {

                    String address = currentLocation.getResults().get(0).getFormatted_address();
                    String shortAddress = formatAddress(currentLocation.getResults().get(0));

                    // The short "state, country" label replaces the full formatted address unless
                    // the user chose full addresses.
                    if (!WeatherUtils.isFullAddressEnabled(context)) {
                        address = shortAddress;
                    }

                    final Address addressNew = new Address();
                    final Geometry geometry = new Geometry(new com.bridatro.live.weather.forecast.widget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    addressNew.setFormatted_address(address);
                    addressNew.setGeometry(geometry);
                    PreferenceHelper.saveObjectSPR(addressNew, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    Intent localIntent = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(localIntent);
                    updateWidgetState();

                    WeatherUtils.updateWidgets(context);

                    // The same four-decimal key format as FetchAddressIntentService, so its cache
                    // lookup can find this entry.
                    final DecimalFormat df = new DecimalFormat("#.####");

                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(lastLocation.getLatitude());
                    place.longitude = df.format(lastLocation.getLongitude());
                    place.full_address_name = address;
                    place.short_address_name = shortAddress;
                    GeoPlaceStore.savePlace(context, place);
                } catch (Exception e) {
                }
            } else {
                // The no-result branch still broadcasts, ending the work.
                Intent localIntent = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(localIntent);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Parses twice, first into a JsonObject and then into CurrentLocation. Any malformed input
     * returns null, which GeocodeTask treats as no result.
     */
    private CurrentLocation parseAddressJson(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            TypeToken<CurrentLocation> token = new TypeToken<CurrentLocation>() {
            };
            return gson.fromJson(jsonObject, token.getType());
        } catch (Exception e) {
            return null;
        }
    }
}
