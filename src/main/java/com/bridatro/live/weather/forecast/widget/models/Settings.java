/*
 * Serializable user preferences: boolean switches for 12-hour time, Fahrenheit, kilometres, lock
 * screen and notifications, plus int unit selectors for precipitation, wind speed and pressure.
 */
package com.bridatro.live.weather.forecast.widget.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;
}
