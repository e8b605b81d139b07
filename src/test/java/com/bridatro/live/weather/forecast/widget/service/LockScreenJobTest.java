/*
 * Turns on the lock screen during setup and lets the home page cache Lyon's weather. It then makes
 * that cache outdated, so the lock screen has to fetch again. A screen-on broadcast must lead
 * ServiceLockScreen to start LockScreen, which adds two overlay views. Once its refresh ends, the
 * lock screen must show a fresh temperature and the place, and its unlock button must remove both
 * views.
 */
package com.bridatro.live.weather.forecast.widget.service;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.activities.SettingActivity;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.RelayRule;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import com.google.gson.reflect.TypeToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Type;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void lockScreenSetInSetupShowsFetchedWeatherOnScreenOnAndUnlockClosesIt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Allows drawing over other apps, which the overlay views need.
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setup.findViewById(R.id.tgLock_settings).performClick();
        setup.findViewById(R.id.tvDone).performClick();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RelayRule.homePage(home, "Lyon,France");
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        Type type = new TypeToken<WeatherEntity>() {
        }.getType();
        // The cached forecast is replaced by a copy three hours old at 212 °F, so showing
        // STALE_CELSIUS would mean the cache had been used as it is.
        PreferenceHelper.saveObjectSPR(RelayRule.stale((WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", type, app)),
                "KEY_ADD_DATABASE_WEATHER", app);

        // Created first so that the screen-on broadcast below reaches it.
        Robolectric.setupService(ServiceLockScreen.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        RelayRule.waitFor(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(started -> LockScreen.class.getName().equals(started.getComponent().getClassName())));
        // The shadow only records service starts, so LockScreen is set up by hand once its start
        // has been seen.
        LockScreen lockScreen = Robolectric.setupService(LockScreen.class);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) lockScreen.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlay = windows.getViews();
        // The last view added is taken as the screen, and the one before it as the touch blocker.
        View screen = overlay.get(overlay.size() - 1);
        View touchBlocker = overlay.get(overlay.size() - 2);
        SwipeRefreshLayout spinner = screen.findViewById(R.id.swipe_refresh_lock_screen);
        // The spinner stops only once the refresh has been handled, so the text is read after
        // that.
        RelayRule.waitFor(() -> !spinner.isRefreshing());
        assertTrue(text(screen, R.id.tv_temperature_lock).matches("-?\\d+°C"));
        assertNotEquals(RelayRule.STALE_CELSIUS, text(screen, R.id.tv_temperature_lock));
        assertEquals("Lyon,France", text(screen, R.id.tv_address_lock));

        screen.findViewById(R.id.iv_unlock).performClick();
        // Unlocking must remove both overlay views, not only the visible one.
        assertTrue(!windows.getViews().contains(screen));
        assertTrue(!windows.getViews().contains(touchBlocker));
    }
}
