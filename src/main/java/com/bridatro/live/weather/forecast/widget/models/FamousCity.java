/*
 * Serializable city record with display and search names, country, coordinates and a selected
 * flag; strings default empty, coordinates zero.
 */
package com.bridatro.live.weather.forecast.widget.models;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;

}
