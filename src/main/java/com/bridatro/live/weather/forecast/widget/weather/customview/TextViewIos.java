/*
 * Adds nothing to AppCompatTextView except the constructor that takes attributes, which is the one
 * layout inflation calls.
 */
package com.bridatro.live.weather.forecast.widget.weather.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The large temperature text of the weather-news card.
 */
public class TextViewIos extends AppCompatTextView {
    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
