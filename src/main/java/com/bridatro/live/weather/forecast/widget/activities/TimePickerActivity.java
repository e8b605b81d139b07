/*
 * Opens a time picker preset from saved settings. On Done it writes the chosen hour under the
 * requested slot's key and the minutes under one shared key, then finishes with RESULT_OK.
 */
package com.bridatro.live.weather.forecast.widget.activities;

import android.os.Bundle;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

/**
 * Picks the time of one daily notification: key_time_type_notify 0 is the morning, 1 the afternoon
 * and 2 the night one. Done saves its hour and the minutes, which the three share.
 */
public class TimePickerActivity extends AppCompatActivity {
    private static final String[] HOUR_KEYS = {"key_notiff_hour_morning", "key_notiff_hour_afternoon", "key_notiff_hour_night"};
    /**
     * HOUR_KEYS and DEFAULT_HOURS are read with the same slot index, so slot 1 stores under the
     * afternoon key and falls back to hour 12.
     */
    private static final int[] DEFAULT_HOURS = {6, 12, 18};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);
        // With no extra the slot is 0.
        final int type = getIntent().getIntExtra("key_time_type_notify", 0);
        final TimePicker timePicker = findViewById(R.id.time_picker);
        // When no hour was ever saved, getIntSPR returns the slot's default, so a first night
        // picker shows 18:00 (the minutes default to 0).
        timePicker.setHour(PreferenceHelper.getIntSPR(HOUR_KEYS[type], this, DEFAULT_HOURS[type]));
        timePicker.setMinute(PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0));
        findViewById(R.id.tv_done_time).setOnClickListener(view -> {
            PreferenceHelper.saveIntSPR(HOUR_KEYS[type], timePicker.getHour(), this);
            PreferenceHelper.saveIntSPR("key_notiff_minutes", timePicker.getMinute(), this);
            // RESULT_OK is set only on Done, so leaving by Back saves nothing and returns the
            // default result.
            setResult(RESULT_OK);
            finish();
        });
    }
}
