/*
 * Holds one attached view of type V; getView returns null before attachView and after detachView.
 */
package com.bridatro.live.weather.forecast.widget.base;

public abstract class BasePresenter<V extends MvpView> implements Presenter<V> {

    // Reference to view
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public void detachView() {
        view = null;
    }

}
