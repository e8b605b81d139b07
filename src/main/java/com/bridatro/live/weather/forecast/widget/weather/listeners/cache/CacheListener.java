/*
 * Has one callback, run again each time those units change.
 */
package com.bridatro.live.weather.forecast.widget.weather.listeners.cache;

/**
 * Told when the distance, wind or precipitation units changed.
 */
public interface CacheListener {
    void onWeatherCacheRefresh();
}
