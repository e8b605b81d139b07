/*
 * Drives the radar path end to end on Robolectric. The home page loads the current place through
 * the local relay, and the radar row starts RadarActivity with that place's coordinates. Picking a
 * type from the drop menu both saves it and reapplies it to the embedded map. A second
 * RadarActivity built from the same intent then checks two things: the saved type is kept, and the
 * map hides while a page loads and shows again once the page has finished.
 */
package com.bridatro.live.weather.forecast.widget;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.activities.radar.RadarActivity;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadarJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void radarOpensForThePlaceAndAppliesTheChosenType() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, RuntimeEnvironment.getApplication());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RelayRule.homePage(home, "Lyon,France");
        home.findViewById(R.id.llWeatherRadar).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // The latitude extra must be the same value that opens the map URL below; 0 is only the
        // default for a missing extra.
        assertEquals(45.764, open.getDoubleExtra("ADDRESS_LAT", 0), 1e-9);

        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, open).setup().get();
        View screen = radar.getWindow().getDecorView();
        assertEquals("Lyon,France", text(screen, R.id.tv_address_radar));
        WebView map = radar.findViewById(R.id.web_view_radar);
        assertTrue(shadowOf(map).getLastLoadedUrl().startsWith("https://embed.windy.com/?45.764,4.8357,"));

        radar.findViewById(R.id.iv_drop_menu).performClick();
        RecyclerView types = radar.findViewById(R.id.rv_drop_menu);
        // Rows of the menu exist only after a layout pass on the main looper, so the holder at
        // position 1 is awaited before it is clicked.
        RelayRule.waitFor(() -> types.findViewHolderForAdapterPosition(1) != null);
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("wind", PreferenceHelper.getRadarType(radar));
        assertEquals("Wind", text(screen, R.id.tv_type_radar));
        // The type reaches the map through the last URL loaded into it, which must carry the wind
        // overlay call with km/h.
        assertTrue(shadowOf(map).getLastLoadedUrl().contains("W.overlays.wind.setMetric('km/h')"));

        RadarActivity again = Robolectric.buildActivity(RadarActivity.class, open).setup().get();
        WebView againMap = again.findViewById(R.id.web_view_radar);
        // The shadow WebView does not run client callbacks on its own, so onPageFinished is called
        // by hand. After it, the fresh map must carry the saved wind type again.
        shadowOf(againMap).getWebViewClient().onPageFinished(againMap, shadowOf(againMap).getLastLoadedUrl());
        assertTrue(shadowOf(againMap).getLastLoadedUrl().contains("W.overlays.wind.setMetric"));
        // The map may turn visible only after posted work runs, so the test waits instead of
        // asserting at once.
        RelayRule.waitFor(() -> againMap.getVisibility() == View.VISIBLE);
        shadowOf(againMap).getWebViewClient().onPageStarted(againMap, "https://embed.windy.com/", null);
        assertEquals(View.INVISIBLE, againMap.getVisibility());
        shadowOf(againMap).getWebViewClient().onPageFinished(againMap, "https://embed.windy.com/");
        RelayRule.waitFor(() -> againMap.getVisibility() == View.VISIBLE);
    }
}
