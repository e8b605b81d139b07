/*
 * A single callback that gets the new locked state and a source string.
 */
package com.bridatro.live.weather.forecast.widget.weather;

/**
 * Keeps the home screen's and the drawer's lock-screen state in step.
 */
public interface LockStateListener {
    void onLockStateChanged(boolean isLocked, String source);
}
