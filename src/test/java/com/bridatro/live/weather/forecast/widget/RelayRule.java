package com.bridatro.live.weather.forecast.widget;

import org.junit.rules.ExternalResource;

import relay.WeatherRelay;

/**
 * Starts the weather relay stand-in on a free port of 127.0.0.1 and points the app's relay and IP
 * lookup settings at it.
 */
public class RelayRule extends ExternalResource {
    private WeatherRelay relay;

    @Override
    protected void before() throws Throwable {
        relay = new WeatherRelay(0, "Lyon");
        System.setProperty("weather.relay.url", "http://127.0.0.1:" + relay.getPort() + "/api.php");
        System.setProperty("weather.ipfind.url", "http://127.0.0.1:" + relay.getPort() + "/me");
    }

    @Override
    protected void after() {
        relay.stop();
    }
}
