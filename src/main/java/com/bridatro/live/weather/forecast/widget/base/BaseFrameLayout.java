/*
 * Frame layout base that, when built with a BaseActivity context, keeps that activity and calls
 * its initView; with any other context, getBaseActivity returns null.
 */
package com.bridatro.live.weather.forecast.widget.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements BaseFrameView {

    private BaseActivity baseActivity;

    public BaseFrameLayout(Context context) {
        super(context);
        bindBaseActivity(context);
    }


    private void bindBaseActivity(Context context) {
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
            baseActivity.initView();
        }
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }
}
