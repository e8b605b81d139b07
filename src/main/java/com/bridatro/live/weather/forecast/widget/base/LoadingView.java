package com.bridatro.live.weather.forecast.widget.base;

/**
 * A screen that shows and hides a loading state.
 */
public interface LoadingView {
    void showLoading();

    void hideLoading();
}
