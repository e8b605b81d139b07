/*
 * A single callback with no arguments; the implementer decides how to close.
 */
package com.bridatro.live.weather.forecast.widget.weather;

/**
 * Closes the lock-screen overlay.
 */
public interface LockScreenClickListener {
    void closeLockScreen();
}
