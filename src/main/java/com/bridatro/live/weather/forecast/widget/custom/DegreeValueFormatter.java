/*
 * Chart value formatter that prints a value rounded to the nearest whole number and adds a
 * trailing sign only on Lollipop (API 21) and higher; the Context argument is not used.
 */
package com.bridatro.live.weather.forecast.widget.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DegreeValueFormatter implements IValueFormatter {
    public DegreeValueFormatter(Context context) {
    }

    // Formats the value as a rounded number followed by a degree-like sign
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // 23.6 becomes 24 and -2.5 becomes -2, since Math.round rounds halves upward.
        StringBuilder builder = new StringBuilder().append(Math.round(value));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.append("ᵒ");
        return builder.toString().trim();
    }
}
