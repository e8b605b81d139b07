// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry reached here serves:
// a vertical axis; its minimum and maximum bound the drawn values.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    /**
     * Ignored here, unlike MPAndroidChart.
     */
    public void setDrawZeroLine(boolean draw) {
    }
}
