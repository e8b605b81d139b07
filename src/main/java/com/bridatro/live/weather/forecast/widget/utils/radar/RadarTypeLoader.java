/*
 * Builds a new list on every call, with one RadarType per TYPES entry, paired by index with its
 * localized title from TITLES. Every type gets the same two drawables, one for its normal state
 * and one for its active state.
 */
package com.bridatro.live.weather.forecast.widget.utils.radar;

import android.content.Context;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar types the drop menu offers, in RadarOverlays' order.
 */
public class RadarTypeLoader {
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        for (int i = 0; i < RadarOverlays.TYPES.length; i++) {
            types.add(new RadarType(context.getString(RadarOverlays.TITLES[i]), RadarOverlays.TYPES[i],
                    R.drawable.ic_radar_type, R.drawable.ic_radar_type_active));
        }
        return types;
    }
}
