/*
 * Holds a minimum and maximum temperature pair, both set by the constructor.
 */
package com.bridatro.live.weather.forecast.widget.models.radar;

public class RadarModel {
    public int minTemperature;
    public int maxTemperature;
    public RadarModel(int min, int max) {
        minTemperature = min;
        maxTemperature = max;
    }

}
