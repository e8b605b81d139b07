// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry reached here serves:
// the line data sets of a LineChart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData extends ChartData<ILineDataSet> {
    public LineData(List<ILineDataSet> dataSets) {
        super(dataSets);
    }

    public LineData(ILineDataSet... dataSets) {
        super(dataSets);
    }

    public void setValueTextColor(int color) {
        // Casts to LineDataSet, so other ILineDataSet types throw, unlike MPAndroidChart.
        for (ILineDataSet set : dataSets) {
            ((LineDataSet) set).setValueTextColor(color);
        }
    }

    public void setValueTextSize(float size) {
        for (ILineDataSet set : dataSets) {
            ((LineDataSet) set).setValueTextSize(size);
        }
    }
}
