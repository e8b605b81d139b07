/*
 * Serializable value object for the current conditions. Every field is private with only a getter,
 * so nothing shown changes a reading after it is filled. The lock screen reads the temperature,
 * summary, icon, humidity and wind speed from it.
 */
package com.bridatro.live.weather.forecast.widget.models.weather;

import java.io.Serializable;

/**
 * A data point of a Dark Sky forecast, the current conditions (us units: °F, mph, inch, hPa; time in
 * epoch seconds).
 */
public class Currently implements Serializable {
    /**
     * Seconds, not milliseconds, so multiply by 1000 before passing it to Java time APIs.
     */
    private long time;
    private String summary;
    private String icon;
    /**
     * Fahrenheit. Callers convert it when the setting is Celsius, as the lock screen does.
     */
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    /**
     * A fraction, which the lock screen multiplies by 100 and rounds to show a percentage.
     */
    private double humidity;
    private double cloudCover;
    private double precipIntensity;
    private double precipProbability;
    private String precipType;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private int uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public int getUvIndex() {
        return uvIndex;
    }
}
