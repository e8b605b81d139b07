package com.bridatro.live.weather.forecast.widget.service;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.RelayRule;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void screenOnShowsTheWeatherOverlayAndUnlockClosesIt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RelayRule.homePage(home, "Lyon,France");
        home.findViewById(R.id.llNavigation).findViewById(R.id.tg_lock_screen).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        Robolectric.setupService(ServiceLockScreen.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        RelayRule.waitFor(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(started -> LockScreen.class.getName().equals(started.getComponent().getClassName())));
        LockScreen lockScreen = Robolectric.setupService(LockScreen.class);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) lockScreen.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlay = windows.getViews();
        View screen = overlay.get(overlay.size() - 1);
        RelayRule.waitFor(() -> screen.findViewById(R.id.tv_temperature_lock) != null);
        assertTrue(text(screen, R.id.tv_temperature_lock).matches("-?\\d+°C"));
        assertEquals("Lyon,France", text(screen, R.id.tv_address_lock));

        screen.findViewById(R.id.iv_unlock).performClick();
        assertTrue(!windows.getViews().contains(screen));
    }
}
