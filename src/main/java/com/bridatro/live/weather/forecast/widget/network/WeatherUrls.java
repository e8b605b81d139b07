/*
 * Builds request URLs that all point at one relay endpoint. The real upstream request, plus
 * version, type and app_id fields, is written as an inner query string. That string is encoded
 * whole by WeatherUtils.encodeParam and sent as the single param value. The builders differ only
 * in their type value and the upstream path they embed.
 */
package com.bridatro.live.weather.forecast.widget.network;

import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class WeatherUrls {

    /**
     * The relay that every forecast and geocoding request goes through; the system property
     * weather.relay.url points it elsewhere (and weather.ipfind.url the IP lookup).
     */
    static String relayUrl() {
        // Read on every call, so a changed property applies to the next URL built.
        return System.getProperty("weather.relay.url", "http://relay.weather-service.example/api.php");
    }

    public static String buildIpFindUrl(String key) {
        // The key is appended as given, without URL encoding, and this URL goes straight to the
        // lookup service rather than through the relay.
        String url = System.getProperty("weather.ipfind.url", "https://ipfind.co/me") + "?auth=" + key;
        return url;
    }

    public static String buildGeocodeAddressUrl(String address) {
        StringBuilder request = new StringBuilder();
        request.append("version=1&");
        request.append("type=4");
        request.append("&app_id=").append("com.bridatro.live.weather.forecast.widget");
        request.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // The address goes through encodeAddress before it is placed in the inner query, and the
        // whole inner string is then encoded again by encodeParam, so the address is encoded twice
        // in total.
        request.append("address=").append(WeatherUtils.encodeAddress(address));
        request.append("&key=TOH_KEY");
        String encode = WeatherUtils.encodeParam(request.toString());

        DebugLog.loge("URL: " + request.toString());

        String url = relayUrl() + "?param=" + encode;
        // trim removes any surrounding whitespace that a relay URL taken from the system property
        // might carry.
        return url.trim();
    }

    public static String buildIpFindRequestUrl() {

        StringBuilder request = new StringBuilder();
        request.append("version=1&");
        request.append("type=1");
        request.append("&app_id=").append("com.bridatro.live.weather.forecast.widget");
        request.append("&request=https://ipfind.co/me?auth=TOH_KEY");

        String encode = WeatherUtils.encodeParam(request.toString());

        DebugLog.loge("URL: " + request.toString());

        String url = relayUrl() + "?param=" + encode;
        return url.trim();
    }

    public static String buildLatLngGeocodeUrl(double latitude, double longitude) {

        DecimalFormat decimalFormat = new DecimalFormat("#.####");

        String lat = decimalFormat.format(latitude).replaceAll("\\,", ".");
        String lng = decimalFormat.format(longitude).replaceAll("\\,", ".");

        StringBuilder request = new StringBuilder();
        request.append("version=1&");
        request.append("type=4");
        request.append("&app_id=").append("com.bridatro.live.weather.forecast.widget");
        request.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates are appended as raw doubles via Double.toString, so 21.0285 is written as
        // 21.0285 and 105 as 105.0, joined by a comma.
        request.append("latlng=").append(latitude).append(",").append(longitude);
        request.append("&key=TOH_KEY");

        String encode = WeatherUtils.encodeParam(request.toString());

        DebugLog.loge("URL: " + request.toString());

        String url = relayUrl() + "?param=" + encode;
        return url.trim();
    }

    public static String buildForecastUrl(double latitude, double longitude) {

        DecimalFormat decimalFormat = new DecimalFormat("#.00");

        String lat = decimalFormat.format(latitude).replaceAll("\\,", ".");
        String lng = decimalFormat.format(longitude).replaceAll("\\,", ".");

        StringBuilder request = new StringBuilder();
        request.append("version=1&");
        request.append("type=2");
        request.append("&app_id=").append("com.bridatro.live.weather.forecast.widget");
        request.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        // Latitude and longitude form one path segment after the key, e.g. .../21.0285,105.0.
        request.append(latitude).append(",").append(longitude);

        String encode = WeatherUtils.encodeParam(request.toString());

        DebugLog.loge("URL: " + request.toString());

        String url = relayUrl() + "?param=" + encode;
        return url.trim();
    }


    public static String buildForecastAtTimeUrl(double latitude, double longitude, long time) {

        StringBuilder request = new StringBuilder();
        request.append("version=1&");
        request.append("type=5");
        request.append("&app_id=").append("com.bridatro.live.weather.forecast.widget");
        request.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        request.append(latitude).append(",");
        request.append(longitude).append(",");
        // time becomes a third comma-separated value after the coordinates, appended exactly as
        // passed.
        request.append(time);

        String encode = WeatherUtils.encodeParam(request.toString());

        DebugLog.loge("URL: " + request.toString());

        String url = relayUrl() + "?param=" + encode;
        return url.trim();
    }
}
