/*
 * Callback invoked when a radar overlay type is chosen.
 */
package com.bridatro.live.weather.forecast.widget.activities.radar;

import com.bridatro.live.weather.forecast.widget.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeChanged(RadarType radarType);
}
