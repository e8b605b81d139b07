/*
 * ViewPager that can turn off swiping, and that catches exceptions from page changes and touch
 * handling instead of letting them propagate. After setPagingEnabled(false), both touch methods
 * return false, while setCurrentItem still switches pages from code. Failures in setCurrentItem
 * are logged through DebugLog, and failures in touch handling are treated as not handled.
 */
package com.bridatro.live.weather.forecast.widget.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {
    /**
     * Starts true, so swiping works until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    // Only handles touches when paging is enabled and the pager has content
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled)
            return false;
        try {
            // A pager with no children, or with an adapter that reports zero pages, never
            // intercepts; a null adapter with children still goes to the superclass.
            return (this.getChildCount() == 0 || (this.getAdapter() != null && this.getAdapter().getCount() == 0)) ? false
                    : super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pagingEnabled)
            return false;
        try {
            return (this.getChildCount() == 0 || (this.getAdapter() != null && this.getAdapter().getCount() == 0)) ? false :
                    super.onTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
