/*
 * Holds the list of Address results. getResults returns the list itself, which stays null when no
 * results were filled in.
 */
package com.bridatro.live.weather.forecast.widget.models.location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Google geocode reply: the places found for a search.
 */
public class ResultSearch implements Serializable {
    private ArrayList<Address> results;

    public ArrayList<Address> getResults() {
        return results;
    }
}
