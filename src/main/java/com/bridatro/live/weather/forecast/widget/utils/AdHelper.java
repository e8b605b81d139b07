/*
 * Builds Google Mobile Ads banners and interstitials and mounts a banner into a container layout.
 * Each create method configures an ad view or interstitial and loads it with a request from
 * buildAdRequest. In FeatureFlags.verboseMode that request registers this device as a test device
 * by its hashed Android ID, and most banner methods also swap in the test unit id. Banners start
 * hidden. attachAdView later moves one into a ViewGroup when FeatureFlags.bannerEnabled is set.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bridatro.live.weather.forecast.widget.FeatureFlags;
import com.bridatro.live.weather.forecast.widget.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdHelper {

    /**
     * Built once when the class loads and has no test-device entry, so unlike buildAdRequest it
     * ignores FeatureFlags.verboseMode.
     */
    public static final AdRequest defaultRequest = new AdRequest.Builder().build();


    public static void attachAdView(ViewGroup layoutAds, final AdView adView) {
        try {
            if (FeatureFlags.bannerEnabled) {
                if (adView != null) {
                    // A view can have only one parent, so addView below would throw if the ad view
                    // were still attached elsewhere; removeAllViews also clears any siblings in
                    // that old parent.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeAllViews();
                    }
                    // Only the container is made visible; the ad view keeps the visibility it was
                    // created with, which is GONE from the create methods. Any exception in this
                    // block is swallowed.
                    layoutAds.setVisibility(View.VISIBLE);
                    layoutAds.removeAllViews();
                    layoutAds.addView(adView);
                }
            }
        } catch (Exception error) {
        }
    }


    public static InterstitialAd createInterstitial(Context context, String adsId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adsId);
        if (listener != null) {
            interstitialAd.setAdListener(listener);
        }
        // Test-device registration applies here too, but the unit id is used as given, with no
        // verboseMode swap as in the banner methods.
        AdRequest adRequest = buildAdRequest(context);
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    public static String getHashedAndroidId(Context context) {
        try {
            String androidID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(androidID.getBytes());
            byte[] byteData = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Masking with 0xff turns a negative byte into 0..255, and the loop pads to two
                // digits: byte -1 gives "ff", byte 10 gives "a" then "0a". The 16-byte MD5 thus
                // yields 32 uppercase hex characters.
                String hex = Integer.toHexString(0xff & byteData[i]);
                while (hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static AdView createBanner(Context context, String adsId, AdListener listener) {
        if (context == null) {
            return null;
        }
        if (FeatureFlags.verboseMode) {
            adsId = context.getString(R.string.banner_test_id);
        }
        // The ad view is built on the application context, but its size is measured below through
        // the context as passed.
        AdView adView = new AdView(context.getApplicationContext());
        AdSize adSize = AdSize.BANNER;
        try {
            // getAdaptiveBannerSize casts the context to Activity; any failure, including a
            // non-Activity context, leaves the fixed AdSize.BANNER in place.
            adSize = getAdaptiveBannerSize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adView.setAdSize(adSize);
        adView.setAdUnitId(adsId);
        if (listener != null) {
            adView.setAdListener(listener);
        }
        adView.setVisibility(View.GONE);

        AdRequest request = buildAdRequest(context);

        adView.loadAd(request);

        return adView;
    }

    private static AdSize getAdaptiveBannerSize(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts the screen width to dp with truncation: 1080 px at density 2.625 gives 411.43,
        // so 411 dp.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (FeatureFlags.verboseMode) {
            builder.addTestDevice(getHashedAndroidId(context));
        }
        return builder.build();
    }


    public static AdView createWeatherNewsBanner(Context context, AdListener listener) {
        String devUnit = context.getString(R.string.banner_medium_ad_weather_news);
        // The weather-news unit from resources is replaced by the test unit in verbose mode;
        // createLargeBanner itself never swaps ids.
        if (FeatureFlags.verboseMode) {
            devUnit = context.getString(R.string.banner_test_id);
        }

        return createLargeBanner(context, devUnit, listener);
    }

    public static AdView createLargeBanner(Context context, String adsId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(adsId);
        if (listener != null) {
            adView.setAdListener(listener);
        }
        adView.setVisibility(View.GONE);
        adView.loadAd(buildAdRequest(context));

        return adView;
    }

    public static AdView createMediumRectangleBanner(Context context, String adsId, AdListener listener) {
        if (context == null) {
            return null;
        }
        if (FeatureFlags.verboseMode) {
            adsId = context.getString(R.string.banner_test_id);
        }

        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adsId);

        if (listener != null) {
            adView.setAdListener(listener);
        }
        adView.setVisibility(View.GONE);
        adView.loadAd(buildAdRequest(context));

        return adView;
    }

}
