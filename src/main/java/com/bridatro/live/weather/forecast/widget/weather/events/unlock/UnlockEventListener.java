package com.bridatro.live.weather.forecast.widget.weather.events.unlock;

/**
 * Marks a screen that follows the lock screen's unlock.
 */
public interface UnlockEventListener {
}
