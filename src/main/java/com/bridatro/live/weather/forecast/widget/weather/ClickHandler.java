/*
 * A single callback that gets the tapped view and a flag chosen by the caller.
 */
package com.bridatro.live.weather.forecast.widget.weather;

import android.view.View;

/**
 * A tap on an hour or day item, or on a lock-screen button.
 */
public interface ClickHandler {
    void onDayOrHourClick(View view, boolean shouldHighlight);
}
