/*
 * One-method callback that receives a success flag and the raw response object.
 */
package com.bridatro.live.weather.forecast.widget.network;

public interface ResponseCallback {
    void onResult(boolean success, Object response);
}
