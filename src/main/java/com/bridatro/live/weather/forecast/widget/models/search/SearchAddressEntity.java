/*
 * Serializable search hit: address and country names with coordinates defaulting to zero.
 */
package com.bridatro.live.weather.forecast.widget.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
