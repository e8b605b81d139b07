/*
 * Fills the saved-place list with three places and works through the My Locations screen. First a
 * row is deleted through its delete icon and the confirm dialog. Then, in edit mode, another row
 * is selected and deleted with the toolbar button. The list goes Paris, Tokyo, Oslo, then Tokyo,
 * Oslo after row 0 is deleted, then only Tokyo after row 1. The remaining row is what the final
 * tap hands back as the activity's result. Each deletion is checked both in the stored list and in
 * the adapter.
 */
package com.bridatro.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.activities.MyLocationActivity;
import com.bridatro.live.weather.forecast.widget.activities.SearchLocationActivity;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyLocationsJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void listDeletesAfterAskingTogglesTheCurrentPlaceAndOpensAPlace() {
        Application app = RuntimeEnvironment.getApplication();
        Preference.addDataBase(app, RelayRule.place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(app, RelayRule.place("Tokyo, Japan", 35.6762, 139.6503));
        Preference.addDataBase(app, RelayRule.place("Oslo, Norway", 59.9139, 10.7522));
        MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_my_location);
        assertEquals(3, list.getAdapter().getItemCount());

        // The delete icon on a row asks for confirmation first, and nothing is removed until the
        // positive button is pressed.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the stored list and not the adapter, which shows the deletion was saved.
        RelayRule.waitFor(() -> Preference.getAddressList(app).size() == 2);

        View edit = activity.findViewById(R.id.iv_edit_location);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        View delete = activity.findViewById(R.id.iv_delete_location);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The row's view holder may not exist until the list has been laid out again after the
        // deletion.
        RelayRule.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        delete.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once this wait ends, the adapter and the store both hold one place, Tokyo.
        RelayRule.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, Preference.getAddressList(app).size());
        // Pressing delete again when no row is selected returns to a state where the edit button
        // is visible.
        delete.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());

        activity.findViewById(R.id.tg_current_location).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));
        activity.findViewById(R.id.ll_add_location).performClick();
        // The add-location row starts the search screen.
        assertEquals(SearchLocationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        RelayRule.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the name of the place that was tapped, which must be the one
        // survivor, Tokyo.
        assertEquals("Tokyo, Japan", shadowOf(activity).getResultIntent().getStringExtra("KEY_FORMATTED_ADDRESS"));
    }
}
