/*
 * Checks the daily news card from start to end. On the home page for a saved place, the
 * overlay-permission prompt sends the user to the system screen. Granting it and passing the
 * result back schedules an alarm. Firing that alarm's PendingIntent while the home activity is
 * stopped starts DailyNewsDIalogActivity. The card draws into its own window through
 * WindowManager, so the test finds it among every window there. The second test skips the UI: it
 * schedules the alarm directly with overlays already allowed and checks that the same activity
 * starts.
 */
package com.bridatro.live.weather.forecast.widget;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.news.DailyNewsDIalogActivity;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NewsCardJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void grantedPromptSetsTheAlarmWhoseCardShowsWithTheAppInTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No current-location flag is set, so the home page shows this saved place.
        Preference.addDataBase(app, RelayRule.place("Paris, France", 48.8566, 2.3522));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        RelayRule.homePage(home.get(), "Paris, France");
        RelayRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The prompt starts the system screen for a result, so the answer comes back through
        // receiveResult.
        Intent grant = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        // Overlays are allowed before the result is delivered, so the result handler finds the
        // permission granted.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(home.get()).receiveResult(grant, Activity.RESULT_OK, null);
        // Stopping the home activity puts the app in the background before the alarm fires.
        home.pause().stop();

        // Sending the alarm's PendingIntent does what the system would do when the alarm goes off.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        // peek does not remove the intent from the queue, so the get on the next line still finds
        // it.
        RelayRule.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(DailyNewsDIalogActivity.class.getName(), card.getComponent().getClassName());
        DailyNewsDIalogActivity activity = Robolectric.buildActivity(DailyNewsDIalogActivity.class, card).setup().get();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
        // get() throws NoSuchElementException if no window holds the card container.
        View view = windows.getViews().stream().filter(window -> window.findViewById(R.id.container_weather_news) != null)
                .findFirst().get();
        assertEquals("Paris, France", text(view, R.id.tv_address_name));
        assertTrue(text(view, R.id.tvTemperature).matches("-?\\d+"));
        // The rain chance ends in a number followed by a percent sign, such as "Rain 40%".
        assertTrue(text(view, R.id.tv_rain_probability).matches(".*\\d+%"));

        view.findViewById(R.id.tv_link_app_settings).performClick();
        assertEquals("OPEN_APP_SETTINGS", shadowOf(activity).getNextStartedActivity().getStringExtra("OPEN_APP_SETTINGS"));
        view.findViewById(R.id.btn_more_details).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the details both launches MainActivity and finishes the card.
        assertTrue(activity.isFinishing());
    }

    /** A process that the alarm starts: a sandbox of its own, which no other test shares, so the app's state is new. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void alarmInANewProcessStartsTheCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        Preference.addDataBase(app, RelayRule.place("Paris, France", 48.8566, 2.3522));
        // Overlays are allowed before the alarm is scheduled, in case scheduling depends on that
        // permission.
        WeatherUtils.scheduleWeatherNews(app);

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        RelayRule.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DailyNewsDIalogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
