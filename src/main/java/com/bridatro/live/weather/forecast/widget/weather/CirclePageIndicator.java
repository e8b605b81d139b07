/*
 * Draws the dots and also listens to the pager. It forwards every page event to the listener set
 * here and redraws when a page is selected. onDraw reads the adapter's count and the current item
 * on every pass, so it holds no page state of its own. Subclasses choose whether the end copies
 * are hidden by overriding wrapsAround.
 */
package com.bridatro.live.weather.forecast.widget.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, the current one filled. A pager that wraps around (more than one
 * page, with a copy of the last page before the first and of the first after the last) shows a dot
 * per real page. Page changes are handed on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until setViewPager is called; until then onDraw draws nothing.
     */
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * In pixels; the dots are spaced from this too.
     */
    private float radius = 8;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so it stops redrawing this view and forwarding to it.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        // The new pager must not be null.
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager or adapter yet there is nothing to draw.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        int current = viewPager.getCurrentItem();
        // The two copies are removed from the count and the current item is shifted onto the real
        // pages. With 3 places the adapter has 5 pages, so count becomes 3. Page 1 gives (1 − 1 +
        // 3) % 3 = 0, the first dot. Page 0, the copy of the last place, gives 2, the last dot.
        // Page 4, the copy of the first place, gives 0.
        if (wrapsAround() && count > 1) {
            count -= 2;
            current = (current - 1 + count) % count;
        }
        float step = radius * 3;
        // Centres are three radii apart and the row is centred. With width 200, radius 8 and 3
        // dots: step 24, x = (200 − 48) / 2 = 76, so the centres are 76, 100 and 124.
        float x = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            // The current dot is filled; the rest are drawn as outlines.
            paint.setStyle(i == current ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }

    /** Whether the pager's first and last pages are copies of the pages at the other end. */
    protected boolean wrapsAround() {
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Redraws so the filled dot moves to the new page.
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
