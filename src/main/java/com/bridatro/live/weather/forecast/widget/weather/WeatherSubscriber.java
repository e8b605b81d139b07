/*
 * Keeps the listener passed at construction in a final field for the object's lifetime.
 */
package com.bridatro.live.weather.forecast.widget.weather;

/**
 * Holds the screen that is told of unlock events.
 */
public class WeatherSubscriber {
    private final WeatherListener listener;

    public WeatherSubscriber(WeatherListener listener) {
        this.listener = listener;
    }
}
