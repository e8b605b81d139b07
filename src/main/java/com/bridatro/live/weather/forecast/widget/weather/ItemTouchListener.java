/*
 * A single callback that gets the touched view and its position in the strip.
 */
package com.bridatro.live.weather.forecast.widget.weather;

import android.view.View;

/**
 * A touch on an item of a strip that scrolls inside the pager.
 */
public interface ItemTouchListener {
    void onItemTouch(View view, int position);
}
