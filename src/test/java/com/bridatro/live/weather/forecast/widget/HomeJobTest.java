/*
 * Launches the main screen for the current place and checks how each field of the first page is
 * formatted. It covers the number format of the temperature, the default Celsius sign, the hPa
 * suffix on pressure and the 24-hour sunrise time. It also checks that there are 25 hourly items
 * and 8 daily items.
 */
package com.bridatro.live.weather.forecast.widget;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void currentPlaceShowsItsForecast() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View page = RelayRule.homePage(activity, "Lyon,France");
        assertEquals("Lyon,France", text(activity.findViewById(R.id.toolbar), R.id.tvTitle));
        // The temperature is a whole number and may be negative, such as "-3".
        assertTrue(text(page, R.id.tvTemperature).matches("-?\\d+"));
        assertEquals("°C", text(page, R.id.current_temp_unit_symbol));
        assertFalse(text(page, R.id.tvSummary).isEmpty());
        assertTrue(text(page, R.id.tvPressure).endsWith(" hPa"));
        assertTrue(text(page, R.id.tvSunrise).matches("\\d\\d:\\d\\d"));
        // The hour list holds 25 items.
        assertEquals(25, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
    }
}
