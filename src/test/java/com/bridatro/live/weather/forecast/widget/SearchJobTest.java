/*
 * Checks the location search screen against the relay. Typing lists matching cities, the search
 * action queries further, and picking a result stores the place and finishes with RESULT_OK.
 * Midway, the relay property is pointed at a socket that never answers, and the search must still
 * produce Lisbon. The property is then restored for the later steps, which need the relay.
 */
package com.bridatro.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.bridatro.live.weather.forecast.widget.activities.SearchLocationActivity;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.models.location.Address;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    @Rule
    public RelayRule relay = new RelayRule();

    @Test
    public void typingSearchesBundledCitiesAndSearchAsksTheGeocoder() throws IOException, InterruptedException {
        SearchLocationActivity activity = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        EditText search = activity.findViewById(R.id.et_search_location);
        ListView results = activity.findViewById(R.id.lv_search_location);

        search.setText("stock");
        // The list updates through main-looper work, so the test waits for exactly one match
        // before reading it.
        RelayRule.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        assertEquals("Stockholm, Sweden", ((Address) results.getAdapter().getItem(0)).getFormatted_address());

        // The socket is bound with a backlog of one and never accepted, so a request to it gets no
        // reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String relayUrl = System.getProperty("weather.relay.url");
            System.setProperty("weather.relay.url", "http://127.0.0.1:" + silent.getLocalPort() + "/api.php");
            search.setText("Lisbon");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // The real sleep gives the search's background request time to start before the looper
            // is run.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            // Advancing the clock ten seconds runs any main-thread work posted with a delay of up
            // to that long.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            RelayRule.waitFor(() -> results.getAdapter().getCount() == 1
                    && ((Address) results.getAdapter().getItem(0)).getFormatted_address().equals("Lisbon, Portugal"));
            // This restore runs only on the passing path; the rule sets the property afresh before
            // the next test anyway.
            System.setProperty("weather.relay.url", relayUrl);
        }

        // The trailing space must not stop the text from matching Mumbai.
        search.setText("Mu ");
        RelayRule.waitFor(() -> results.getAdapter().getCount() == 1
                && ((Address) results.getAdapter().getItem(0)).getFormatted_address().equals("Mumbai, India"));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search action must add a second entry to the one that typing found.
        RelayRule.waitFor(() -> results.getAdapter().getCount() == 2);

        search.setText("Marseille");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RelayRule.waitFor(() -> results.getAdapter().getCount() == 1
                && ((Address) results.getAdapter().getItem(0)).getFormatted_address().equals("Marseille, France"));
        // getView builds a fresh row bound to the first item, so clicking it runs the same handler
        // as a tap in the list.
        results.getAdapter().getView(0, null, results).findViewById(R.id.ll_item_search).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen place is stored first in the saved list, together with its coordinates.
        assertEquals("Marseille, France", Preference.getAddressList(activity).get(0).getFormatted_address());
        assertEquals(43.2965, Preference.getAddressList(activity).get(0).getGeometry().getLocation().getLat(), 1e-9);
    }
}
