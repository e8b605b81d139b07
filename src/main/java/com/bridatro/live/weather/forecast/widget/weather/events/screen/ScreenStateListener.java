package com.bridatro.live.weather.forecast.widget.weather.events.screen;

/**
 * Marks a screen that follows the device screen's state.
 */
public interface ScreenStateListener {
}
