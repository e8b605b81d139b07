/*
 * Test rule and shared helpers for the job tests. Before each test, a relay server opens on a free
 * loopback port and two system properties are pointed at it; after the test, the server is
 * stopped. The helpers drive the main looper until a condition holds, read view text, find a home
 * page that has loaded, build an outdated forecast, pick an hour already past and check the
 * scheduled daily alarms. Tests rely on the properties being set before any app code is built,
 * which JUnit's rule ordering gives them.
 */
package com.bridatro.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import com.bridatro.live.weather.forecast.widget.fragments.WeatherHomeFragment;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.location.Geometry;
import com.bridatro.live.weather.forecast.widget.models.location.Location;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.service.AlarmService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import relay.WeatherRelay;

/**
 * Starts the weather relay stand-in on a free port of 127.0.0.1 and points the app's relay and IP
 * lookup settings at it; helpers for the job tests.
 */
public class RelayRule extends ExternalResource {
    private WeatherRelay relay;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the server take any free port, read back through getPort, so runs never
        // clash on a fixed port.
        relay = new WeatherRelay(0, "Lyon");
        System.setProperty("weather.relay.url", "http://127.0.0.1:" + relay.getPort() + "/api.php");
        System.setProperty("weather.ipfind.url", "http://127.0.0.1:" + relay.getPort() + "/me");
    }

    @Override
    protected void after() {
        // Stopping the server frees the port. The properties stay set and are overwritten by the
        // next test's before.
        relay.stop();
    }

    /**
     * Runs the main looper, where network replies and posted work arrive, and its clock along with
     * real time, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Thirty seconds of real time bound the loop. The condition is still checked once even if
        // the deadline has already passed.
        long end = System.currentTimeMillis() + 30000;
        do {
            // Each round moves the looper's clock 20 ms and runs whatever falls due, so delayed
            // main-thread work advances as the test goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives background threads, such as network calls to the relay,
                // time to finish and post their replies.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed, so a cancelled wait
                // never looks like success.
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in time");
    }

    public static String text(View root, int id) {
        // Throws if the id is not found under root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view of the home page that shows the named place, once it shows its weather. */
    public static View homePage(FragmentActivity activity, String place) {
        // A one-element array lets the lambda hand the view out, since a lambda cannot assign a
        // local.
        View[] found = new View[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                View view = fragment.getView();
                // A page counts only when it is resumed, was built for this exact formatted
                // address and already shows a temperature, so a page still loading is skipped.
                if (fragment instanceof WeatherHomeFragment && view != null && fragment.isResumed()
                        && place.equals(((Address) fragment.getArguments().getSerializable("Address")).getFormatted_address())
                        && text(view, R.id.tvTemperature).length() > 0) {
                    found[0] = view;
                    return true;
                }
            }
            return false;
        });
        // Non-null here, because waitFor throws rather than returns while nothing matched.
        return found[0];
    }

    /** The temperature that {@link #stale} gives, as the app shows it in °C. */
    public static final String STALE_CELSIUS = "100°C";

    /** A copy of a cached forecast, three hours old, whose current temperature is 212 °F. */
    public static WeatherEntity stale(WeatherEntity cached) {
        // Going through a JSON tree yields a new entity, so the cached one passed in is left
        // unchanged.
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(cached).getAsJsonObject();
        // 212 °F is 100 °C, so a screen showing STALE_CELSIUS has used this copy rather than fresh
        // data.
        json.getAsJsonObject("currently").addProperty("temperature", 212);
        WeatherEntity stale = gson.fromJson(json, WeatherEntity.class);
        // 3 * 60 * 60 * 1000 = 10,800,000 ms back from now.
        stale.setUpdatedTime(System.currentTimeMillis() - 3 * 60 * 60 * 1000);
        return stale;
    }

    /** The hour an hour ago: a daily alarm saved at it has passed today (but just after midnight). */
    public static int hourAgo() {
        // Adding 23 and taking mod 24 steps back one hour without going negative: 14 gives 13, and
        // 0 gives 23, which is later today.
        return (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 23) % 24;
    }

    /** The daily alarms are set, each to first fire within the coming day. */
    public static void assertDailyAlarmsAhead(Context context) {
        long now = System.currentTimeMillis();
        // Only alarms whose pending intent targets AlarmService are counted, each turned into the
        // time left until it fires.
        List<Long> ahead = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(alarm -> AlarmService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                .map(alarm -> alarm.getTriggerAtMs() - now).collect(Collectors.toList());
        assertEquals(3, ahead.size());
        for (long millis : ahead) {
            // An alarm at an hour already past today must have been moved to tomorrow, which keeps
            // it above zero and within one day.
            assertTrue(millis > 0 && millis <= AlarmManager.INTERVAL_DAY);
        }
    }

    public static Address place(String name, double lat, double lng) {
        // The address gets only a name and a point. The point is what
        // ApplicationModules.getAddressId keys places by, as WeatherRulesTest checks.
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }
}
