/*
 * Holds static references to ads that are loaded once and then placed on whichever screen shows
 * them, plus three notification buses. Each bus keeps a static list of registered objects. When a
 * screen calls refresh, every registered object that implements the bus's listener interface gets
 * that interface's single callback, in the order the objects registered. Registration holds strong
 * references, so a screen must unregister before it goes away, or it stays reachable and keeps
 * receiving calls.
 */
package com.bridatro.live.weather.forecast.widget.weather;

import com.bridatro.live.weather.forecast.widget.weather.listeners.cache.CacheListener;
import com.bridatro.live.weather.forecast.widget.weather.listeners.forecast.ForecastListener;
import com.bridatro.live.weather.forecast.widget.weather.listeners.radar.RadarListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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

    /** The registered objects; refresh calls the ones that are of the bus's listener type. */
    private static class Bus<T> {
        /**
         * Typed as Object so any screen can register whatever it implements. Objects of another
         * type stay in the list but are skipped.
         */
        private final List<Object> listeners = new ArrayList<>();
        private final Class<T> type;
        private final Consumer<T> call;

        Bus(Class<T> type, Consumer<T> call) {
            this.type = type;
            this.call = call;
        }

        void refresh() {
            // Iterates over a copy, so a listener can unregister, or register another, inside its
            // callback without a ConcurrentModificationException.
            for (Object listener : new ArrayList<>(listeners)) {
                if (type.isInstance(listener)) {
                    call.accept(type.cast(listener));
                }
            }
        }
    }

    /** The temperature unit changed: onForecastRefresh. */
    public static class ForecastRefresher {
        /**
         * Built once when the class loads. The listener type and method reference decide which
         * objects are called and how.
         */
        private static final Bus<ForecastListener> bus = new Bus<>(ForecastListener.class, ForecastListener::onForecastRefresh);

        public static void register(Object listener) {
            // Duplicates are not checked: registering twice means two calls per refresh, and each
            // unregister removes only one entry.
            bus.listeners.add(listener);
        }

        public static void unregister(Object listener) {
            bus.listeners.remove(listener);
        }

        public static void refresh() {
            bus.refresh();
        }
    }

    /** The distance, wind or precipitation unit changed: onWeatherCacheRefresh. */
    public static class WeatherCacheRefresher {
        private static final Bus<CacheListener> bus = new Bus<>(CacheListener.class, CacheListener::onWeatherCacheRefresh);

        public static void register(Object listener) {
            bus.listeners.add(listener);
        }

        public static void unregister(Object listener) {
            bus.listeners.remove(listener);
        }

        public static void refresh() {
            bus.refresh();
        }
    }

    /** The time format changed, or a minute passed: onRadarRefresh. */
    public static class RadarRefresher {
        private static final Bus<RadarListener> bus = new Bus<>(RadarListener.class, RadarListener::onRadarRefresh);

        public static void register(Object listener) {
            bus.listeners.add(listener);
        }

        public static void unregister(Object listener) {
            bus.listeners.remove(listener);
        }

        public static void refresh() {
            bus.refresh();
        }
    }
}
