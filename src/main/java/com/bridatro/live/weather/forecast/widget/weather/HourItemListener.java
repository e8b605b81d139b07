/*
 * A single callback that gets the tapped view, its list position and whether the press was long.
 */
package com.bridatro.live.weather.forecast.widget.weather;

import android.view.View;

/**
 * A tap on a row of a list: a day, a place or a search result.
 */
public interface HourItemListener {
    void onItemClick(View view, int position, boolean isLongClick);
}
