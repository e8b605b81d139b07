/*
 * Receives each request's outcome, tagged with the RequestType the caller supplied.
 */
package com.bridatro.live.weather.forecast.widget.network;

public interface RequestListener {
    void onSuccess(RequestType requestType, String response, String data);
    void onError(RequestType requestType, int statusCode, String message);
}
