/*
 * Marker interface for screens, declaring no methods of its own.
 */
package com.bridatro.live.weather.forecast.widget.base;

public interface BaseView extends MvpView {
}
