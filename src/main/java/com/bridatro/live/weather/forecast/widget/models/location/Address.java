/*
 * Serializable address entry with formatted text, geometry, an id, country and city, plus flags
 * for the current address and isAdView.
 */
package com.bridatro.live.weather.forecast.widget.models.location;

import java.io.Serializable;

public class Address implements Serializable {
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";
    private boolean isAdView = false;
    private Geometry geometry;
    private int id;
    private String formatted_address;

    public Address() {
    }

    /**
     * Sets only the text and the isAdView flag; geometry stays null, id stays 0, and country and
     * city stay empty.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }
}
