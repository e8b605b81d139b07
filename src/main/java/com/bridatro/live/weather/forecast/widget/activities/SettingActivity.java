/*
 * Runs the unit and notification settings screen, either as first-run setup or, when launched with
 * key_resetting_unit true, as a unit-only editor with a back toolbar. onCreate first checks
 * whether setup was already remembered and, if so, forwards straight to MainActivity; otherwise it
 * binds views, wires three toggles and five tooltip dropdowns, and then loadSettings copies stored
 * preferences into both the widgets and the shared settings object. Toggles and dropdown choices
 * write only into that in-memory object, and only Done persists it, schedules or cancels alarms
 * and finishes the screen. The five tooltip fields double as open-or-closed state, with null
 * meaning closed.
 */
package com.bridatro.live.weather.forecast.widget.activities;

import com.utility.RuntimePermissions;
import com.bridatro.live.weather.forecast.widget.utils.PermissionHelper;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.LocationNetwork;
import com.bridatro.live.weather.forecast.widget.models.Settings;
import com.bridatro.live.weather.forecast.widget.network.LocationFetcher;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.service.AlarmService;
import com.bridatro.live.weather.forecast.widget.service.NotificationService;
import com.bridatro.live.weather.forecast.widget.utils.DisplayUtils;
import com.bridatro.live.weather.forecast.widget.utils.IconHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;
import core.ui.tint.StatusBarTint;

import java.util.Calendar;
import java.util.Random;

/**
 * Implements the tooltip click listener so that a tooltip closed by tapping it also clears its
 * field. Without that, the next tap on its row would find the field non-null and only remove it
 * again, instead of reopening the dropdown.
 */
public class SettingActivity extends BaseActivity implements ToolTipView.OnToolTipViewClickedListener {

    /**
     * Checked once during setup and again on Done. When it reports notifications disabled, both
     * notification toggles are made non-clickable, and Done shows a toast instead of scheduling or
     * cancelling anything.
     */
    private IconHelper notificationChecker;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1102, if location permission is still missing when the result arrives,
        // the lock screen toggle is switched back off. When the toggle was on, that change fires
        // its listener, which also clears settings.isLockScreen.
        if (requestCode == 1102) {
            if (!PermissionHelper.getInstance().hasLocationPermission(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide animation pair as the other exits from this screen. Leaving by back
        // saves nothing.
        overridePendingTransition(R.anim.left_to_right_anim,
                R.anim.right_to_left_anim);
    }

    private LinearLayout mainView, statusBarOverlay;
    /**
     * True only when the launching intent carries key_resetting_unit as true. It skips the
     * remembered-setup redirect and makes loadSettings hide the lock screen, notification and
     * status bar sections.
     */
    private boolean isResetting = false;
    private LinearLayout tempLayout, timeLayout, precipitationLayout, windSpeedLayout, pressureLayout;
    private TextView tempText, timeText, precipitationText, windSpeedText, pressureText;
    /**
     * Each listener mirrors its toggle's state into settings, and clickability follows the
     * notification check made in onCreate.
     */
    ToggleButton dailyNotificationToggle, ongoingNotificationToggle;
    private ToggleButton lockScreenToggle;
    private ToolTipRelativeLayout tooltipLayout;
    private ScrollView scrollView;
    private Toolbar toolbar;
    /**
     * Each field holds the open dropdown for its row, or null when closed. The row handlers,
     * dismissDropdowns, every option handler and onToolTipViewClicked all rely on that rule.
     * Opening any dropdown first dismisses the rest, so at most one is non-null at a time.
     */
    private ToolTipView tempTooltip, timeTooltip, precipitationTooltip,
            windSpeedTooltip, pressureTooltip;
    /**
     * In-memory draft of every choice on this screen. loadSettings fills it from preferences, and
     * Done writes it back both field by field and as one object. Changes are kept only if the user
     * leaves through Done.
     */
    private Settings settings = new Settings();

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to tint the status bar is only logged, so the screen still opens.
        try {
            StatusBarTint.apply(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_setting);
        try {
            // getExtras() returns null when the intent has no extras. The catch turns that case
            // into the default false, so an intent without the flag counts as first-run.
            isResetting = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (Exception e) {
        }
        // When not resetting and setup was remembered, openMainIfRemembered has already started
        // MainActivity and finished this screen. Returning here skips binding views for a screen
        // that is closing.
        if (!isResetting)
            if (openMainIfRemembered()) return;
        notificationChecker = new IconHelper(getContext());
        TextView done = findViewById(R.id.tvDone);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        tempLayout = findViewById(R.id.layout_temp_setting);
        timeLayout = findViewById(R.id.layout_time_setting);
        precipitationLayout = findViewById(R.id.layout_precipitation_setting_setting);
        windSpeedLayout = findViewById(R.id.layout_wind_speed_setting_setting);
        pressureLayout = findViewById(R.id.layout_pressure_setting);
        dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);
        ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);
        tempText = findViewById(R.id.txt_temp_setting);
        timeText = findViewById(R.id.txt_time_setting);
        precipitationText = findViewById(R.id.txt_precipitation_setting);
        windSpeedText = findViewById(R.id.txt_wind_speed_setting);
        pressureText = findViewById(R.id.txt_pressure_setting);
        scrollView = findViewById(R.id.setting_scroll);
        toolbar = findViewById(R.id.toolbar);
        mainView = findViewById(R.id.main_view);
        statusBarOverlay = findViewById(R.id.status_bar_overlay);

        // Turning lock screen on without location permission starts a permission request, and
        // onActivityResult unchecks the toggle if permission is still missing. The flag is written
        // into settings right away, before any answer arrives.
        lockScreenToggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked && !PermissionHelper.getInstance().hasLocationPermission(SettingActivity.this)) {
                            RuntimePermissions.requestLocationPermission(SettingActivity.this);
                        }
                        settings.isLockScreen = isChecked;
                    }
                });
        dailyNotificationToggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Touching either notification toggle closes any open dropdown before the
                        // new state is recorded.
                        dismissDropdowns();
                        settings.isDailyNotification = isChecked;
                    }
                });

        ongoingNotificationToggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        dismissDropdowns();
                        settings.isOngoingNotification = isChecked;
                    }
                });

        // Clickability is decided once, at creation. Done repeats the check before it touches any
        // alarm.
        if (notificationChecker.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);

        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens MainActivity and then writes every setting. KEY_REMEMBER set to true is
                // what makes later launches skip this screen through openMainIfRemembered.
                final Intent intent = new Intent(getContext(),
                        MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_anim,
                        R.anim.exit_anim);
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", String.valueOf(true), getCurrentActivity());
                // The whole object is also stored under KEY_SETTINGS. loadSettings, however, reads
                // only the per-field keys that follow.
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
                // Time format, distance, temperature and daily notification are saved as strings,
                // matching the string reads in loadSettings, while lock screen and ongoing go
                // through the boolean store read by getBooleanSPR. Each key must use the same
                // store on both sides.
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", settings.isDistanceKm + "", getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getCurrentActivity());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                // KEY_CURRENT_LOCATION is written as true on every Done, whatever was chosen on
                // this screen.
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                // Unit codes are saved as ints under the same keys loadSettings reads. There,
                // pressure defaults to 1 and the others default to 0.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingActivity.this);
                // Alarms are changed only when notifications are enabled. Otherwise each of the
                // two blocks shows the same toast, so the message can appear twice, and existing
                // alarms stay as they were.
                if (notificationChecker.isNotificationEnabled()) {


                    if (settings.isDailyNotification) {
                        scheduleDailyAlarms();
                    } else {
                        cancelDailyAlarms();
                    }
                } else {
                    Toast.makeText(getContext(),
                            R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                if (notificationChecker.isNotificationEnabled()) {
                    if (settings.isOngoingNotification) {
                        startOngoingNotification();
                    } else {
                        cancelOngoingNotification();
                    }
                } else {
                    Toast.makeText(getContext(),
                            R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                AdPlacements.WeatherCacheRefresher.refresh();
                AdPlacements.ForecastRefresher.refresh();
                AdPlacements.RadarRefresher.refresh();
                // Finishing after MainActivity starts removes this screen from the back stack, so
                // going back from main does not return here.
                finish();
                overridePendingTransition(R.anim.left_to_right_anim,
                        R.anim.right_to_left_anim);
            }
        });
        // The container every dropdown is shown in. It is made visible before any row can open
        // one.
        tooltipLayout = findViewById(R.id.popup_parrent);
        tooltipLayout.setVisibility(View.VISIBLE);
        // Each row acts as a toggle. A tap opens its dropdown after closing any other, and a tap
        // while it is open removes it and clears its field. The four rows below follow the same
        // pattern.
        tempLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (tempTooltip == null) {
                            dismissDropdowns();
                            showTemperatureDropdown();
                        } else {
                            tempTooltip.remove();
                            tempTooltip = null;
                        }

                    }
                });
        timeLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (timeTooltip == null) {
                            dismissDropdowns();
                            showTimeFormatDropdown();
                        } else {
                            timeTooltip.remove();
                            timeTooltip = null;
                        }
                    }
                });
        precipitationLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (precipitationTooltip == null) {
                            dismissDropdowns();
                            showPrecipitationDropdown();
                        } else {
                            precipitationTooltip.remove();
                            precipitationTooltip = null;
                        }
                    }
                });
        windSpeedLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (windSpeedTooltip == null) {
                            dismissDropdowns();
                            showWindSpeedDropdown();
                        } else {
                            windSpeedTooltip.remove();
                            windSpeedTooltip = null;
                        }
                    }
                });
        pressureLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (pressureTooltip == null) {
                            dismissDropdowns();
                            showPressureDropdown();
                        } else {
                            pressureTooltip.remove();
                            pressureTooltip = null;
                        }
                    }
                });
        // A tap on blank space, or any scroll of the settings list, closes whatever dropdown is
        // open.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDropdowns();
            }
        });
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                dismissDropdowns();
            }
        });
        // Runs after all listeners are attached. The setChecked calls in loadSettings therefore
        // fire them when a state changes, writing the same values into settings and calling
        // dismissDropdowns while nothing is open yet.
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts location detection on every resume, including the return from a permission
        // request.
        new LocationFetcher(this).detectLocation(this);
    }

    // Alarms at the saved notification times (6, 12 and 18 o'clock by default), sharing a
    // randomized minute and second
    private void scheduleDailyAlarms() {
        // The minute is the saved one plus 6 plus 0..4, at most 59, and the second is 0..58,
        // shared by all three alarms. For example, the default times with nextInt(5)=3 and
        // nextInt(59)=40 give 06:09:40, 12:09:40 and 18:09:40.
        int minute = Math.min(59, PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0) + 6 + new Random().nextInt(5));
        int second = new Random().nextInt(59);
        // Request codes 111, 112 and 113 keep the three alarms as separate pending intents.
        // cancelDailyAlarms must use the same three codes to remove them.
        scheduleAlarm(111, PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6), minute, second);
        scheduleAlarm(112, PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12), minute, second);
        scheduleAlarm(113, PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18), minute, second);
    }

    /**
     * Wraps one alarm slot that starts AlarmService with the slot hour as HOUR_OF_DAY.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same code, so pressing Done
     * again reschedules the slot rather than adding a second one.
     */
    private void scheduleAlarm(int alarmId, int hour, int minute, int second) {
        Intent notificationIntent = new Intent(getContext(), AlarmService.class);
        notificationIntent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, alarmId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Only hour, minute and second are set; a time already past today moves to tomorrow.
        Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmStartTime.set(Calendar.MINUTE, minute);
        alarmStartTime.set(Calendar.SECOND, second);
        // For example, at 14:00 the 12:09:40 slot has already passed today, so it first fires
        // tomorrow at 12:09:40, while the 18:09:40 slot still fires today.
        if (alarmStartTime.before(Calendar.getInstance())) alarmStartTime.add(Calendar.DAY_OF_YEAR, 1);
        // RTC_WAKEUP wakes the device at the trigger time, and the alarm then repeats every
        // INTERVAL_DAY after the first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Rebuilds the AlarmService target with the three request codes used by scheduleDailyAlarms.
     * Extras are not part of intent matching, so the missing HOUR_OF_DAY does not stop the cancel
     * from matching the scheduled alarms.
     */
    private void cancelDailyAlarms() {
        Intent notificationIntent = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 111, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));

    }

    /**
     * Request code 0 and the NotificationService target must match startOngoingNotification for
     * this cancel to remove the repeating alarm.
     */
    private void cancelOngoingNotification() {
        Intent notificationIntent = new Intent(getContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * The start time is the current moment, so NotificationService is started right away and then
     * every half hour through the same pending intent.
     */
    private void startOngoingNotification() {
        Intent notificationIntent = new Intent(getContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar alarmStartTime = Calendar.getInstance();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
    }

    /**
     * Removes each open dropdown and nulls its field. Fields that are already null are skipped, so
     * it can be called at any time.
     */
    private void dismissDropdowns() {
        if (tempTooltip != null) {
            tempTooltip.remove();
            tempTooltip = null;
        }
        if (timeTooltip != null) {
            timeTooltip.remove();
            timeTooltip = null;
        }
        if (precipitationTooltip != null) {
            precipitationTooltip.remove();
            precipitationTooltip = null;
        }
        if (windSpeedTooltip != null) {
            windSpeedTooltip.remove();
            windSpeedTooltip = null;
        }
        if (pressureTooltip != null) {
            pressureTooltip.remove();
            pressureTooltip = null;
        }
    }

    /**
     * Returns true when KEY_REMEMBER parses as true. In that case it starts MainActivity in a
     * cleared task and finishes this screen. Any other stored text, null included, gives false and
     * requests location permission instead. A KEY_LOCATION_WIDGET extra from the launching intent
     * is forwarded to MainActivity together with KEY_HAS_WIDGET set to true.
     */
    private boolean openMainIfRemembered() {
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (isRemember) {
            Intent main = new Intent(this, MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                main.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                main.putExtra("KEY_HAS_WIDGET", true);
            }
            main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(main);
            finish();
            overridePendingTransition(R.anim.left_to_right_anim,
                    R.anim.right_to_left_anim);
        } else RuntimePermissions.requestLocationPermission(getContext());
        return isRemember;
    }

    /**
     * Each block reads one preference, shows its label and copies the value into settings. Done
     * therefore saves exactly what was loaded unless the user changes it.
     */
    private void loadSettings() {
        // Boolean.parseBoolean gives true only for the text "true" in any letter case, so a
        // missing or other value loads as C.
        Boolean temp = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        tempText.setText(temp ? getString(R.string.F) : getString(R.string.C));
        settings.isTemperatureF = temp;

        Boolean time = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
        timeText.setText(time ? getString(R.string.TwelveHour) : getString(R.string.TwentyFourHour));
        settings.isTimeFormat12 = time;
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0);
        // A value of 0 shows mm_str and any other value shows inch_str, while settings keeps the
        // raw number even when it is outside 0 and 1.
        precipitationText.setText(precipitationUnit == 0 ? getString(R.string.mm_str) : getString(R.string.inch_str));
        settings.precipitationUnit = precipitationUnit;

        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0);
        // A value of 1 shows distance_mi, 2 shows distance_mpers, and 0 or any other value shows
        // distance_km. The default is 0.
        String windSpeed = windSpeedUnit == 1 ? getString(R.string.distance_mi) :
                windSpeedUnit == 2 ? getString(R.string.distance_mpers) : getString(R.string.distance_km);
        windSpeedText.setText(windSpeed);
        settings.windSpeedUnit = windSpeedUnit;

        // Defaults to 1 when unset. Values 0 to 3 map to mmhg_str, hpa_str, atm_str and mbar_str,
        // and any other value also shows hpa_str while settings keeps the raw number.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this, 1);
        String pressure = pressureUnit == 0 ? getString(R.string.mmhg_str) :
                pressureUnit == 1 ? getString(R.string.hpa_str) :
                        pressureUnit == 2 ? getString(R.string.atm_str) :
                                pressureUnit == 3 ? getString(R.string.mbar_str) : getString(R.string.hpa_str);
        pressureText.setText(pressure);
        settings.pressureUnit = pressureUnit;

        Boolean isDaily = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        dailyNotificationToggle.setChecked(isDaily);
        settings.isDailyNotification = isDaily;

        // Ongoing notification and lock screen use the boolean store, unlike daily notification
        // above, which is read as a string.
        Boolean isOngoing = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        ongoingNotificationToggle.setChecked(isOngoing);
        settings.isOngoingNotification = isOngoing;

        Boolean isLock = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        lockScreenToggle.setChecked(isLock);
        settings.isLockScreen = isLock;

        // The resetting variant hides three sections, sizes the overlay to the status bar height
        // and shows a toolbar whose navigation goes through onBackPressed, which saves nothing.
        // The first-run variant pads the main view's top by the status bar height instead. Both
        // variants pad the bottom by the navigation bar height.
        if (isResetting) {
            findViewById(R.id.ll_lockscreen).setVisibility(View.GONE);
            findViewById(R.id.ll_nottif_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_status_bar_setting).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
            layoutParams.height = DisplayUtils.getStatusBarHeight(this);
            statusBarOverlay.setLayoutParams(layoutParams);
            mainView.setPadding(0, 0, 0, DisplayUtils.getNavigationBarHeight(this));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        } else
            mainView.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, DisplayUtils.getNavigationBarHeight(this));

    }

    /**
     * Builds a vertical list of three options whose codes 0, 1 and 2 match the labels loadSettings
     * shows for those values. Picking one updates the row text and settings and then closes the
     * tooltip.
     */
    private void showWindSpeedDropdown() {
        LinearLayout contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        final TextView km = new TextView(this);
        km.setText(getString(R.string.distance_km));
        km.setTextColor(Color.parseColor("#E91E63"));
        km.setPadding(50, 10, 50, 10);
        contentView.addView(km);
        km.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                windSpeedText.setText(km.getText());
                settings.windSpeedUnit = 0;

                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });
        TextView miles = new TextView(this);
        miles.setText(getString(R.string.distance_mi));
        miles.setTextColor(Color.parseColor("#E91E63"));
        contentView.addView(miles);
        miles.setPadding(50, 10, 50, 10);
        miles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(miles.getText());
                settings.windSpeedUnit = 1;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        final TextView metersPerSecondView = new TextView(this);
        metersPerSecondView.setText(getString(R.string.distance_mpers));
        metersPerSecondView.setTextColor(Color.parseColor("#E91E63"));
        contentView.addView(metersPerSecondView);
        metersPerSecondView.setPadding(50, 10, 50, 10);
        metersPerSecondView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(metersPerSecondView.getText());
                settings.windSpeedUnit = 2;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });
        ToolTip builder = new ToolTip();
        builder.withContentView(contentView);
        // The returned view must be kept in the field so that row taps and dismissDropdowns can
        // remove it. The listener lets a tap on the tooltip itself clear the field.
        windSpeedTooltip = tooltipLayout.showToolTipForView(builder, findViewById(R.id.img_wind_speed_dropdown));
        windSpeedTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Four options whose codes 0 to 3 match the pressure labels in loadSettings. They use a
     * different text color from the other dropdowns.
     */
    private void showPressureDropdown() {
        LinearLayout contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        final TextView mmHg = new TextView(this);
        mmHg.setText(getString(R.string.mmhg_str));
        mmHg.setTextColor(Color.parseColor("#353535"));
        mmHg.setPadding(50, 10, 50, 10);
        contentView.addView(mmHg);
        mmHg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pressureText.setText(mmHg.getText());
                settings.pressureUnit = 0;

                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });
        TextView hpaView = new TextView(this);
        hpaView.setText(getString(R.string.hpa_str));
        hpaView.setTextColor(Color.parseColor("#353535"));
        contentView.addView(hpaView);
        hpaView.setPadding(50, 10, 50, 10);
        hpaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(hpaView.getText());
                settings.pressureUnit = 1;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView atm = new TextView(this);
        atm.setText(getString(R.string.atm_str));
        atm.setTextColor(Color.parseColor("#353535"));
        contentView.addView(atm);
        atm.setPadding(50, 10, 50, 10);
        atm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(atm.getText());
                settings.pressureUnit = 2;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        TextView mbar = new TextView(this);
        mbar.setText(getString(R.string.mbar_str));
        mbar.setTextColor(Color.parseColor("#353535"));
        contentView.addView(mbar);
        mbar.setPadding(50, 10, 50, 10);
        mbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(mbar.getText());
                settings.pressureUnit = 3;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });
        ToolTip builder = new ToolTip();
        builder.withContentView(contentView);
        pressureTooltip = tooltipLayout.showToolTipForView(builder, findViewById(R.id.img_pressure_dropdown));
        pressureTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Two options that set isTimeFormat12 to true or false. Done saves the choice as the
     * KEY_FORMAT_TIME_12H string that loadSettings reads back.
     */
    private void showTimeFormatDropdown() {
        LinearLayout contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        final TextView twelveView = new TextView(this);
        twelveView.setText(getString(R.string.TwelveHour));
        twelveView.setTextColor(Color.parseColor("#E91E63"));
        twelveView.setPadding(50, 10, 50, 10);
        contentView.addView(twelveView);
        twelveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                timeText.setText(twelveView.getText());
                settings.isTimeFormat12 = true;
                if (timeTooltip != null) {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });
        TextView twentyFourView = new TextView(this);
        twentyFourView.setText(getString(R.string.TwentyFourHour));
        twentyFourView.setTextColor(Color.parseColor("#E91E63"));
        contentView.addView(twentyFourView);
        twentyFourView.setPadding(50, 10, 50, 10);
        twentyFourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeText.setText(twentyFourView.getText());
                settings.isTimeFormat12 = false;
                if (timeTooltip != null) {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });
        ToolTip builder = new ToolTip();
        builder.withContentView(contentView);
        timeTooltip = tooltipLayout.showToolTipForView(builder, findViewById(R.id.img_time_dropdown));
        timeTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * The options set code 0 for mm_str and 1 for inch_str, the same codes loadSettings maps back
     * to these labels.
     */
    private void showPrecipitationDropdown() {
        LinearLayout contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        final TextView mmView = new TextView(this);
        mmView.setText(getString(R.string.mm_str));
        mmView.setTextColor(Color.parseColor("#E91E63"));
        mmView.setPadding(50, 10, 50, 10);
        contentView.addView(mmView);
        mmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                precipitationText.setText(mmView.getText());
                settings.precipitationUnit = 0;
                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });
        TextView inchView = new TextView(this);
        inchView.setText(getString(R.string.inch_str));
        inchView.setTextColor(Color.parseColor("#E91E63"));
        contentView.addView(inchView);
        inchView.setPadding(50, 10, 50, 10);
        inchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                precipitationText.setText(inchView.getText());
                settings.precipitationUnit = 1;
                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });
        ToolTip builder = new ToolTip();
        builder.withContentView(contentView);
        precipitationTooltip = tooltipLayout.showToolTipForView(builder, findViewById(R.id.img_precipitation_dropdown));
        precipitationTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * The C option sets isTemperatureF to false and the F option sets it to true. Done saves the
     * choice as the KEY_FAHRENHEIT_TEMPERATURE string.
     */
    private void showTemperatureDropdown() {
        LinearLayout contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        final TextView celsiusView = new TextView(this);
        celsiusView.setText(getString(R.string.C));
        celsiusView.setTextColor(Color.parseColor("#E91E63"));
        celsiusView.setPadding(50, 10, 50, 10);
        contentView.addView(celsiusView);
        celsiusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tempText.setText(celsiusView.getText());
                settings.isTemperatureF = false;
                if (tempTooltip != null) {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });
        TextView fahrenheitView = new TextView(this);
        fahrenheitView.setText(getString(R.string.F));
        fahrenheitView.setTextColor(Color.parseColor("#E91E63"));
        contentView.addView(fahrenheitView);
        fahrenheitView.setPadding(50, 10, 50, 10);
        fahrenheitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempText.setText(fahrenheitView.getText());
                settings.isTemperatureF = true;
                if (tempTooltip != null) {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });
        ToolTip builder = new ToolTip();
        builder.withContentView(contentView);
        tempTooltip = tooltipLayout.showToolTipForView(builder, findViewById(R.id.img_temp_dropdown));
        tempTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Runs the base hook, then finishes this screen with the same back slide animation. No
     * settings are saved on this path.
     */
    @Override
    protected synchronized void finishActivity() {
        super.finishActivity();
        finish();
        overridePendingTransition(R.anim.left_to_right_anim,
                R.anim.right_to_left_anim);

    }

    @Override
    public void onSuccess(RequestType currentRequest, String response, String urlString) {
        super.onSuccess(currentRequest, response, urlString);
        if (currentRequest.equals(RequestType.CURRENT_LOCATION_IP)) {
            String countryCode = null;
            if (response.contains("country_code")) {
                try {
                    JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                    LocationNetwork network = new Gson().fromJson(jsonObject, new TypeToken<LocationNetwork>() {
                    }.getType());
                    countryCode = network.country_code;
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onToolTipViewClicked(ToolTipView tooltip) {
        // Matches the tapped tooltip by identity against the five fields and clears only the first
        // match. This keeps the null-means-closed rule when a tooltip is tapped directly. A
        // tooltip held by none of the fields changes nothing.
        if (tempTooltip == tooltip) tempTooltip = null;
        else if (timeTooltip == tooltip) timeTooltip = null;
        else if (precipitationTooltip == tooltip) precipitationTooltip = null;
        else if (windSpeedTooltip == tooltip) windSpeedTooltip = null;
        else if (pressureTooltip == tooltip) pressureTooltip = null;

    }

}
