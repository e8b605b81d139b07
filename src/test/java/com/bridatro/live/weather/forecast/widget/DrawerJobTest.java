/*
 * Exercises each drawer control on the main screen. The three toggles change the unit, the time
 * format and the background flag, and the home page shows the first two right away. Each menu item
 * is tapped through tap(), which clears the activity's queue of started intents first, so the
 * intent it returns can only come from that click. The second test checks that the lock-screen
 * toggle asks for fine location. It also checks that turning on the daily alarm, after the morning
 * hour has been set to an hour ago, leaves all daily alarms in the future.
 */
package com.bridatro.live.weather.forecast.widget;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bridatro.live.weather.forecast.widget.activities.MyLocationActivity;
import com.bridatro.live.weather.forecast.widget.activities.NotificationSetting;
import com.bridatro.live.weather.forecast.widget.activities.SettingActivity;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {
    @Rule
    public RelayRule relay = new RelayRule();
    /**
     * Each test sets this before it calls tap().
     */
    private MainActivity activity;

    /**
     * Returns null when the click starts nothing, and the caller's assertion then fails with a
     * NullPointerException.
     */
    private Intent tap(int item) {
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.llNavigation).findViewById(item).performClick();
        RelayRule.waitFor(() -> true);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsReRenderAndOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        // Registers a package that can handle a plain-text ACTION_SEND, so a query for that kind
        // of intent finds an app.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = RelayRule.homePage(activity, "Lyon,France");
        String celsius = text(page, R.id.tvTemperature);

        activity.findViewById(R.id.tgTemperature).performClick();
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        assertEquals("°F", text(page, R.id.current_temp_unit_symbol));
        // The Celsius reading is converted here and compared with a tolerance of 1. For example,
        // 20 * 9 / 5.0 + 32 = 68.0, which rounds to 68. The multiplication is done with ints and
        // the division with doubles.
        assertEquals(Math.round(Integer.parseInt(celsius) * 9 / 5.0 + 32), Integer.parseInt(text(page, R.id.tvTemperature)), 1);
        activity.findViewById(R.id.tg_time_format_menu).performClick();
        // The 12-hour format looks like "07:05 PM".
        assertTrue(text(page, R.id.current_time_top).matches("\\d\\d:\\d\\d [AP]M"));
        activity.findViewById(R.id.tg_backround_by_weather).performClick();
        // The default passed in is true, so the check fails unless the toggle really stored false.
        assertFalse(PreferenceHelper.getBooleanSPR("key_auto_change_bg", app, true));

        assertEquals(MyLocationActivity.class.getName(), tap(R.id.llLocation).getComponent().getClassName());
        assertTrue(tap(R.id.llWeatherRadar).getComponent().getClassName().endsWith("RadarActivity"));
        // Sharing goes through a chooser, so only the action of the outer intent is checked.
        assertEquals(Intent.ACTION_CHOOSER, tap(R.id.llShare).getAction());
        assertEquals("market://details?id=" + app.getPackageName(), tap(R.id.llRate).getDataString());
        assertTrue(tap(R.id.llMoreApp).getDataString().startsWith("market://developer"));
        // Feedback and problem reports are also wrapped in a chooser. The intent inside, in
        // EXTRA_INTENT, is what carries ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) tap(R.id.llfeedback).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) tap(R.id.llReportProblem).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(Intent.ACTION_VIEW, tap(R.id.ll_website).getAction());
        assertEquals(NotificationSetting.class.getName(), tap(R.id.ll_notifi).getComponent().getClassName());
        Intent units = tap(R.id.ll_unit_settings);
        assertEquals(SettingActivity.class.getName(), units.getComponent().getClassName());
        // The units screen is opened with a flag that asks it to let the units be set again.
        assertTrue(units.getBooleanExtra("key_resetting_unit", false));

        activity.findViewById(R.id.llRemoveAds).performClick();
        MaterialDialog proPrompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        proPrompt.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the store page of the package whose name is the app's own
        // package name plus ".pro".
        assertEquals("market://details?id=" + app.getPackageName() + ".pro", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void lockToggleAsksForLocationAndDailyAlarmsLieAhead() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // With the morning hour set to an hour ago, today's time for it has already passed. The
        // check at the end therefore needs the alarm to have moved to a later time.
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", RelayRule.hourAgo(), app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RelayRule.waitFor(() -> true);
        // The previous request is saved so assertNotSame can show that the toggle made a new
        // request and did not just leave an earlier one in place.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        activity.findViewById(R.id.tg_lock_screen).performClick();
        assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.findViewById(R.id.tg_alarm).performClick();
        // Checks the alarms only after the toggle has been clicked on.
        RelayRule.assertDailyAlarmsAhead(activity);
    }
}
