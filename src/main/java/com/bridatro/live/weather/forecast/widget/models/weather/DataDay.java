/*
 * Extends the current-conditions data point with the fields that only a day has. They have no
 * setters, so whatever deserializes the forecast fills them, and callers read them through the
 * getters.
 */
package com.bridatro.live.weather.forecast.widget.models.weather;

/**
 * One day of a Dark Sky forecast: a data point with the day's sun times and temperature range
 * (°F; times in epoch seconds).
 */
public class DataDay extends Currently {
    private long sunriseTime;
    private long sunsetTime;
    private double temperatureMin;
    private double temperatureMax;
    /**
     * A day has an apparent maximum but no apparent minimum.
     */
    private double apparentTemperatureMax;

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }
}
