package com.bridatro.live.weather.forecast.widget.weather;

/**
 * Keeps the home screen's and the drawer's lock-screen state in step.
 */
public interface WeatherListener2 {
    void onLockStateChanged(boolean isLocked, String source);
}
