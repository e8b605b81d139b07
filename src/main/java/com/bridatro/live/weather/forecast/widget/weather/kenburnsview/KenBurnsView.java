/*
 * Sets up an ImageView that crops its image to fill the whole view, keeping the aspect ratio and
 * cutting off whatever overflows the edges.
 */
package com.bridatro.live.weather.forecast.widget.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The lock screen's full-screen weather background.
 */
public class KenBurnsView extends AppCompatImageView {
    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }
}
