// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry reached here serves:
// the data sets of one chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T> {
    protected final List<T> dataSets;

    protected ChartData(List<T> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    @SafeVarargs
    protected ChartData(T... dataSets) {
        this(Arrays.asList(dataSets));
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /**
     * Does nothing here; MPAndroidChart recomputes the data's bounds.
     */
    public void notifyDataChanged() {
    }

    public void setHighlightEnabled(boolean enabled) {
    }
}
