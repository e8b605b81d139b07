/*
 * Overrides only wrapsAround, with false, so onDraw uses the adapter's count and current item as
 * they are and draws one dot per page.
 */
package com.bridatro.live.weather.forecast.widget.weather;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The lock screen's page dots: its pages don't wrap around.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {
    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean wrapsAround() {
        return false;
    }
}
