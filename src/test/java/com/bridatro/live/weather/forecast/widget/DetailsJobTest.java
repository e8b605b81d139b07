/*
 * Opens the detail screens from the home page for the current place and counts their rows. The day
 * test edits the cached hourly data for a later day through ApplicationModules before opening that
 * day. This shows that the detail list is built from that stored copy and not from a fixed count.
 * Each detail fragment goes into fragment_container. Before the next one is opened, onBack returns
 * to an empty back stack.
 */
package com.bridatro.live.weather.forecast.widget;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailsJobTest {
    @Rule
    public RelayRule relay = new RelayRule();
    /**
     * Set again before every test by openHome, so no state carries over from one test to the next.
     */
    private MainActivity activity;
    private View page;

    @Before
    public void openHome() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = RelayRule.homePage(activity, "Lyon,France");
    }

    /**
     * A lambda cannot assign to a local variable, so the fragment is kept in a one-slot array. The
     * wait ends only once the fragment exists and its view has been created.
     */
    private View detailView() {
        Fragment[] found = new Fragment[1];
        RelayRule.waitFor(() -> (found[0] = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)) != null
                && found[0].getView() != null);
        return found[0].getView();
    }

    @Test
    public void tappingADayShowsItsHours() {
        RecyclerView days = page.findViewById(R.id.rvDay);
        // Adapter position 1 is the second day in the list.
        days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_day_of_week).performClick();
        View detail = detailView();
        ListView hours = detail.findViewById(R.id.lvHour);
        // The hour list ends up with 24 entries plus one more row, so its count is 25.
        RelayRule.waitFor(() -> hours.getAdapter() != null && hours.getAdapter().getCount() == 24 + 1);
        assertEquals("Lyon,France", text(detail, R.id.tv_address_name));
        // The hourly chart carries two data sets.
        assertEquals(2, ((LineChart) detail.findViewById(R.id.chart_hour)).getData().getDataSetCount());

        WeatherEntity cached = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", WeatherEntity.class, activity);
        // Cuts the cached hours down to the first 12 and clears the rest of the backing list in
        // place.
        cached.getHourly().getData().subList(12, cached.getHourly().getData().size()).clear();
        // Saves the cut-down list under the time of day 2, so that opening the day at position 2
        // reads 12 hours and the list counts 12 + 1 = 13 rows.
        ApplicationModules.getInstance().saveHourlyWeatherData(activity, String.valueOf(cached.getDaily().getData().get(2).getTime()), cached);
        activity.onBack();
        RelayRule.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        days.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_day_of_week).performClick();
        // The previous detail view is kept so the wait can tell when the new fragment has replaced
        // it.
        RelayRule.waitFor(() -> detailView() != detail);
        ListView fewerHours = detailView().findViewById(R.id.lvHour);
        assertEquals(12 + 1, fewerHours.getAdapter().getCount());
    }

    @Test
    public void moreHoursAndMoreDaysListThem() {
        page.findViewById(R.id.llMoreHour).performClick();
        ListView hours = detailView().findViewById(R.id.lv_weather);
        // The more-hours screen lists 48 hours.
        assertEquals(48, hours.getAdapter().getCount());

        activity.onBack();
        RelayRule.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        page.findViewById(R.id.llMoreDay).performClick();
        // Waits until the new fragment's list differs from the hour list, which shows the days
        // screen has replaced the hours screen.
        RelayRule.waitFor(() -> detailView().findViewById(R.id.lv_weather) != hours);
        ListView days = detailView().findViewById(R.id.lv_weather);
        // The more-days screen lists 8 days.
        assertEquals(8, days.getAdapter().getCount());
        View today = days.getAdapter().getView(0, null, days);
        assertTrue(text(today, R.id.tvDateHourly).length() > 0);
        // The day list shows the maximum without a unit sign, so adding "°" must give the home
        // page's top maximum, for example "21" + "°" = "21°".
        assertEquals(text(page, R.id.max_temp_top), text(today, R.id.tvMaxTemperature) + "°");
    }
}
