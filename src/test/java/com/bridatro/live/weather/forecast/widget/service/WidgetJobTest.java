/*
 * Checks both home-screen widget providers through Robolectric's shadow AppWidgetManager. With no
 * place saved, a WidgetProvider widget draws its empty view, which opens SettingActivity when
 * tapped. With Paris and Tokyo saved, a WidgetProviderTrans widget shows its refresh animation.
 * Running WidgetTransService with a refresh request for the widget's stored address id then fills
 * in temperature, address, time and summary. The refresh button brings the animation back, and
 * next and previous move the widget's stored place to Tokyo and back to Paris.
 */
package com.bridatro.live.weather.forecast.widget.service;

import static com.bridatro.live.weather.forecast.widget.RelayRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.RelayRule;
import com.bridatro.live.weather.forecast.widget.activities.SettingActivity;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetProvider;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetLocationManager;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetProviderTrans;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetStateStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void widgetsShowTheirPlaceRefreshAndStepThroughPlaces() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int empty = widgets.createWidget(WidgetProvider.class, R.layout.view_widget);
        // getViewFor is called inside each wait, so every poll reads the widget's latest view.
        RelayRule.waitFor(() -> widgets.getViewFor(empty).findViewById(R.id.ll_widget_empty) != null);
        widgets.getViewFor(empty).findViewById(R.id.ll_widget_empty).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Preference.addDataBase(app, RelayRule.place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(app, RelayRule.place("Tokyo, Japan", 35.6762, 139.6503));
        // The checks below expect this widget to start on Paris, the first place saved.
        int id = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        RelayRule.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE);
        // The address id is read from WidgetStateStore rather than written out, so the refresh
        // targets whichever place the widget picked.
        Intent work = new Intent().putExtra(WidgetLocationManager.WIDGET_REFRESH, true)
                .putExtra(WidgetLocationManager.ADDRESS_ENTITY_ID, WidgetStateStore.getAddressId(app, id));
        // onHandleWork is called directly, so the job runs now on the test thread instead of being
        // enqueued.
        Robolectric.setupService(WidgetTransService.class).onHandleWork(work);
        // Waits for a bare integer such as "18" or "-2".
        RelayRule.waitFor(() -> text(widgets.getViewFor(id), R.id.tv_temperature_widget).matches("-?\\d+"));
        assertEquals("Paris, France", text(widgets.getViewFor(id), R.id.tv_address_widget));
        assertTrue(text(widgets.getViewFor(id), R.id.tv_date_time).matches("\\d\\d:\\d\\d"));
        // More than two characters rules out a two-character placeholder such as "--".
        assertTrue(text(widgets.getViewFor(id), R.id.tv_summary_widget).length() > 2);
        widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
        RelayRule.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE);

        widgets.getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        // Tokyo's address field is expected to read "--" here, while the stored id already holds
        // Tokyo's coordinates.
        RelayRule.waitFor(() -> text(widgets.getViewFor(id), R.id.tv_address_widget).equals("--"));
        assertEquals("35.6762,139.6503", WidgetStateStore.getAddressId(app, id));
        widgets.getViewFor(id).findViewById(R.id.iv_previous_widget).performClick();
        RelayRule.waitFor(() -> text(widgets.getViewFor(id), R.id.tv_address_widget).equals("Paris, France"));
    }
}
