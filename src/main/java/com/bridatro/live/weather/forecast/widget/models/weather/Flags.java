/*
 * Serializable holder for a list of source strings and a units string, both null until set through
 * their setters.
 */
package com.bridatro.live.weather.forecast.widget.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Flags implements Serializable {
    private ArrayList<String> sources;
    private String units;

    public ArrayList<String> getSources() {
        return sources;
    }

    public String getUnits() {
        return units;
    }

    public void setSources(ArrayList<String> sources) {
        this.sources = sources;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
