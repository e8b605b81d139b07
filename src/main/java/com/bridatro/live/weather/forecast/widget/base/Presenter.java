/*
 * Empty presenter interface, typed by the MvpView it serves.
 */
package com.bridatro.live.weather.forecast.widget.base;

public interface Presenter<V extends MvpView> {
}
