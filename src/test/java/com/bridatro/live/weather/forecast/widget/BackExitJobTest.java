/*
 * Follows the back key through each level of the main screen. The first press pops the hourly
 * details fragment, the second closes the open drawer, and the third, with nothing left to close,
 * shows the rate prompt, whose negative button finishes the activity. A second activity is then
 * launched with the stored launch count changed. Now back shows the exit dialog instead, and its
 * never-show-again box writes its preference as soon as it is ticked.
 */
package com.bridatro.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.chanel.lib.RateDialogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackExitJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    /**
     * Sends only ACTION_DOWN, the event onKeyDown handles, and then gives waitFor a single pass.
     */
    private static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The condition is true from the start, so this waits only for whatever waitFor does
        // before its first check.
        RelayRule.waitFor(() -> true);
    }

    @Test
    public void backClosesDetailsAndDrawerThenAsksBeforeLeaving() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the extra hours pushes exactly one back-stack entry, which the first back press
        // is expected to pop.
        RelayRule.homePage(activity, "Lyon,France").findViewById(R.id.llMoreHour).performClick();
        RelayRule.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        back(activity);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, but closing it is animated by a scroller. That
        // scroller only moves forward when computeScroll is called, so the wait below calls it on
        // every check.
        drawer.openDrawer(Gravity.START, false);
        back(activity);
        RelayRule.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.START);
        });

        back(activity);
        // With nothing left to close, the third back press shows the rate prompt.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RelayRule.waitFor(activity::isFinishing);

        // The count is stored before the second launch, so that launch reads it. With the count at
        // 3, back shows the exit dialog rather than the rate prompt.
        app.getSharedPreferences(RateDialogActivity.PREFS_NAME, 0).edit().putInt(RateDialogActivity.KEY_LAUNCH_COUNT, 3).apply();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(again);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // The preference is already true before the positive button is pressed, so ticking the box
        // alone writes it.
        assertTrue(app.getSharedPreferences("com.bridatro.live.weather.forecast.widget.EXIT_APP_PREF", 0).getBoolean("EXIT_APP_SEL", false));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RelayRule.waitFor(again::isFinishing);
        // Pressing the positive button both finishes the activity and closes the dialog.
        assertFalse(exit.isShowing());
    }
}
