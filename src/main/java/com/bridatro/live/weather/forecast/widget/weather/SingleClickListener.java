/*
 * Subclasses put their action in onSingleClick, and onClick forwards a click only when it passes
 * the interval check.
 */
package com.bridatro.live.weather.forecast.widget.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a repeat within a second of the last handled click.
 */
public abstract class SingleClickListener implements View.OnClickListener {
    private static final long INTERVAL = 1000;
    private long lastClick;

    public abstract void onSingleClick(View view);

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // Only forwarded clicks reset the timer. Clicks at 0, 400 and 1000 ms after a handled one:
        // 400 is dropped and 1000 is handled.
        if (now - lastClick >= INTERVAL) {
            lastClick = now;
            onSingleClick(view);
        }
    }
}
