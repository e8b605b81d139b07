/*
 * Checks that the location button reloads the first home page for a new GPS fix. With permissions
 * granted and GPS on, the click leads to LocationService, whose work registers for location
 * updates. A simulated fix then starts FetchAddressIntentService, whose lookup renames the page.
 * Each service is run by hand, in the same order as the app starts them.
 */
package com.bridatro.live.weather.forecast.widget.service;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.RelayRule;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void locationButtonReloadsTheFirstPageForTheGpsFix() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RelayRule.homePage(activity, "Lyon,France");

        activity.findViewById(R.id.ivLocation).performClick();
        LocationService locationService = Robolectric.setupService(LocationService.class);
        // Counting the listeners before the work runs lets the wait below detect the service's own
        // new listener.
        int listening = shadowOf(locationManager).getLocationUpdateListeners().size();
        // As JobIntentService runs it: the work off the main thread, the service destroyed once it returns.
        new Thread(() -> {
            locationService.onHandleWork(new Intent(activity, LocationService.class));
            new Handler(Looper.getMainLooper()).post(locationService::onDestroy);
        }).start();
        // Updates are requested on the worker thread, so the test waits for one more listener than
        // before.
        RelayRule.waitFor(() -> shadowOf(locationManager).getLocationUpdateListeners().size() > listening);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        // The fix goes to every registered listener.
        shadowOf(locationManager).simulateLocation(fix);
        RelayRule.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent lookup = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        // The address service runs directly on the test thread with the intent the app started.
        Robolectric.setupService(FetchAddressIntentService.class).onHandleIntent(lookup);

        RelayRule.homePage(activity, "Île-de-France, France");
        // The toolbar title must follow the renamed page.
        assertEquals("Île-de-France, France", text(activity.findViewById(R.id.toolbar), R.id.tvTitle));
    }
}
