/*
 * Wraps a single Location so that the nested geometry.location shape maps onto objects, and is
 * Serializable together with it.
 */
package com.bridatro.live.weather.forecast.widget.models.location;

import java.io.Serializable;

/**
 * The geocode JSON's geometry: the place's location.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
