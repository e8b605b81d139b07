/*
 * Follows the notification settings screen. The morning row starts TimePickerActivity for a
 * result, and the picked time is handed back by hand. The toggle then turns on three daily alarms
 * that target AlarmService. The night hour is set an hour in the past beforehand, so one alarm
 * must roll over to tomorrow. Starting MainActivity afterwards must leave the alarm hours
 * unchanged.
 */
package com.bridatro.live.weather.forecast.widget.activities;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TimePicker;

import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.RelayRule;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.service.AlarmService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void pickedTimesAreShownAndTheToggleSetsDailyAlarmsThatHoldAtThem() {
        int night = RelayRule.hourAgo();
        PreferenceHelper.saveIntSPR("key_notiff_hour_night", night, RuntimeEnvironment.getApplication());
        // These are the expected hours, sorted so they can be compared with dailyAlarmHours. If
        // the night hour is 7 or 12, the list just holds that hour twice.
        List<Integer> hours = Arrays.asList(7, 12, night).stream().sorted().collect(Collectors.toList());
        ActivityController<NotificationSetting> controller = Robolectric.buildActivity(NotificationSetting.class).setup();
        NotificationSetting settings = controller.get();
        settings.findViewById(R.id.layout_morning_notify).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;

        TimePickerActivity picker = Robolectric.buildActivity(TimePickerActivity.class, pick).setup().get();
        TimePicker timePicker = picker.findViewById(R.id.time_picker);
        timePicker.setHour(7);
        timePicker.setMinute(5);
        picker.findViewById(R.id.tv_done_time).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Separately built activities are not linked, so the picker's result is delivered to the
        // settings screen through receiveResult.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("7:05 AM", text(settings.getWindow().getDecorView(), R.id.tv_morning_time));
        assertEquals("12:05 PM", text(settings.getWindow().getDecorView(), R.id.tv_afternoon_time));

        settings.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", settings));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Exactly three alarms must exist; only the first is checked for its daily repeat
        // interval.
        assertEquals(3, scheduled.size());
        assertEquals(hours, dailyAlarmHours(alarms));
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
        RelayRule.assertDailyAlarmsAhead(settings);

        Robolectric.buildActivity(MainActivity.class).setup();
        // A condition that is already true still runs one 20 ms looper step, so work that
        // MainActivity posted at start-up gets to run before the hours are compared.
        RelayRule.waitFor(() -> true);
        // Opening the app must not move the alarms off the chosen hours.
        assertEquals(hours, dailyAlarmHours(alarms));
    }

    private static List<Integer> dailyAlarmHours(ShadowAlarmManager alarms) {
        // Turns each AlarmService alarm into the hour of day, in the default zone, at which it
        // fires, sorted; all other alarms are left out.
        return alarms.getScheduledAlarms().stream()
                .filter(alarm -> AlarmService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                .map(alarm -> {
                    Calendar time = Calendar.getInstance();
                    time.setTimeInMillis(alarm.getTriggerAtMs());
                    return time.get(Calendar.HOUR_OF_DAY);
                }).sorted().collect(Collectors.toList());
    }
}
