// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry reached here serves:
// the drawing area, passed to value formatters.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
