/*
 * Reports which radar type the user tapped in the drop menu.
 */
package com.bridatro.live.weather.forecast.widget.activities.radar.dropmenu;

import com.bridatro.live.weather.forecast.widget.models.radar.RadarType;

public interface DropMenuListener {
    void onRadarTypeSelected(RadarType radarType);
}
