/*
 * Fetches forecast data through Volley for a RequestListener, with a main request for a place and
 * a separate request for a point in time. loadWeather and refreshWeather throttle by the last
 * update time and otherwise call fetchWeather. Each request posts a 10-second Handler timeout that
 * cancels it by tag and reports -101 if its loading flag is still set. A reply counts as success
 * only when its text contains both "timezone" and "hourly". hourlyLoading guards both paths, so
 * while a time request is pending, main fetches and further time fetches fail at once with -101.
 */
package com.bridatro.live.weather.forecast.widget.network;

import com.utility.UtilsLib;
import android.os.Handler;
import android.util.Log;

import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.utility.DebugLog;

public class WeatherFetcher {
    private RequestListener callback;
    /**
     * Each handler is created on first use, on the calling thread's looper, and then reused for
     * every later timeout of its kind.
     */
    private Handler timeoutHandler, hourlyTimeoutHandler;
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    /**
     * The timeout runnables read these flags to decide whether a request is still outstanding.
     * Each reply clears its own flag.
     */
    private boolean loading = false, hourlyLoading = false;
    /**
     * This tag is appended to the main request tag and handed back in onSuccess, so one listener
     * can serve several places.
     */
    private String tag = "";

    /**
     * Runs 10 s after fetchWeather. It acts only while loading is true, then cancels the request
     * fetchWeather queued and reports -101.
     */
    Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {

            if (loading) {
                DebugLog.loge("Cancel get weather data");
                // Builds the same tag form fetchWeather uses, reading tag as it stands when the
                // timer fires.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + requestType.toString() + tag);
                if (callback != null) {
                    callback.onError(requestType, -101, "");
                }
            }
        }
    };
    /**
     * Runs 10 s after fetchHourlyWeather. While hourlyLoading is true, it cancels the time request
     * by its fixed tag and reports -101 under the hourly request type.
     */
    Runnable hourlyTimeoutRunnable = new Runnable() {

        @Override
        public void run() {

            if (hourlyLoading) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyRequestType.toString());
                if (callback != null) {
                    callback.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };

    public WeatherFetcher(RequestListener cb) {
        callback = cb;
    }

    /**
     * Lets the caller choose the request type. That type appears in the request tag and in every
     * result passed to the listener.
     */
    public WeatherFetcher(RequestType type, RequestListener cb) {
        callback = cb;
        requestType = type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The main timeout acts only while this flag is true, so the value set here decides whether a
     * late reply gets cancelled.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void loadWeather(double lat, double lon, long updateTimeMillis) {
        DebugLog.loge("getWeatherData");
        // The data counts as fresh for 15 minutes. For example, an update 10 minutes ago gives
        // 600000 ms, which is below 900000, so onError -101 is reported and nothing is sent. An
        // update time of 0 or less always fetches.
        if (updateTimeMillis > 0 && System.currentTimeMillis() - updateTimeMillis < 15 * 60 * 1000) {
            Log.d(WeatherFetcher.class.getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " +
                    "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") +
                    "\nUpdated Time: " + UtilsLib.getDateTime(updateTimeMillis, "HH:mm:ss"));
            if (callback != null) {
                callback.onError(requestType, -101, "");
            }
        } else {
            fetchWeather(lat, lon);
        }
    }

    public void refreshWeather(double lat, double lon, long updateTimeMillis) {

        // Same check with a 30-minute window: 20 minutes ago gives 1200000, which is below
        // 1800000, so the refresh is refused with -101.
        if (updateTimeMillis > 0 && System.currentTimeMillis() - updateTimeMillis < 30 * 60 * 1000) {
            Log.e(WeatherFetcher.class.getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " +
                    "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") +
                    "\nUpdated Time: " + UtilsLib.getDateTime(updateTimeMillis, "HH:mm:ss"));
            if (callback != null) {
                callback.onError(requestType, -101, "");
            }
        } else {
            fetchWeather(lat, lon);
        }
    }

    private void fetchWeather(double lat, double lon) {
        // A pending time request blocks the main fetch, which reports -101 at once instead of
        // queuing.
        if (hourlyLoading) {
            if (callback != null) {
                callback.onError(requestType, -101, "");
            }
            return;
        }
        hourlyLoading = false;
        String url = WeatherUrls.buildForecastUrl(lat, lon);
        // The request tag is "GET_WEATHER_DATA" followed by the request type name and the tag from
        // setTag, so a newer request replaces only an older one for the same place.
        final String replyTag = tag;
        new NetworkRequests().sendGetRequest(url, "GET_WEATHER_DATA" + requestType.toString() + replyTag, true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                // Cleared on every reply, success or not, so a later timeout does nothing.
                loading = false;
                if (success) {
                    String result = String.valueOf(response);
                    // Any other text, including an empty body, falls through to onError -101.
                    if (result != null && !result.isEmpty() && result.contains("timezone") && result.contains("hourly")) {
                        if (callback != null) {
                            // The tag set when this request was sent comes back as the third
                            // argument so the caller can match the reply.
                            callback.onSuccess(requestType, result, replyTag);
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(requestType, -101, "");
                }
            }
        });
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // Removing the old callback first restarts the 10-second window for each new fetch.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    public void fetchHourlyWeather(double lat, double lon, long time) {

        // Only one time request may be pending; a second call is refused with -101.
        if (hourlyLoading) {
            if (callback != null) {
                callback.onError(hourlyRequestType, -101, "");
            }
            return;
        }
        hourlyLoading = true;
        String timeUrl = WeatherUrls.buildForecastAtTimeUrl(lat, lon, time);
        // The tag does not include the tag from setTag, so the timeout cancels any pending time
        // request regardless of place.
        new NetworkRequests().sendGetRequest(timeUrl, "GET_WEATHER_DATA" + hourlyRequestType.toString(), true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                hourlyLoading = false;
                if (success) {
                    String result = String.valueOf(response);
                    if (result != null && !result.isEmpty() && result.contains("timezone") && result.contains("hourly")) {
                        if (callback != null) {
                            // The requested time comes back as text in the third argument. For
                            // example, time 1700000000 is passed as "1700000000".
                            callback.onSuccess(hourlyRequestType, result, String.valueOf(time));
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(hourlyRequestType, -101, "");
                }
            }
        });
        if (hourlyTimeoutHandler == null) {
            hourlyTimeoutHandler = new Handler();
        }
        // Replacing any earlier callback leaves a single hourly timeout, timed from the latest
        // call.
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable, 10000);
    }
}
