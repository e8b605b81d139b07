// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry reached here serves:
// one x,y point.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this(x, y, null);
    }

    /**
     * Drops the icon, which MPAndroidChart keeps.
     */
    public Entry(float x, float y, Drawable icon) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
