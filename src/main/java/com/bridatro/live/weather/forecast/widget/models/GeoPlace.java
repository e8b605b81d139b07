/*
 * Serializable place: string coordinates defaulting to "0", plus short and full address names.
 */
package com.bridatro.live.weather.forecast.widget.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {
    public String longitude = "0";
    public String latitude = "0";
    public String short_address_name = "";
    public String full_address_name = "";
}
