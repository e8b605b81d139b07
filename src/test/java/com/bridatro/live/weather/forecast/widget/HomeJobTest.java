package com.bridatro.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h1400dp")
public class HomeJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void currentPlaceShowsItsForecast() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tvTitle);
        RelayRule.waitFor(() -> title.getText().toString().equals("Lyon,France"));
        RelayRule.waitFor(() -> {
            TextView temperature = activity.findViewById(R.id.pager).findViewById(R.id.tvTemperature);
            return temperature != null && temperature.getText().length() > 0;
        });
        for (int i = 0; i < 20; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); try { Thread.sleep(50);} catch (Exception e) {} }
        Shot.take(activity.getWindow().getDecorView(), "home");
    }
}
