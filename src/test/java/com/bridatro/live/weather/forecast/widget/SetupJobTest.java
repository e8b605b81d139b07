/*
 * Walks the first-run settings screen. Each unit row opens a popup whose choice is tapped by its
 * text, and the daily notification is switched on with the morning hour set an hour back. Done
 * then saves everything and opens MainActivity. Building the screen again afterwards must finish
 * it and go straight to MainActivity, so setup is shown only once.
 */
package com.bridatro.live.weather.forecast.widget;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatro.live.weather.forecast.widget.activities.SettingActivity;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void dropdownsPickTheUnitsAndDoneOpensHome() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Celsius is shown before any choice is made.
        assertEquals("C", text(activity.getWindow().getDecorView(), R.id.txt_temp_setting));
        choose(activity, R.id.layout_temp_setting, "F");
        choose(activity, R.id.layout_time_setting, "12 hours");
        choose(activity, R.id.layout_precipitation_setting_setting, "in");
        choose(activity, R.id.layout_wind_speed_setting_setting, "m/s");
        choose(activity, R.id.layout_pressure_setting, "mmHg");
        // A morning hour that has already passed tests that its alarm is moved to the next day
        // when the alarms are scheduled.
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", RelayRule.hourAgo(), activity);
        activity.findViewById(R.id.tgNotifi_settings).performClick();
        assertEquals("F", text(activity.getWindow().getDecorView(), R.id.txt_temp_setting));

        activity.findViewById(R.id.tvDone).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", activity));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", activity));
        // The temperature and time format are stored as the string true; the other units are
        // stored as ints: in is 1, m/s is 2 and mmHg is 0.
        assertEquals(1, PreferenceHelper.getIntSPR("key_precipitation_unit", activity));
        assertEquals(2, PreferenceHelper.getIntSPR("key_wind_speed_unit", activity));
        assertEquals(0, PreferenceHelper.getIntSPR("key_pressure_unit", activity));
        RelayRule.assertDailyAlarmsAhead(activity);

        SettingActivity later = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Once Done has run, a new settings screen finishes itself at once.
        assertTrue(later.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens a row's dropdown and taps the choice with the given text. */
    private static void choose(SettingActivity activity, int row, String choice) {
        activity.findViewById(row).performClick();
        // The popup fills through main-looper work, so the choice is awaited before it is tapped.
        RelayRule.waitFor(() -> find(activity.findViewById(R.id.popup_parrent), choice) != null);
        find(activity.findViewById(R.id.popup_parrent), choice).performClick();
    }

    /**
     * Searches depth-first from view and returns the first TextView whose whole text equals the
     * given string, or null. An exact match is required, so a label that merely contains the text
     * is passed over.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
