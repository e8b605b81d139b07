package com.bridatro.live.weather.forecast.widget.activities;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TimePicker;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingJobTest {
    @Test
    public void pickedTimesAreShownAndTheToggleSetsDailyAlarmsAtThem() {
        ActivityController<NotificationSetting> controller = Robolectric.buildActivity(NotificationSetting.class).setup();
        NotificationSetting settings = controller.get();
        settings.findViewById(R.id.layout_morning_notify).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;

        TimePickerActivity picker = Robolectric.buildActivity(TimePickerActivity.class, pick).setup().get();
        TimePicker timePicker = picker.findViewById(R.id.time_picker);
        timePicker.setHour(7);
        timePicker.setMinute(30);
        picker.findViewById(R.id.tv_done_time).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("7:30 AM", text(settings.getWindow().getDecorView(), R.id.tv_morning_time));

        settings.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", settings));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        Calendar morning = Calendar.getInstance();
        morning.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        assertEquals(7, morning.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
    }
}
