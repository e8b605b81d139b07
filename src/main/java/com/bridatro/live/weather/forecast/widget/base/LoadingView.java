package com.bridatro.live.weather.forecast.widget.base;

/**
 * Declares no methods. Implementing it only marks a type.
 */
public interface LoadingView {

}
