// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry reached here serves:
// the chart's description text (the app turns it off).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
