/*
 * Sets a current place and two saved places, then launches the main screen as a widget would, with
 * Tokyo named in the extras. The pager holds one page per place plus the advertisement page, with
 * a copy at each end so that swiping wraps around. The order is: copy, current place, Paris,
 * Tokyo, advertisement, copy. That makes index 3 Tokyo and index 4 the advertisement. The test
 * waits for the renamed current place first, because the pages are rebuilt and the widget's place
 * is chosen again after the rename.
 */
package com.bridatro.live.weather.forecast.widget;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagerJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void savedPlacesFollowTheCurrentOneAndAWidgetOpensItsPlace() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // The current place is stored as "Lyon", so the later wait for "Lyon,France" can only
        // succeed once the rename has happened.
        PreferenceHelper.saveObjectSPR(RelayRule.place("Lyon", 45.764, 4.8357), "KEY_OBJECT_ADDRESS", app);
        Preference.addDataBase(app, RelayRule.place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(app, RelayRule.place("Tokyo, Japan", 35.6762, 139.6503));
        // Both extras are set; KEY_HAS_WIDGET goes with the place name.
        Intent fromWidget = new Intent(app, MainActivity.class).putExtra("KEY_LOCATION_WIDGET", "Tokyo, Japan")
                .putExtra("KEY_HAS_WIDGET", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, fromWidget).setup().get();

        // After the splash, the IP lookup renames the current place and builds the pages anew; the
        // widget's place is chosen again after it.
        RelayRule.waitFor(() -> "Lyon,France".equals(ApplicationModules.getCurrentAddress(app).getFormatted_address()));
        RelayRule.homePage(activity, "Tokyo, Japan");
        ViewPager pager = activity.findViewById(R.id.pager);
        // current place, Paris, Tokyo, the ad page, and the two wrap-around copies
        assertEquals(6, pager.getAdapter().getCount());
        // Index 3 is Tokyo, because index 0 holds the wrap-around copy.
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Tokyo, Japan", text(activity.findViewById(R.id.toolbar), R.id.tvTitle));

        pager.setCurrentItem(4);
        // Moving to index 4 shows the advertisement page, and the toolbar takes the advertisement
        // title.
        RelayRule.waitFor(() -> text(activity.findViewById(R.id.toolbar), R.id.tvTitle).equals(app.getString(R.string.txt_advertisement)));
        // The page indicator stays shown on the advertisement page.
        assertTrue(activity.findViewById(R.id.indicatorHome).isShown());
    }
}
