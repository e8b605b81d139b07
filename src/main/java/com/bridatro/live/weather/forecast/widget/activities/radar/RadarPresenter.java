/*
 * Gathers the radar screen's unit settings and address and pushes them to the attached RadarView
 * when start is called. loadSettings picks "F" or "C" through WeatherUtils and reads the wind unit
 * from preferences, defaulting to the km/h name, then sends both as AppSettings. showAddress then
 * forwards the address if it is not null.
 */
package com.bridatro.live.weather.forecast.widget.activities.radar;

import android.content.Context;

import com.bridatro.live.weather.forecast.widget.base.BasePresenter;
import com.bridatro.live.weather.forecast.widget.models.AppSettings;
import com.bridatro.live.weather.forecast.widget.models.WindSpeed;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {

    private Context context;
    private String addressName = "";
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private AppSettings settings;

    RadarPresenter(Context context, String addressName, Double lat, Double lon) {
        this.context = context;
        this.addressName = addressName;
    }

    private void showAddress() {
        try {
            if (addressName != null) {
                // A failing view call is logged instead of thrown.
                getView().onAddressChanged(addressName);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadSettings() {
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT",
                WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        // Settings are sent only while a view is attached.
        if (getView() != null) {
            getView().onSettingsChanged(settings);
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Settings go out before the address.
     */
    void start() {
        loadSettings();
        showAddress();
    }

}
