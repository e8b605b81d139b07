// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry reached here serves:
// one line with its colours, fill, circles and value labels.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    public int color = 0xFF33B5E5;
    public float lineWidth = 1f;
    public boolean drawCircles = true;
    public boolean drawCircleHole = true;
    public float circleRadius = 4f;
    public int circleColor = 0xFF33B5E5;
    public boolean drawFilled;
    public int fillColor = 0xFF33B5E5;
    public int fillAlpha = 85;
    public Drawable fillDrawable;
    public boolean drawValues = true;
    public float valueTextSize = 10f;
    public int valueTextColor = 0xFF000000;
    public IValueFormatter valueFormatter;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setDrawCircles(boolean draw) {
        drawCircles = draw;
    }

    public void setDrawCircleHole(boolean draw) {
        drawCircleHole = draw;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setFillColor(int color) {
        fillColor = color;
        fillDrawable = null;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void setDrawValues(boolean draw) {
        drawValues = draw;
    }

    /**
     * Highlighting setters store nothing here; the stub has no touch handling.
     */
    public void setHighlightEnabled(boolean enabled) {
    }

    public void setHighLightColor(int color) {
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /**
     * Ignored, so every set is scaled to the left axis; MPAndroidChart honours the dependency.
     */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    /**
     * Ignored: lines stay straight, unlike MPAndroidChart's stepped and curved modes.
     */
    public void setMode(Mode mode) {
    }
}
