/*
 * Keeps weather fragments in step with app-wide refresh events and unit settings. onCreate hands
 * the fragment to a new WeatherSubscriber and registers it with the three refresher registries in
 * AdPlacements, and onDestroy unregisters it from the same three, so registration lasts from
 * onCreate to onDestroy. The unit and clock checks read string preferences through
 * PreferenceHelper, using the context from the overridden getContext, and parse them as booleans.
 */
package com.bridatro.live.weather.forecast.widget.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.activities.BaseActivity;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.network.RequestListener;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;
import com.bridatro.live.weather.forecast.widget.weather.WeatherListener;
import com.bridatro.live.weather.forecast.widget.weather.WeatherSubscriber;
import com.bridatro.live.weather.forecast.widget.weather.listeners.cache.CacheListener;
import com.bridatro.live.weather.forecast.widget.weather.listeners.forecast.ForecastListener;
import com.bridatro.live.weather.forecast.widget.weather.listeners.radar.RadarListener;

/**
 * Base for weather screens. The listener callbacks are no-ops here, except the three refreshers,
 * which re-render through the update and refresh methods below once the view exists; subclasses
 * override only the ones they need.
 */
public class BaseWeatherFragment extends Fragment implements WeatherListener, RequestListener,
        Response.ErrorListener,
        CacheListener,
        ForecastListener,
        RadarListener {

    /**
     * Filled once from MainActivity.getInstance() in the constructor and never looked up again, so
     * it holds whatever instance was current when this object was built.
     */
    public MainActivity mainActivity;

    public BaseWeatherFragment() {
        this.mainActivity = MainActivity.getInstance();
    }

    public void showToast(String msg) {
        // Concatenating with "" turns a null message into the text "null" instead of failing; the
        // toast uses MainActivity.getInstance() as its context, not this fragment.
        Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }

    public boolean is12HourFormat() {
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing key or any
        // other text counts as false and 24-hour format is the default; isFahrenheit and
        // isKmDistance follow the same rule.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    @Override
    public Context getContext() {
        // Every getContext() call here and in subclasses that do not override it, including the
        // preference reads, resolves to BaseActivity.getCurrentActivity() rather than to the
        // activity hosting this fragment.
        return BaseActivity.getCurrentActivity();
    }

    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscriber gets this fragment as its listener; no reference to it is kept here.
        new WeatherSubscriber(this);
        AdPlacements.ForecastRefresher.register(this);
        AdPlacements.WeatherCacheRefresher.register(this);
        AdPlacements.RadarRefresher.register(this);
    }

    @Override
    public void onDestroy() {
        // These three calls mirror the registrations in onCreate and must stay in step with them.
        AdPlacements.ForecastRefresher.unregister(this);
        AdPlacements.WeatherCacheRefresher.unregister(this);
        AdPlacements.RadarRefresher.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onForecastRefresh() {
        // getView() is null before onCreateView returns and after the view is destroyed; refreshes
        // arriving then are skipped.
        if (getView() != null) {
            updateTemperatureText();
            refreshTemperatureToggle();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
    }

    @Override
    public void onSuccess(RequestType requestType, String string, String locationId) {
    }

    @Override
    public void onWeatherCacheRefresh() {
        if (getView() != null) {
            updateWindAndPrecip();
            refreshDistanceToggle();
        }
    }

    @Override
    public void onRadarRefresh() {
        if (getView() != null) {
            updateSunTimes();
            refreshTimeFormatToggle();
        }
    }

    public void updateTemperatureText() {
    }

    public void updateWindAndPrecip() {
    }

    public void updateSunTimes() {
    }

    public void updateClockText() {
    }

    public void refreshTemperatureToggle() {
    }

    public void refreshDistanceToggle() {
    }

    public void refreshTimeFormatToggle() {
    }

    @Override
    public void onUnlockEvent() {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
