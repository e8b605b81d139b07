/*
 * Plain checks of helpers that the job tests depend on, run on Robolectric for its resources and
 * shared preferences. They cover conversion from the Fahrenheit, mph, inch and hPa values, icon
 * choice by key, and the URL-safe encoding of relay queries. They also cover how preference values
 * read back across types and defaults, the order and keys of saved places, and date formatting at
 * a place's own offset.
 */
package com.bridatro.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.utils.DateUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

/** The rules the jobs rest on: unit conversions, the place key, icons and stored settings. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    /**
     * Robolectric gives each test a fresh application, so preferences written in one test do not
     * reach the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void darkSkyUsUnitsConvertToTheChosenOnes() {
        assertEquals(0, WeatherUtils.fahrenheitToCelsius(32), 1e-9);
        // 32 °F is 0 °C, and −40 is where the two scales meet, so it maps to itself.
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        // 10 mph × 1.609344 = 16.09344 km/h, and 10 mph × 0.44704 = 4.4704 m/s.
        assertEquals(16.09344, WeatherUtils.mphToKmh(10), 1e-9);
        assertEquals(4.4704, WeatherUtils.mphToMetersPerSecond(10), 1e-9);
        assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
        // 1013.25 hPa is one standard atmosphere: 760 mmHg, 1.00 atm, and 1013 mbar when rounded
        // to a whole-number string.
        assertEquals("760", WeatherUtils.hpaToMmHg(1013.25));
        assertEquals("1.00", WeatherUtils.hpaToAtm(1013.25));
        assertEquals("1013", WeatherUtils.hpaToMbar(1013.25));
        assertEquals("SW", WeatherUtils.getWindDirection(225, app));
        // 225° is exactly SW, and 350° lies nearer north than any other point, so it gives N.
        assertEquals("N", WeatherUtils.getWindDirection(350, app));
    }

    @Test
    public void iconKeysPickTheirIconAndUnknownOnesTheCloud() {
        assertEquals(R.drawable.ic_weather_clear_night, WeatherUtils.getWeatherIconResource("clear-night"));
        assertEquals(R.drawable.ic_weather_rain, WeatherUtils.getWeatherIconResource("sleet"));
        // The key wind shares the fog icon; an unknown key such as hail, and null, both fall back
        // to cloudy.
        assertEquals(R.drawable.ic_weather_fog, WeatherUtils.getWeatherIconResource("wind"));
        assertEquals(R.drawable.ic_weather_cloudy, WeatherUtils.getWeatherIconResource("hail"));
        assertEquals(R.drawable.ic_weather_cloudy, WeatherUtils.getWeatherIconResource(null));
    }

    @Test
    public void relayQueriesSurviveTheUrlSafeEncoding() {
        String query = "version=1&type=4&request=https://maps/json?address=S%C3%A3o+Paulo&key=TOH_KEY";
        String encoded = WeatherUtils.encodeParam(query);
        // The encoded form uses only letters, digits, underscore, equals and hyphen, so it fits in
        // a URL unescaped, and decoding returns the query unchanged.
        assertTrue(encoded.matches("[A-Za-z0-9_=-]+"));
        assertEquals(query, WeatherUtils.decodeResponse(encoded));
        // Search names are trimmed, lowercased and stripped of accents.
        assertEquals("sao paulo", WeatherUtils.toSearchName(" São Paulo "));
    }

    @Test
    public void everyGetterReadsEveryKey() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // A boolean saved by saveBooleanSPR reads back through getStringKey as the string true,
        // and a string true reads back as a boolean.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", app));
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", app));
        // Missing keys return the default passed in. A missing string key returns null, and the
        // radar type returns an empty string.
        assertTrue(PreferenceHelper.getBooleanSPR("key_auto_change_bg", app, true));
        assertEquals(1, PreferenceHelper.getIntSPR("key_pressure_unit", app, 1));
        assertNull(PreferenceHelper.getStringKey("KEY_REMEMBER", app));
        assertEquals("", PreferenceHelper.getRadarType(app));
        assertTrue(PreferenceHelper.canShowAdsOPA(app));
        PreferenceHelper.saveTimeShowAdsOPA(app, System.currentTimeMillis());
        // Saving a show time of now blocks the OPA check at once, while the gift check still
        // allows.
        assertTrue(!PreferenceHelper.canShowAdsOPA(app) && PreferenceHelper.canShowAdsGift(app));
    }

    @Test
    public void theCurrentPlaceComesFirstAndPlacesAreKeyedByTheirCoordinates() {
        Preference.addDataBase(app, RelayRule.place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(app, RelayRule.place("Tokyo, Japan", 35.6762, 139.6503));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        List<Address> places = ApplicationModules.getAddressList(app);
        // The current location is put in front of the two saved places, with no geometry of its
        // own.
        assertEquals(3, places.size());
        assertTrue(places.get(0).isCurrentAddress && places.get(0).getGeometry() == null);
        // A place's id is its latitude and longitude joined by a comma, the same as
        // formatLocationKey.
        assertEquals("48.8566,2.3522", ApplicationModules.getAddressId(places.get(1)));
        assertEquals(WeatherUtils.formatLocationKey(35.6762, 139.6503), ApplicationModules.getAddressId(places.get(2)));

        Preference.removeAddressInDB(app, "Tokyo, Japan");
        // Removal works both by name and by index. Once both have run, the stored list is empty,
        // so the current location was never stored in it.
        Preference.removeDataBase(app, 0);
        assertTrue(Preference.getAddressList(app).isEmpty());
    }

    @Test
    public void aPlacesDateIsTakenAtItsOwnOffset() {
        TimeZone device = TimeZone.getDefault();
        // Forcing UTC keeps the result independent of the machine's zone; the finally block puts
        // the old zone back for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 20:00 UTC on 15 December is 05:00 on the 16th in Tokyo (UTC+9).
            assertEquals("Dec 16, 2026", DateUtils.formatUserDate(app, 1797364800000L, 9 * 60 * 60 * 1000));
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
