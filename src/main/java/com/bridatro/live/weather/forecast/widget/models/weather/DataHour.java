package com.bridatro.live.weather.forecast.widget.models.weather;

/**
 * One hour of a Dark Sky forecast: the same data point as the current conditions.
 */
public class DataHour extends Currently {
}
