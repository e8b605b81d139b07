/*
 * A pair of coordinates set in the constructor, with no setters. getAddressId builds the weather
 * cache key from these two values.
 */
package com.bridatro.live.weather.forecast.widget.models.location;

import java.io.Serializable;

/**
 * The geocode JSON's geometry.location: latitude and longitude in degrees.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
