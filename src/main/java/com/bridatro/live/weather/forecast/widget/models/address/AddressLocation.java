/*
 * Serializable holder for the formatted address text and its address components, a list that
 * starts empty rather than null.
 */
package com.bridatro.live.weather.forecast.widget.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of a Google reverse geocode reply.
 */
public class AddressLocation implements Serializable {
    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
