/*
 * Checks the ongoing-notification toggle in MainActivity's drawer end to end under Robolectric. A
 * first click must schedule a repeating half-hour alarm. Then the place's saved weather is
 * replaced with RelayRule.stale data, and running NotificationService once must post notification
 * 1122 showing the place, a temperature with a condition, and a clock time. A second click must
 * remove that notification. The stale data lets the wait tell fresh content apart from what was
 * cached.
 */
package com.bridatro.live.weather.forecast.widget.service;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.RelayRule;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.Preference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void drawerToggleShowsANotificationRenewedFromTheRelayAndRemovesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Saved before the activity is built, so the place already exists when MainActivity
        // starts.
        Preference.addDataBase(app, RelayRule.place("Paris, France", 48.8566, 2.3522));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RelayRule.homePage(home, "Paris, France");
        View toggle = home.findViewById(R.id.llNavigation).findViewById(R.id.tg_notifi_ongoing);
        toggle.performClick();

        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getIntervalMs());
        // Weather is keyed by latitude and longitude joined with a comma, matching the place saved
        // above.
        String place = "48.8566,2.3522";
        ApplicationModules.getInstance().saveWeatherData(app, place,
                RelayRule.stale(ApplicationModules.getInstance().getWeatherData(app, place)));
        Intent start = new Intent(app, NotificationService.class);
        // onHandleIntent is called directly, so the work starts on the test thread instead of
        // going through startService.
        Robolectric.buildService(NotificationService.class, start).create().get().onHandleIntent(start);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // One-slot array, because the lambda can only capture effectively final locals.
        View[] content = new View[1];
        RelayRule.waitFor(() -> {
            Notification notification = notifications.getNotification(1122);
            content[0] = notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
            // Ends only once the notification exists and its temperature no longer starts with the
            // stale reading.
            return content[0] != null && !text(content[0], R.id.tv_temperature_second).startsWith(RelayRule.STALE_CELSIUS);
        });
        assertEquals("Paris, France", text(content[0], R.id.tv_address_second));
        // For example "-3°C (Light rain)": optional minus, digits, °C, then a bracketed phrase
        // starting with a word character.
        assertTrue(text(content[0], R.id.tv_temperature_second).matches("-?\\d+°C \\(\\w[\\w ]*\\)"));
        assertTrue(text(content[0], R.id.tv_time_system).matches("\\d\\d:\\d\\d"));

        toggle.performClick();
        assertNull(notifications.getNotification(1122));
    }
}
