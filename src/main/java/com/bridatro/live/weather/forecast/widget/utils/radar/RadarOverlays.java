/*
 * Resolves a radar type string to its index in the parallel TYPES and TITLES arrays. From that
 * index it gets the title, the overlay key and the units query. Because indexOf matches without
 * regard to case and returns 0 when nothing matches, every lookup falls back to rain instead of
 * throwing. The units come from the same preferences the forecast screens use.
 */
package com.bridatro.live.weather.forecast.widget.utils.radar;

import android.content.Context;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;

/**
 * The radar's map layers: each type is a Windy overlay key, shown under its title and in the units
 * the user chose. An unknown or empty type stands for the default one.
 */
public class RadarOverlays {
    public static final String DEFAULT_TYPE = "rain";
    /**
     * TYPES and TITLES are parallel: entry i of one goes with entry i of the other.
     * RadarTypeLoader walks both by index, so they must keep the same length and order.
     */
    static final String[] TYPES = {"rain", "wind", "temp", "clouds", "pressure", "rh"};
    static final int[] TITLES = {R.string.radar_rain, R.string.radar_wind, R.string.radar_temp,
            R.string.radar_clouds, R.string.radar_pressure, R.string.radar_humidity};

    public static String getTitle(Context context, String type) {
        return context.getString(TITLES[indexOf(type)]);
    }

    public static String getOverlayKey(String type) {
        return TYPES[indexOf(type)];
    }

    public static String getOverlayName(String type) {
        return getOverlayKey(type);
    }

    /** With no type saved yet, the default one is saved. */
    public static void prepareOverlay(Context context, String type) {
        if (type == null || type.isEmpty()) {
            // Writes the default as the saved type; a non-empty type is left unchecked.
            PreferenceHelper.setRadarType(context, DEFAULT_TYPE);
        }
    }

    /** The Windy metric for the type in the user's units, or "" where the overlay has one only. */
    public static String getMetric(Context context, String type) {
        // Switches on the resolved key, so "TEMP" works like "temp" and an unknown type is treated
        // as rain.
        switch (getOverlayKey(type)) {
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                int wind = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                // An unset value means km/h; any value other than 0 or 1 gives m/s, as in
                // formatWindSpeed.
                return wind == 0 ? "km/h" : wind == 1 ? "mph" : "m/s";
            case "rain":
                // An unset value, 0, gives mm. Any other value gives inches.
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "mm" : "in";
            case "pressure":
                // This default is 1, so an unset value gives hPa. Only 0 gives mmHg, and every
                // other unit shows hPa.
                return PreferenceHelper.getIntSPR("key_pressure_unit", context, 1) == 0 ? "mmHg" : "hPa";
            default:
                return "";
        }
    }

    public static String getOverlayParams(Context context, String type) {
        String metric = getMetric(context, type);
        // Wind with default units gives "&metric=km/h". Clouds and humidity give "".
        return metric.isEmpty() ? "" : "&metric=" + metric;
    }

    static int indexOf(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            // equalsIgnoreCase(null) is false, so a null type falls through to 0.
            if (TYPES[i].equalsIgnoreCase(type)) {
                return i;
            }
        }
        return 0;
    }
}
