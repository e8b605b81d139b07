// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry reached here serves:
// an axis and the value range that the chart scales its lines to.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected Float axisMinimum;
    protected Float axisMaximum;

    public void setDrawGridLines(boolean draw) {
    }

    public void setDrawAxisLine(boolean draw) {
    }

    public void setGranularityEnabled(boolean enabled) {
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /**
     * Returns null until set, where MPAndroidChart returns a float computed from the data.
     */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public Float getAxisMaximum() {
        return axisMaximum;
    }
}
