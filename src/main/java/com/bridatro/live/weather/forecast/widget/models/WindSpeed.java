package com.bridatro.live.weather.forecast.widget.models;

import android.content.Context;

import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wind speed units.
 */
public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    /**
     * value is the raw unit code, identical to the constant name.
     */
    protected String value;

    WindSpeed(String val) {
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
        // Labels follow values() order, so reordering or inserting constants changes each list
        // position.
        List<String> list = new ArrayList<String>();
        for (WindSpeed val : WindSpeed.values()) {
            list.add(WeatherUtils.getUnitLabel(ctx, val));
        }
        return list;
    }


}
