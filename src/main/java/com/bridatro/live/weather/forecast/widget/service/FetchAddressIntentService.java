/*
 * Reverse-geocodes a Location passed in the intent into one text line and returns it through the
 * caller's ResultReceiver, using code 0 with the address or 1 with a message. It asks the platform
 * Geocoder for one result and joins its address lines into a full form and a short form made of
 * the last two lines. The user's setting chooses which form is sent. Each result is also stored
 * with GeoPlaceStore under coordinates rounded to four decimals. When the Geocoder fails or finds
 * nothing, lookupAddress answers from that store instead.
 */
package com.bridatro.live.weather.forecast.widget.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.bridatro.live.weather.forecast.widget.utils.GeoPlaceStore;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FetchAddressIntentService extends IntentService {

    /**
     * Taken from the intent before geocoding, and sendResult depends on it. The fallback paths
     * send through the same receiver.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    // Falls back to a previously stored place for these coordinates
    private void lookupAddress(Location location) {
        // Rounds to at most four decimals and drops trailing zeros, for example 10.123456 becomes
        // "10.1235". It matches the format used when saving, so the same spot maps to the same
        // key.
        DecimalFormat df = new DecimalFormat("#.####");
        String latitude = df.format(location.getLatitude());
        String longitude = df.format(location.getLongitude());

        // Cache lookup keyed on the rounded coordinate strings; a null result means no place was
        // stored for them.
        GeoPlace place = GeoPlaceStore.loadPlace(this, latitude, longitude);

        if (place != null) {
            // The same setting as the live path chooses the short or full stored name.
            if (!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0, place.short_address_name);
            } else {
                sendResult(0, place.full_address_name);
            }
        } else {
            sendResult(1, "No address found");
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // Location sent by the caller. Its coordinates feed both the Geocoder and the cache
            // key.
            final Location location = intent.getParcelableExtra("com.bridatro.live.weather.forecast.widget.LOCATION_DATA_EXTRA");

            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.bridatro.live.weather.forecast.widget.RECEIVER");

                List<Address> addresses = null;
                try {
                    // Asks for one result. Service I/O failures and out-of-range coordinates leave
                    // addresses null, which leads to the cache fallback below.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException | IllegalArgumentException e) {
                }
                DecimalFormat df = new DecimalFormat("#.####");

                // An empty or null list is treated the same as a failed lookup.
                if (addresses != null && addresses.size() != 0) {
                    android.location.Address address = addresses.get(0);
                    ArrayList<String> list_address = new ArrayList<>();
                    final ArrayList<String> short_list_address = new ArrayList<>();
                    try {
                        // Every line from index 0 is included. A failure keeps the lines read so
                        // far.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            list_address.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {
                    }

                    // The short form is built only from more than two lines. For example, four
                    // lines ending "City" and "Country" give "City, Country". With one or two
                    // lines the short form is an empty string.
                    if (list_address.size() > 2) {
                        short_list_address.add(list_address.get(list_address.size() - 2));
                        short_list_address.add(list_address.get(list_address.size() - 1));
                    }

                    // Lines are joined with ", ", for example "12 A St", "District 1" gives "12 A
                    // St, District 1".
                    final String full_address_name = TextUtils.join(", ", list_address);
                    final String short_address_name = TextUtils.join(", ", short_list_address);
                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        sendResult(0, short_address_name);
                    } else {
                        sendResult(0, full_address_name);
                    }

                    // The result is sent before the place is cached, so a failing save cannot
                    // delay the reply.
                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(location.getLatitude());
                    place.longitude = df.format(location.getLongitude());
                    place.full_address_name = full_address_name;
                    place.short_address_name = short_address_name;
                    GeoPlaceStore.savePlace(this, place);
                } else {
                    lookupAddress(location);
                }

            } catch (Exception e) {
                // Any other failure while geocoding or sending also falls back to the cache. A
                // failure that escapes the fallback is swallowed, and then no result is sent.
                lookupAddress(location);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Packs the message under the result key, which LocationService's receiver reads back.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.bridatro.live.weather.forecast.widget.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
