/*
 * Contract the radar presenter calls: an MVP view plus settings, address and overlay-type
 * callbacks.
 */
package com.bridatro.live.weather.forecast.widget.activities.radar;

import com.bridatro.live.weather.forecast.widget.base.MvpView;
import com.bridatro.live.weather.forecast.widget.models.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {
    void onSettingsChanged(AppSettings settings);

    void onAddressChanged(String addressName);
}
