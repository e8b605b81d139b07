/*
 * Lets the user set morning, afternoon and night notification times and switch daily notifications
 * on or off. Each time row opens TimePickerActivity with slot 0, 1 or 2. On return,
 * updateTimeTexts rereads the stored hours and the shared minutes and redraws the labels and the
 * toggle. Turning the toggle on saves the setting, cancels the three daily AlarmService alarms and
 * schedules them again from the stored times with a small random delay; turning it off only
 * cancels them. The toggle listener is attached only when IconHelper reports notifications
 * enabled.
 */
package com.bridatro.live.weather.forecast.widget.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import core.ui.tint.StatusBarTint;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.service.AlarmService;
import com.bridatro.live.weather.forecast.widget.utils.DisplayUtils;
import com.bridatro.live.weather.forecast.widget.utils.IconHelper;

import java.util.Calendar;
import java.util.Random;

public class NotificationSetting extends AppCompatActivity {
    private LinearLayout morningLayout;
    private LinearLayout afternoonLayout;
    private LinearLayout nightLayout;
    private TextView morningTimeText;
    private TextView afternoonTimeText;
    private TextView nightTimeText;
    private Toolbar toolbar;

    private ToggleButton notificationToggle;
    /**
     * Queried to decide whether the toggle gets its listener and becomes clickable.
     */
    private IconHelper notificationPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarTint.apply(this);
        setContentView(R.layout.activity_notification_setting);
        LinearLayout statusBar = findViewById(R.id.status_bar_overlay);
        // The overlay view is sized to the status bar height so the content starts below it.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
        layoutParams.height = DisplayUtils.getStatusBarHeight(this);
        statusBar.setLayoutParams(layoutParams);
        notificationPermission = new IconHelper(getApplicationContext());

        morningLayout = findViewById(R.id.layout_morning_notify);
        afternoonLayout = findViewById(R.id.layout_afternoon_notify);
        nightLayout = findViewById(R.id.layout_night_notify);

        morningTimeText = findViewById(R.id.tv_morning_time);
        afternoonTimeText = findViewById(R.id.tv_afternoon_time);
        nightTimeText = findViewById(R.id.tv_night_time);
        notificationToggle = findViewById(R.id.toggle_notiff_show);

        // Runs before the toggle listener is attached, so setting the toggle from the saved state
        // saves nothing and leaves the alarms alone.
        updateTimeTexts();

        morningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                // Slot 0 is morning, afternoon uses 1 and night 2, all under request code 1990.
                intent.putExtra("key_time_type_notify", 0);
                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });


        afternoonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 1);
                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });


        nightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 2);
                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without this listener, flipping the toggle changes neither the saved setting nor the
        // alarms.
        if (notificationPermission.isNotificationEnabled()) {
            notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stored as the string "true" or "false", which updateTimeTexts parses back.
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", isChecked + "", NotificationSetting.this);
                    if (isChecked) {
                        // Cancelling first clears all three alarms before they are set again from
                        // the current stored times.
                        cancelAlarms();
                        scheduleAlarms();
                        findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
                    } else {
                        cancelAlarms();
                        findViewById(R.id.notif_time_info).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * id is the PendingIntent request code. Scheduling again with the same id replaces the earlier
     * alarm. A time already past today first fires tomorrow.
     */
    private void setAlarm(final int id, final int hours, final int mins, final int seconds) {
        Intent intentAlarm = new Intent(this, AlarmService.class);
        // Passes the slot's hour to AlarmService with each firing.
        intentAlarm.putExtra("HOUR_OF_DAY", hours);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT drops any existing PendingIntent for this id, so the new extras take
        // effect.
        PendingIntent pi = PendingIntent.getService(this, id, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, mins);
        calendar.set(Calendar.SECOND, seconds);
        // For example, called at 20:00 for 06:08, today's time has already passed, so the first
        // alarm is tomorrow at 06:08.
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 1);
        // RTC_WAKEUP fires at wall-clock time even if the device sleeps, and INTERVAL_DAY repeats
        // the alarm daily.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Stored hours default to 6, 12 and 18. All three slots read the single key_notiff_minutes
     * value.
     */
    private void scheduleAlarms() {
        // Morning alarm
        int morningHour = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
        int morningMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);

        // Afternoon alarm
        int afternoonHour = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
        int afternoonMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);

        // Night alarm
        int nightHour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
        int nightMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);


        // Shift every alarm by the same few random minutes and a random second
        int minutes = new Random().nextInt(5);
        // nextInt(5) gives 0 to 4 extra minutes and nextInt(59) gives 0 to 58 seconds. One draw is
        // shared by all three alarms.
        int seconds = new Random().nextInt(59);
        // Each slot gets 6 to 10 extra minutes. For example, a stored :00 with a draw of 2 becomes
        // :08, while a stored :55 plus 9 is capped below to :59, keeping the same hour.
        afternoonMinutes += (6 + minutes);
        morningMinutes += (6 + minutes);
        nightMinutes += (6 + minutes);
        if (afternoonMinutes > 59) {
            afternoonMinutes = 59;
        }
        if (morningMinutes > 59) {
            morningMinutes = 59;
        }
        if (nightMinutes > 59) {
            nightMinutes = 59;
        }

        // Ids 111, 112 and 113 must match those in cancelAlarms so these alarms can be cancelled.
        setAlarm(111, morningHour, morningMinutes, seconds);
        setAlarm(112, afternoonHour, afternoonMinutes, seconds);
        setAlarm(113, nightHour, nightMinutes, seconds);

    }

    private void cancelAlarms() {
        // Extras are not part of PendingIntent matching, so this plain intent with the same ids
        // matches the alarms set by setAlarm.
        Intent intentAlarm = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(PendingIntent.getService(this, 111, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Labels use 12-hour form. Hours from 12 show PM and those above 12 wrap, e.g. 12 shows as
     * "12:00 PM" and 18 as "6:00 PM". Minutes take two digits, e.g. 8:05.
     */
    private void updateTimeTexts() {
        // Morning time
        int morningHour = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
        int morningMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        // All three times share key_notiff_minutes, so this text serves each label.
        String minutesText = String.format("%02d", morningMinutes);
        String morningPeriod;
        if (morningHour >= 12) {
            // For example, 23 gives (23 + 11) % 12 + 1 = 11, which shows as 11 PM.
            morningHour = (morningHour + 11) % 12 + 1;
            morningPeriod = "PM";
        } else {
            morningPeriod = "AM";
        }
        morningTimeText.setText(morningHour + ":" + minutesText + " " + morningPeriod);

        // Afternoon time
        int afternoonHour = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
        String afternoonPeriod;
        if (afternoonHour >= 12) {
            afternoonHour = (afternoonHour + 11) % 12 + 1;
            afternoonPeriod = "PM";
        } else {
            afternoonPeriod = "AM";
        }
        afternoonTimeText.setText(afternoonHour + ":" + minutesText + " " + afternoonPeriod);

        // Night time
        int nightHour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
        // Night starts as PM and switches to AM only when the hour is below 12.
        String nightPeriod = "PM";
        if (nightHour >= 12) {
            nightHour = (nightHour + 11) % 12 + 1;
        } else {
            nightPeriod = "AM";
        }
        nightTimeText.setText(nightHour + ":" + minutesText + " " + nightPeriod);

        // Clickability is only turned on here, never off, and does not depend on the saved
        // setting.
        if (notificationPermission.isNotificationEnabled()) {
            notificationToggle.setClickable(true);
        }
        // parseBoolean returns false for a missing value or anything other than "true", so the
        // toggle defaults to off.
        boolean isToggleOn = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        notificationToggle.setChecked(isToggleOn);

        // notif_time_info shows only while daily notifications are on, matching what the toggle
        // listener does.
        if (isToggleOn) {
            findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.notif_time_info).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The texts are refreshed for any request and result code, including a cancelled picker.
        super.onActivityResult(requestCode, resultCode, data);
        // Refresh the time
        updateTimeTexts();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after the default back handling finishes the activity.
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }


}
