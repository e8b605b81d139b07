package com.bridatro.live.weather.forecast.widget.models;

import android.content.Context;

import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Precipitation units.
 */
public enum Precipitation {
    mm("mm"),
    in("in");

    /**
     * value is the raw unit code; getList returns display labels instead.
     */
    protected String value;

    Precipitation(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }

    /**
     * Get a list of all units.
     *
     * @return List of all enums (in string form) from the provided context
     */
    public static List<String> getList(Context ctx) {
        // Labels follow values() order, so reordering constants changes each list position.
        List<String> list = new ArrayList<String>();
        for (Precipitation val : Precipitation.values()) {
            list.add(WeatherUtils.getUnitLabel(ctx, val));
        }
        return list;
    }
}
