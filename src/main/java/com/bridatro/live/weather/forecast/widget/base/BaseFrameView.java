/*
 * Marker type for frame views; adds nothing to BaseView.
 */
package com.bridatro.live.weather.forecast.widget.base;

public interface BaseFrameView extends BaseView {
}
