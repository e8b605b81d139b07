/*
 * Fetches the weather for the first saved address and shows it in a WeatherNewsDialog, with an
 * optional banner ad. onHandleWork reuses stored weather younger than 15 minutes or asks
 * WeatherFetcher for fresh data, and both routes end in onSuccess. onSuccess parses the JSON,
 * stamps and saves it, refreshes widgets on a new thread and opens the dialog. loadAd runs
 * alongside, and whichever of dialog and ad appears second attaches the ad. Closing the dialog
 * releases its bindings and stops the service; an empty address list, a failure or onError stops
 * it at once.
 */
package com.bridatro.live.weather.forecast.widget.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.core.app.JobIntentService;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.bridatro.live.weather.forecast.widget.FeatureFlags;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.network.RequestListener;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.network.WeatherFetcher;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.utils.JsonUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends JobIntentService implements
        RequestListener, DialogInterface.OnDismissListener {
    /**
     * Null until showWeatherNews runs and again after onDismiss; the ad callbacks check it because
     * they can fire with or without a dialog open.
     */
    private WeatherNewsDialog newsDialog;
    private Context appContext;
    private WeatherFetcher weatherRequest;
    private Address address;
    private WeatherEntity weatherEntity;
    /**
     * Banner created by loadAd, or null when banners are off or there is no network;
     * showWeatherNews passes it to the dialog, which ignores null.
     */
    private AdView adView;

    private void loadAd() {
        if (!FeatureFlags.bannerEnabled) {
            return;
        }
        if (UtilsLib.isNetworkConnect(appContext)) {
            adView = AdHelper.createWeatherNewsBanner(appContext, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (newsDialog != null) {
                        // With 0 extra the background falls back to its default 255 or 285 dp.
                        newsDialog.setBackgroundHeight(0);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        // If the dialog is not open yet, showWeatherNews attaches this view later.
                        if (newsDialog != null) {
                            newsDialog.addAdView(adView);
                        }
                    }
                }
            });
        }
    }


    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        // Guards against a second dialog when onSuccess runs again while one is visible.
        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }
        newsDialog = new WeatherNewsDialog();
        newsDialog.show(appContext, this);
        newsDialog.addAdView(adView);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.appContext = this;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        if (newsDialog != null) {
            newsDialog.releaseBindings();
            newsDialog = null;
        }
        // Closing the dialog by any button drops its bindings and then stops the service.
        stopSelf();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        List<Address> addresses = ApplicationModules.getAddressList(appContext);
        if (addresses == null || addresses.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            // Only the first saved address is used; the dialog also reads index 0, so both show
            // the same place.
            this.address = addresses.get(0);
            weatherEntity = ApplicationModules.getInstance().getWeatherData(appContext,
                    ApplicationModules.getAddressId(address));
            // Cached weather younger than 15 minutes is reused instead of requesting it again
            if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 900000L) {
                weatherRequest = new WeatherFetcher(RequestType.WEATHER_REQUEST, this);
                weatherRequest.loadWeather(address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng(), 0L);

            } else {
                // Fresh cached data is turned back into JSON and sent through onSuccess(). Both
                // network and cached data then follow the same parse, save and show path.
                String data = new Gson().toJson(weatherEntity);
                onSuccess(RequestType.WEATHER_REQUEST, data, "");
            }

        } catch (Exception e) {
            // On any failure the service stops and loadAd is skipped.
            e.printStackTrace();
            stopSelf();
            return;
        }

        // The ad request starts after the weather request, so the ad may load before or after the
        // dialog opens.
        loadAd();
    }


    @Override
    public void onSuccess(RequestType requestType, String json, String tag) {
        if (appContext == null) {
            return;
        }
        switch (requestType) {
            case WEATHER_REQUEST:

                // An empty or null response shows nothing and does not stop the service.
                if (json != null && !json.isEmpty()) {
                    try {
                        WeatherEntity weatherEntity = JsonUtils.fromJson(json,
                                WeatherEntity.class);
                        if (weatherEntity != null) {
                            weatherEntity.setAddressFormatted(address.getFormatted_address());
                            // On the cached path this renews the stored time too, so each showing
                            // from cache restarts the 15-minute window.
                            weatherEntity.setUpdatedTime(System.currentTimeMillis());
                            if (address != null) {
                                // Saving comes before showWeatherNews because the dialog reads its
                                // weather back from storage, not from this object.
                                ApplicationModules.getInstance().saveWeatherData(appContext,
                                        ApplicationModules.getAddressId(address)
                                        , weatherEntity);
                            }
                            new Thread(() -> WeatherUtils.updateWidgets(appContext)).start();
                        }
                        // Runs even when parsing yields null, in which case the dialog shows
                        // whatever is stored.
                        showWeatherNews();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        stopSelf();
                    }
                }

                break;
        }
    }

    @Override
    public void onError(RequestType requestType, int error, String message) {
        // A failed request stops the service without showing a dialog.
        stopSelf();
    }

}
