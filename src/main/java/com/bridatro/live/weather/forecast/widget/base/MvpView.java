/*
 * Empty root interface that the view types and presenters build on.
 */
package com.bridatro.live.weather.forecast.widget.base;

public interface MvpView {

}
