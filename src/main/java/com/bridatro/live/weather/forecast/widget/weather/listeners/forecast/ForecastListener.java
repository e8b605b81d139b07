/*
 * Has one callback, through which views show the new unit.
 */
package com.bridatro.live.weather.forecast.widget.weather.listeners.forecast;

/**
 * Told when the temperature unit changed.
 */
public interface ForecastListener {
    void onForecastRefresh();
}
