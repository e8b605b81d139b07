/*
 * One address component: its long and short names and a list of type strings.
 */
package com.bridatro.live.weather.forecast.widget.models.address;

import java.util.ArrayList;

public class Components {
    public ArrayList<String> types = new ArrayList<>();
    public String long_name = "";
    public String short_name = "";

    public Components() {
    }
}
