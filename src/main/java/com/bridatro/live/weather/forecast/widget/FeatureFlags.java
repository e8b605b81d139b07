/*
 * Holds fixed on/off switches parsed from literal strings: debug logging, test mode and verbose
 * mode are off, and banners are on.
 */
package com.bridatro.live.weather.forecast.widget;

public final class FeatureFlags {

    public static final boolean debugLogging =
            Boolean.parseBoolean("false");

    public static final boolean testMode =
            Boolean.parseBoolean("false");

    public static final boolean bannerEnabled =
            Boolean.parseBoolean("true");

    public static final boolean verboseMode =
            Boolean.parseBoolean("false");
}
