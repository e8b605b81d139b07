/*
 * Shows a radar map for one location by loading an embedded map page into a WebView centered on
 * coordinates from the launching intent. It then switches the page's overlay layer and metric by
 * running JavaScript in that page. onCreate reads the saved radar type and the intent extras, lets
 * RadarPresenter push the address back through the RadarView callbacks, requests a banner ad with
 * up to two fallback ids, and configures the WebView. Page callbacks keep a progress overlay over
 * the WebView while loading and cancel a 90-second stop timer once loading finishes. A drop-down
 * menu picks a new overlay type, which comes back through onRadarTypeChanged and is applied to the
 * live page without reloading it.
 */
package com.bridatro.live.weather.forecast.widget.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.bridatro.live.weather.forecast.widget.FeatureFlags;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.activities.radar.dropmenu.DropMenuView;
import com.bridatro.live.weather.forecast.widget.base.BaseActivity;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.AppSettings;
import com.bridatro.live.weather.forecast.widget.models.radar.RadarType;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.utils.radar.RadarOverlays;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {
    private RadarPresenter presenter;
    private Context context;
    /**
     * True while the overlay-type menu is shown; toggleDropMenu flips it and onRadarTypeChanged
     * resets it.
     */
    private boolean dropMenuOpen = false;
    private String addressName;
    /**
     * Both stay 0.0 when the intent carries no ADDRESS_NAME extra, so the map then opens at 0,0.
     */
    private double latitude = 0.0, longitude = 0.0;
    /**
     * Overlay type applied on the first finished page and on every reload; onCreate overwrites it
     * from preferences and the menu can change it later.
     */
    private String radarType = RadarOverlays.DEFAULT_TYPE;
    private DropMenuView dropMenuView;
    /**
     * Created lazily on the first timeout schedule or the first finished page; shared by the
     * timeout and the post-load visibility swap.
     */
    private Handler handler;

    /**
     * Filled in by ButterKnife.bind through RadarActivity_ViewBinding, so these fields stay
     * package-private and are null before binding and after unbind.
     */
    LinearLayout btnBackRadar;
    TextView tvAddressRadar;
    TextView tvTypeRadar;
    ImageView ivDropMenu;
    ImageView ivCloseRadar;
    LinearLayout btnDropMenuRadar;
    LinearLayout viewTitleRadar;
    WebView webViewRadar;
    ProgressBar progressBar;
    TextView tvProgress;
    RelativeLayout rlProgress;
    ImageView btnRadarReload;
    ImageView btnRadarGift;
    FrameLayout frDropMenuRadar;
    RelativeLayout rlContentRadar;
    LinearLayout llAdsRadar;
    /**
     * Set once the first page finishes, so the saved layer is applied only that one time.
     */
    private boolean pageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        // Binding must come before presenter.start, because start calls onAddressChanged, which
        // writes into the bound text views.
        ButterKnife.bind(this);
        context = this;
        // Read before setupWebView, since onPageFinished applies this type to the page.
        radarType = PreferenceHelper.getRadarType(context);
        // The coordinates must be set before the presenter is built and before setupWebView builds
        // the map address from them.
        readIntentExtras();
        presenter = new RadarPresenter(context, addressName, latitude, longitude);
        presenter.attachView(this);
        presenter.start();
        initDialog();
        setupWebView();
        tvTypeRadar.setText(RadarOverlays.getTitle(context, radarType));
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // Extras are read only when the address name key is present; latitude and longitude then
        // default to 0.0 if they are absent.
        if (bundle != null && bundle.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0.0);
            longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0.0);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The timer is removed first so a pending timeoutRunnable cannot call into the WebView
            // after it is destroyed. Everything sits in one try, so a failure skips the later
            // steps but super.onDestroy still runs.
            if (handler != null) handler.removeCallbacks(timeoutRunnable);
            webViewRadar.stopLoading();
            webViewRadar.destroy();
            // Clearing the shared static banner reference stops it from holding this activity's ad
            // view after destruction.
            AdPlacements.bannerContainer = null;
            presenter.detachView();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    void onBack() {
        onBackPressed();
    }

    /**
     * Re-centers the map on the current coordinates and reapplies the layer through setLocation
     * instead of reloading the page.
     */
    void onReload() {
        setLocation(latitude, longitude);
    }

    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    void onShowGift() {
    }

    /**
     * Hides the gift button and starts the banner chain with the first ad id.
     */
    public void initDialog() {
        btnRadarGift.setVisibility(View.GONE);
        loadBannerAd(getString(R.string.banner_radar_retry_0));
    }

    /**
     * Counts failed banner attempts in the current chain; 0 means the first id is in use.
     */
    int adsRetryCount = 0;

    /**
     * Runs only when banner ads are enabled. The created container is stored in the shared
     * AdPlacements field so the listener and onDestroy can reach it.
     */
    private void loadBannerAd(String adsId) {
        if (FeatureFlags.bannerEnabled) {
            AdPlacements.bannerContainer = AdHelper.createBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdPlacements.bannerContainer != null) {
                        AdPlacements.bannerContainer.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsradar: " + adsRetryCount + "\n---");
                    // Retry trace: the first failure raises the count to 1 and loads retry_1, and
                    // the second raises it to 2 and loads retry_2. The third failure finds 2 and
                    // resets the count to 0 without loading again, so at most three ids are tried
                    // per chain. The failed container is detached from its parent first so the
                    // next one can be attached.
                    if (adsRetryCount < 2) {
                        if (AdPlacements.bannerContainer != null && AdPlacements.bannerContainer.getParent() != null) {
                            ((ViewGroup) AdPlacements.bannerContainer.getParent()).removeView(AdPlacements.bannerContainer);
                        }
                        adsRetryCount++;
                        if (adsRetryCount == 1) {
                            loadBannerAd(getString(R.string.banner_radar_retry_1));
                        } else if (adsRetryCount == 2) {
                            loadBannerAd(getString(R.string.banner_radar_retry_2));
                        }
                    } else adsRetryCount = 0;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success resets the chain, so a later call starts from the first retry id
                    // again.
                    adsRetryCount = 0;
                    if (AdPlacements.bannerContainer != null) {
                        AdPlacements.bannerContainer.setVisibility(View.VISIBLE);
                    }
                    // The banner is placed into the ad row only after it has loaded.
                    AdHelper.attachAdView(llAdsRadar, AdPlacements.bannerContainer);
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        double lat = latitude;
        double lon = longitude;
        int zoom = 8;
        RadarOverlays.getOverlayKey(radarType);
        RadarOverlays.prepareOverlay(getContext(), radarType);
        // The map address is the coordinates and zoom joined by commas; for example 21.03, 105.85
        // and zoom 8 give "?21.03,105.85,8".
        String url = "https://embed.windy.com/?" + lat + "," + lon + "," + zoom;
        // JavaScript must be on for the javascript: URLs run by onPageFinished, changeLayer,
        // changeMetric and setLocation.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows the load percentage, so 45 becomes "45%"; errors from the text view
                    // are ignored.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ignore) {
                }
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // hides the promo, logo and open-in-app elements of the embedded map
                final String jsCode = "javascript:(function() { document.body.style.opacity ='0';document.body.style.backgroundColor ='#5c30e9'; " +
                        "setTimeout(function(){var promoter = document.querySelector('#windy-app-promo'); " +
                        "if(promoter) {promoter.style.display='none'}; var logo = document.querySelector('#logo'); " +
                        "if(logo){logo.style.display='none';}var element = document.querySelector('#open-in-app'); " +
                        "if(element) {element.style.display='none';} document.body.style.opacity='1'; }, " +
                        "2500);   })()";
                // Runs the hiding script inside the page as a javascript: URL.
                view.loadUrl(jsCode);
                try {
                    if (handler == null)
                        handler = new Handler();
                    handler.removeCallbacks(timeoutRunnable); // bỏ timeout vì trang web đã load xong
                } catch (Exception ignore) {
                }
                // Only the first finished page applies the saved radar type. Every finished page
                // swaps the progress overlay for the WebView that its start hid. The delay of 0
                // defers the swap to the next turn of the main looper.
                if (!pageShown) {
                    pageShown = true;
                    // Uses the field value, which still holds the type from preferences unless the
                    // menu has already changed it.
                    changeLayer(radarType);
                }
                handler.postDelayed(() -> {
                    if (rlProgress != null) {
                        rlProgress.setVisibility(View.GONE);
                        webViewRadar.setVisibility(View.VISIBLE);
                    }
                }, 0);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start hides the WebView behind the progress overlay and restarts the
                // stop timer.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                scheduleTimeout();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError er) {
                super.onReceivedSslError(view, handler, er);
            }
        });
    }

    /**
     * Fired by the handler when a load has not finished in time: it stops loading and removes the
     * progress overlay.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    // stops loading when the page has not finished within 90 seconds
    private void scheduleTimeout() {
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(timeoutRunnable);
        // 90 * 1000 gives 90000 milliseconds. Removing any pending copy first means each page
        // start restarts the full delay instead of stacking timers.
        handler.postDelayed(timeoutRunnable, 90 * 1000);
    }

    /**
     * Switches the page's overlay by running W.store.set('overlay', key) with the key
     * RadarOverlays gives for the type, then applies that type's metric. It acts only on the
     * page's script, so a page must already be loaded.
     */
    void changeLayer(String radarType) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("W.store.set('overlay', '");
        stringBuilder.append(RadarOverlays.getOverlayKey(radarType));
        stringBuilder.append("')");
        webViewRadar.loadUrl("javascript:" + stringBuilder.toString());
        DebugLog.loge("changeLayer\n" + stringBuilder.toString());
        changeMetric(radarType);
    }

    void changeMetric(String radarType) {
        String metric = RadarOverlays.getMetric(getContext(), radarType);
        // An empty metric means there is nothing to set, so no script is run.
        if (metric.isEmpty()) return;
        StringBuilder stringBuilder = new StringBuilder();
        // For an overlay key k and metric m the script reads W.overlays.k.setMetric('m').
        stringBuilder.append("W.overlays." + RadarOverlays.getOverlayKey(radarType) + ".setMetric('");
        stringBuilder.append(metric);
        stringBuilder.append("')");
        webViewRadar.loadUrl("javascript:" + stringBuilder.toString());
        DebugLog.loge("changeMetric:\n" + stringBuilder.toString());
    }

    @Override
    public void onRadarTypeChanged(RadarType radarType) {
        // The menu flag is reset here because hideDropMenu does not touch it.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        this.radarType = radarType.type;
        changeLayer(this.radarType);
    }


    @Override
    public void onSettingsChanged(AppSettings settings) {

    }

    @Override
    public void onAddressChanged(String addressName) {
        tvAddressRadar.setText(addressName);
        // The type title is read from preferences here, not from the radarType field.
        tvTypeRadar.setText(RadarOverlays.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    private void toggleDropMenu() {
        // Opening the menu needs a network connection; closing it is always allowed.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void hideDropMenu() {
        // Removing the old menu view matters because showDropMenu adds a fresh DropMenuView on
        // every open.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            dropMenuView = new DropMenuView(getContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    public void setLocation(double lat, double lon) {
        try {
            this.latitude = lat;
            this.longitude = lon;
            // Re-centers the already loaded map at zoom 8, the same zoom setupWebView uses, then
            // reapplies the current layer; the page is not reloaded.
            String js = "W.map.setView([" + lat + "," + lon + "],8)";
            webViewRadar.loadUrl("javascript:" + js);
            changeLayer(radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
