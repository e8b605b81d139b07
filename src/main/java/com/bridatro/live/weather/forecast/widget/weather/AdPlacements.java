package com.bridatro.live.weather.forecast.widget.weather;

import com.bridatro.live.weather.forecast.widget.weather.listeners.cache.CacheListener;
import com.bridatro.live.weather.forecast.widget.weather.listeners.forecast.ForecastListener;
import com.bridatro.live.weather.forecast.widget.weather.listeners.radar.RadarListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads loaded once and shown on several screens, and the buses that tell the open screens a
 * setting changed.
 */
public class AdPlacements {
    /** The banner under the home pages and the detail screens. */
    public static AdView mainBannerLayout;
    /** The medium rectangle of the ad page. */
    public static AdView pageBannerLayout;
    /** The medium rectangle of the exit dialog. */
    public static AdView dialogBanner;
    /** The radar screen's banner. */
    public static AdView bannerContainer;
    public static InterstitialAd giftInterstitial;
    public static boolean showLockAds;
    public static String feedbackEmail = "feedback@bridatro.example";

    /** The temperature unit changed: onForecastRefresh. */
    public static class ForecastRefresher {
        private static final List<Object> listeners = new ArrayList<>();

        public static void register(Object listener) {
            listeners.add(listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void refresh() {
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof ForecastListener) {
                    ((ForecastListener) listener).onForecastRefresh();
                }
            }
        }
    }

    /** The distance, wind or precipitation unit changed: onWeatherCacheRefresh. */
    public static class WeatherCacheRefresher {
        private static final List<Object> listeners = new ArrayList<>();

        public static void register(Object listener) {
            listeners.add(listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void refresh() {
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof CacheListener) {
                    ((CacheListener) listener).onWeatherCacheRefresh();
                }
            }
        }
    }

    /** The time format changed, or a minute passed: onRadarRefresh. */
    public static class RadarRefresher {
        private static final List<Object> listeners = new ArrayList<>();

        public static void register(Object listener) {
            listeners.add(listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void refresh() {
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof RadarListener) {
                    ((RadarListener) listener).onRadarRefresh();
                }
            }
        }
    }
}
