/*
 * Holds the chosen temperature and wind speed unit codes, defaulting to "C" and "Kmh".
 */
package com.bridatro.live.weather.forecast.widget.models;

public class AppSettings {

    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings() {
    }

    public AppSettings(String temp, String wind) {
        temperature = temp;
        windSpeed = wind;
    }
}
