/*
 * Reads and writes one int through PreferenceHelper under the key "POSITION", recording a location
 * position index.
 */
package com.bridatro.live.weather.forecast.widget.models;

import android.content.Context;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }
}
