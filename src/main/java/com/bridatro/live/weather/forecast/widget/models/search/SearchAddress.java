/*
 * Serializable search reply: a key string and a list of matching entries.
 */
package com.bridatro.live.weather.forecast.widget.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {

    public String key = "";
    public List<SearchAddressEntity> results;
}
