// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry reached here serves:
// the library's colours.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static int getHoloBlue() {
        return 0xFF33B5E5;
    }
}
