/*
 * A single callback with no arguments, called after an unlock.
 */
package com.bridatro.live.weather.forecast.widget.weather;

/**
 * Told when the lock screen was unlocked.
 */
public interface WeatherListener {
    void onUnlockEvent();
}
