/*
 * Maps a weather condition key to the widget's background drawable resource.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import com.bridatro.live.weather.forecast.widget.R;

public class WeatherBackground {
    public static int getBackgroundResource(String weather_key) {

        if (weather_key == null) {
            return R.drawable.default_bg_widget;
        }

        int bg = R.drawable.default_bg_widget;
        // Matching is exact and case-sensitive, so unknown keys or other spellings such as "Rain"
        // or "partly_cloudy_day" fall through to the default background. A string switch throws on
        // null, which is why null is handled before it.
        switch (weather_key) {
            case "night":
                bg = R.drawable.night_widget_bg;
                break;
            case "cloudy":
                bg = R.drawable.cloudy_widget_bg;
                break;
            case "clear-day":
                bg = R.drawable.clear_day_widget_bg;
                break;
            case "clear-night":
                bg = R.drawable.clear_night_widget_bg;
                break;
            case "fog":
                bg = R.drawable.fog_widget_bg;
                break;
            case "wind":
                bg = R.drawable.wind_widget_bg;
                break;
            case "partly-cloudy-day":
                bg = R.drawable.partly_cloudy_day_widget_bg;
                break;
            case "partly-cloudy-night":
                bg = R.drawable.partly_cloudy_night_widget_bg;
                break;
            case "sleet":
                bg = R.drawable.sleet_widget_bg;
                break;
            case "snow":
                bg = R.drawable.snow_widget_bg;
                break;
            case "rain":
                bg = R.drawable.rain_widget_bg;
                break;
        }
        return bg;
    }
}
