/*
 * Starts the main screen while the active network is a disconnected Wi-Fi. The dialog shown during
 * setup must send the user to the Wi-Fi settings. The saved network info is then put back, and a
 * CONNECTIVITY_ACTION broadcast is sent so the app can see the change. After that the home page
 * for the current place must load, and the dialog must close on its own without the user pressing
 * anything.
 */
package com.bridatro.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void offlineOffersNetworkSettingsAndPagesLoadWhenItReturns() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info from before the test is kept so that connectivity can be restored later
        // in the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The offline dialog is already showing once setup() returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RelayRule.waitFor(() -> true);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Only the broadcast tells the app that the network is back, because changing the shadow
        // alone is silent.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RelayRule.homePage(activity, "Lyon,France");
        // The dialog is checked after the page has loaded, so closing it counts as part of coming
        // back online.
        assertFalse(dialog.isShowing());
    }
}
