/*
 * Fires the daily alarm by hand for the current hour with one saved place. AlarmService must then
 * post notification 1100, titled with that place, with text such as 18°C (Clear).
 */
package com.bridatro.live.weather.forecast.widget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridatro.live.weather.forecast.widget.RelayRule;
import com.bridatro.live.weather.forecast.widget.database.Preference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyNotificationJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void alarmAtItsHourShowsTheFirstPlacesWeather() {
        Application app = RuntimeEnvironment.getApplication();
        Preference.addDataBase(app, RelayRule.place("Paris, France", 48.8566, 2.3522));
        // Passing the current hour makes this the alarm that is due now.
        Intent alarm = new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // onHandleIntent is called directly on the test thread, not through a started service.
        Robolectric.buildService(AlarmService.class, alarm).create().get().onHandleIntent(alarm);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification appears only after the forecast reply is handled, so it is awaited.
        RelayRule.waitFor(() -> notifications.getNotification(1100) != null);
        Notification notification = notifications.getNotification(1100);
        assertEquals("Paris, France", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).matches("-?\\d+°C \\(\\w[\\w ]*\\)"));
    }
}
