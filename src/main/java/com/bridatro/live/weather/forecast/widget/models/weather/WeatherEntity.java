/*
 * Serializable forecast record for one place: coordinates and timezone data as strings, a
 * formatted address, the last update time, the current, hourly and daily sections, and flags. Each
 * field is reached through a plain getter and setter, with no checks or conversion.
 */
package com.bridatro.live.weather.forecast.widget.models.weather;

import java.io.Serializable;

public class WeatherEntity implements Serializable {
    /**
     * Coordinates are strings and default to empty, not "0".
     */
    private String longitude = "";
    private String latitude = "";
    private String timezone;
    private String offset;
    private String addressFormatted;
    /**
     * 0 means no update time was recorded; loadWeather and refreshWeather in WeatherFetcher skip
     * their throttling for any value that is not positive.
     */
    private long updatedTime = 0L;
    /**
     * The section objects stay null until their setters run, so readers must check for null.
     */
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private Flags flags;

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public Flags getFlags() {
        return flags;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOffset() {
        return offset;
    }

    public String getTimezone() {
        return timezone;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public void setCurrently(Currently currently) {
        this.currently = currently;
    }

    public void setDaily(Daily daily) {
        this.daily = daily;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    public void setHourly(Hourly hourly) {
        this.hourly = hourly;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
