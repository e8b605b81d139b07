/*
 * Lists the country names that loadDefaultCities accepts, compared ignoring case, before it seeds
 * local cities from an asset named after the country.
 */
package com.bridatro.live.weather.forecast.widget.utils;

public interface CountryList {
    String[] countries = {
            "Brazil",
            "China",
            "France",
            "Germany",
            "Indonesia",
            "Korea_South",
            "Malaysia",
            "Mexico",
            "Portugal",
            "Russia",
            "Spain",
            "Sweden",
            "Thailand",
            "Turkey",
            "Vietnam"
    };
}
