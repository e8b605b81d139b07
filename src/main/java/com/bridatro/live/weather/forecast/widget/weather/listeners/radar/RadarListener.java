/*
 * Has one callback, run on each format change and every minute.
 */
package com.bridatro.live.weather.forecast.widget.weather.listeners.radar;

/**
 * Told when the time format changed, and every minute.
 */
public interface RadarListener {
    void onRadarRefresh();
}
