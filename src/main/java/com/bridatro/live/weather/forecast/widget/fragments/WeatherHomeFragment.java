/*
 * Shows one place's weather as a pager page: current conditions, a 25-hour strip with a line
 * chart, a daily strip with range bars and a radar map, or ad banners for an ad page. Data is read
 * first from a local cache keyed by latitude and longitude, and the network fetcher is called only
 * when that entry is missing or stale. A network reply is parsed and cached on a background task.
 * updateUi then fills every view and rebuilds both lists and charts. The unit and clock overrides
 * redraw parts later, and do nothing until a first result has set timezone.
 */
package com.bridatro.live.weather.forecast.widget.fragments;

import com.bridatro.live.weather.forecast.widget.utils.JsonUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherBackground;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.bridatro.live.weather.forecast.widget.FeatureFlags;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.adapter.BarChartAdapter;
import com.bridatro.live.weather.forecast.widget.adapter.HourlyRainAdapter;
import com.bridatro.live.weather.forecast.widget.adapter.RainChanceAdapter;
import com.bridatro.live.weather.forecast.widget.custom.DegreeValueFormatter;
import com.bridatro.live.weather.forecast.widget.custom.view.CircularSeekBar;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.BarChartItem;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.weather.Currently;
import com.bridatro.live.weather.forecast.widget.models.weather.DataDay;
import com.bridatro.live.weather.forecast.widget.models.weather.DataHour;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.network.WeatherFetcher;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.utils.AppLinks;
import com.bridatro.live.weather.forecast.widget.utils.DateUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.utils.radar.RadarOverlays;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;
import com.bridatro.live.weather.forecast.widget.weather.ClickHandler;
import com.bridatro.live.weather.forecast.widget.weather.HourItemListener;
import com.bridatro.live.weather.forecast.widget.weather.ItemTouchListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment for one pager page. It is its own listener for view clicks, pull-to-refresh and the
 * hour and day adapters, which receive this instance as their listener. mainActivity, the request
 * callbacks and checks such as isFahrenheit and is12HourFormat come from BaseWeatherFragment.
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ClickHandler, ItemTouchListener, HourItemListener {

    private Address address = new Address();
    /**
     * currently, todayData and both lists start as empty objects so that handlers can read them
     * before any data exists; updateUi replaces them. An empty hourlyItems is what keeps the two
     * "more" entries in onClick inactive until the first result.
     */
    private Currently currently = new Currently();
    private DataDay todayData = new DataDay();
    private ArrayList<DataHour> hourlyItems = new ArrayList<>();
    private ArrayList<DataDay> dailyItems = new ArrayList<>();
    private WeatherEntity weather;
    private String timezone;
    /**
     * Offset of the place from UTC in milliseconds, used by every time label. updateUi derives it
     * from the entity's offset in hours: "5.5" gives 5.5 × 3,600,000 = 19,800,000. A value that
     * cannot be parsed keeps the previous offset. On the saved page the device's own offset
     * replaces it.
     */
    private int timezoneOffsetMs = 0;

    /**
     * Static, so every page shares one pair. onCreateView reloads both from string resources with
     * their placeholder removed, and updateUi chooses one of them as the precipitation probability
     * label.
     */
    public static String rainChanceLabel = "Chance of Rain", snowChanceLabel = "Chance of Snow";
    private ScrollView weatherScroll;
    private ScrollView adsScroll;
    private TextView currentTimeText;
    private TextView sunriseTopText, sunsetTopText, minTempTopText, maxTempTopText;
    private TextView windSpeedTopText;
    private CircularSeekBar sunProgressBar;
    private TextView tempUnitSymbolText;
    private LinearLayout homeNativeAdLayout;
    private LinearLayout secondAdLayout;
    private LinearLayout nativeAdLayout;
    private LinearLayout bottomAdLayout;
    private LinearLayout bottomNativeAdLayout;
    private WeatherFetcher weatherRequester;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private ImageView rateButton;
    private ImageView shareButton;
    private LinearLayout locationClickLayout;
    private HourlyRainAdapter hourlyAdapter;
    private RainChanceAdapter dailyAdapter;
    /**
     * Cache lookup started by fetchWeather. Starting a new lookup cancels the previous one; a
     * cancelled AsyncTask skips onPostExecute, so an older lookup cannot start a second network
     * load.
     */
    CachedWeatherTask cacheTask;
    private ImageView weatherIcon;
    private ImageView precipTypeIcon;
    private RecyclerView hourlyRecycler;
    private RecyclerView dailyRecycler;
    private RecyclerView dailyChartRecycler;
    private LineChart hourlyChart;
    private RelativeLayout adsLayout;
    private LinearLayout weatherContentLayout;
    /**
     * Parse task for the latest network reply. onSuccess cancels any earlier task, so only the
     * newest reply reaches updateUi.
     */
    private WeatherFetchTask weatherTask;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView windSpeedText;
    private TextView windText;
    private TextView summaryText;
    private TextView humidityText;
    private TextView humidityBotText;
    private TextView precipitationText;
    private TextView uvIndexText;
    private TextView precipProbText;
    private TextView apparentTempText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView pressureText;
    private TextView sunsetText;
    private ImageView radarAddressButton;
    private WebView radarWebView;
    private LinearLayout radarAddressLayout;
    private FrameLayout radarMapFrame;
    private TextView radarLabel;
    private ImageView radarPlaceholder;
    private LinearLayout radarBgLayout;
    private LinearLayout websiteLayout;
    private TextView overlayRadarText;
    private ProgressBar radarProgress;
    /**
     * Created lazily by scheduleRadarTimeout or onPageFinished. A Handler built without arguments
     * binds to the looper of the calling thread, which is the UI thread for both callers. It is
     * used only to post and cancel radarTimeoutTask.
     */
    private Handler handler;
    static String lastRadarCoords = null;
    /**
     * saveToDatabase comes from applyAddress and is true only for the first page, which then
     * persists its entity and uses the device's offset. radarLoading runs from loadRadarMap until
     * onPageFinished, which then sets radarPageLoaded. The timeout and onDestroy clear both flags.
     * While either flag is true, no new radar load starts.
     */
    private boolean saveToDatabase = false;
    private boolean radarPageLoaded = false;
    private boolean radarLoading = false;

    /**
     * Packs the arguments into a Bundle, so they are restored when the fragment is recreated.
     * onCreateView reads "Address" and "IsPageCount" back. Address must be Serializable, as
     * putSerializable requires.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean load, int pageIndex) {
        WeatherHomeFragment homeFragment = new WeatherHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Load", load);
        bundle.putSerializable("Address", address);
        bundle.putInt("IsPageCount", pageIndex);
        homeFragment.setArguments(bundle);
        return homeFragment;
    }

    /**
     * Refresh entry point. It does nothing unless the address has a geometry with a location. It
     * always goes to the cache before the network: CachedWeatherTask decides whether the stored
     * entry is fresh enough or a request is needed. An exception while starting the task is
     * swallowed, so the refresh spinner then stays as it was.
     */
    private void fetchWeather() {
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + latitude +
                    "," + longitude
            );
            try {
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                // The key is the latitude, a comma, then the longitude, in Java's default double
                // formatting: 51.5 and -0.12 give "51.5,-0.12". WeatherFetchTask and applyAddress
                // build the same string, which is how a save and a later lookup meet.
                String cacheKey = String.valueOf(latitude) + ',' + String.valueOf(longitude);
                cacheTask = new CachedWeatherTask(getContext(), cacheKey, longitude, latitude);
                cacheTask.execute("");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Enables pull-to-refresh only while the weather scroll sits at its very top, so a drag inside
     * the page scrolls the content instead. It is kept in a field so updateUi can remove and
     * re-add this same instance.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            if (weatherScroll.getScrollY() == 0)
                refreshLayout.setEnabled(true);
            else
                refreshLayout.setEnabled(false);
        }
    };

    /**
     * Runs 15 seconds after a radar load starts, unless onPageFinished removed it first. If the
     * page is still loading, it stops the load, detaches and destroys the WebView, shows the
     * static placeholder and hides the progress bar. Clearing both flags lets a later updateUi or
     * visibility hint try again.
     */
    private Runnable radarTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!radarPageLoaded && radarLoading && radarWebView != null) {
                radarLoading = false;
                radarPageLoaded = false;
                radarWebView.stopLoading();
                radarAddressLayout.removeView(radarWebView);
                radarWebView.clearCache(true); radarWebView.destroy();
                radarWebView = null;
                radarPlaceholder.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * removeCallbacks comes first so that only one timeout is ever pending. A second load restarts
     * the 15-second window rather than stacking a second timer.
     */
    private void scheduleRadarTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(radarTimeoutTask);
        final int RADAR_LOAD_TIMEOUT_MS = 15_000;
        handler.postDelayed(radarTimeoutTask, RADAR_LOAD_TIMEOUT_MS);
    }

    private boolean visibilityHinted = false;

    /**
     * The pager calls this to report which page is shown. A page that becomes visible while
     * resumed starts its radar load, but only if none has started and the radar is not hidden.
     * loadRadarMap still needs weather data and only logs without it. Pages with index 4 or more
     * never load the radar here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            visibilityHinted = true;
            if (pageIndex < 4) {
                if (!radarPageLoaded && !radarLoading) {
                    try {
                        if (!hideRadarMap) {
                            loadRadarMap();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (isVisibleToUser) {
            visibilityHinted = true;
        } else {
            if (visibilityHinted) {
            }
        }
    }

    /**
     * Position of this page in the pager, read from the arguments in onCreateView. 0 marks the
     * page that saves its data. 4 and above show an underlined Radar label in place of the
     * embedded map.
     */
    int pageIndex = 0;
    /**
     * Set in bindViews on KitKat, where the radar block is hidden. Every call site shown checks it
     * before calling loadRadarMap.
     */
    boolean hideRadarMap = false;

    /**
     * The radar button, the map area, the overlay text and the radar label all open the full radar
     * screen, and only when the host is MainActivity. The two "more" entries lock the drawer
     * closed and then open the daily or hourly list screen, handing over the data, timezone,
     * offset and place name in a Bundle. Both do nothing until hourly data has arrived.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.llMoreDay:
                if (hourlyItems.size() != 0) {
                    mainActivity.weatherFragment = new DailyListFragment();
                    Bundle weatherBundle = new Bundle();
                    weatherBundle.putSerializable("KEY_DAY", dailyItems);
                    weatherBundle.putString("KEY_TIMEZONE", timezone);
                    weatherBundle.putInt("KEY_OFFSET", timezoneOffsetMs);
                    weatherBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.weatherFragment.setArguments(weatherBundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.replaceFragment(mainActivity.weatherFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyItems.size() != 0) {
                    mainActivity.backgroundFragment = new BackgroundFragment();
                    Bundle backgroundBundle = new Bundle();
                    backgroundBundle.putSerializable("KEY_HOURLY", hourlyItems);
                    backgroundBundle.putString("KEY_TIMEZONE", timezone);
                    backgroundBundle.putInt("KEY_OFFSET", timezoneOffsetMs);
                    backgroundBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.backgroundFragment.setArguments(backgroundBundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.replaceFragment(mainActivity.backgroundFragment, true);
                }
                break;
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run right after inflation, because the rest of this method and
        // applyAddress use the fields it fills.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();

        List<Address> addressList = Preference.getAddressList(getContext());

        // With more than three saved addresses the lock label is hidden. applyAddress applies the
        // same rule.
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getLockHomeText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockHomeText().setVisibility(View.VISIBLE);
        }

        // getArguments must be the Bundle built by newInstance; without it these reads throw.
        address = (Address) getArguments().getSerializable("Address");
        pageIndex = getArguments().getInt("IsPageCount");

        if (pageIndex >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarLabel.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                // setMargins takes pixels, so these 10 and 20 are not scaled for screen density.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(10, 20, 10, 20);
                radarBgLayout.setLayoutParams(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        weatherRequester = new WeatherFetcher(this);
        TextView rainChanceExplain = rootView.findViewById(R.id.tvRainChanceExplain);
        TextView snowChanceExplain = rootView.findViewById(R.id.tvSnowChanceExplain);
        // Both strings carry a {rain} or {snow} placeholder, which is stripped. The explanation
        // views and the static labels then hold the same plain text.
        rainChanceLabel = getString(R.string.ChanceRain);
        snowChanceLabel = getString(R.string.ChanceSnow);
        if (rainChanceLabel != null & rainChanceExplain != null) {
            rainChanceLabel = rainChanceLabel.replace("{rain}", "");
            rainChanceExplain.setText(rainChanceLabel);
        }
        if (snowChanceLabel != null & snowChanceExplain != null) {
            snowChanceLabel = snowChanceLabel.replace("{snow}", "");
            snowChanceExplain.setText(snowChanceLabel);
        }
        // The page in view when it is built loads its place; the others load when selected.
        if (getUserVisibleHint()) {
            // pageIndex == 0 makes only the first page save its result and use the device's time
            // offset.
            applyAddress(address, pageIndex == 0);
        }
        return rootView;
    }

    /**
     * Stops and destroys the WebView only while it is loading or loaded; after a timeout the field
     * is already null. Both flags are cleared even when a WebView call throws, because they sit
     * after the calls inside the same try.
     */
    @Override
    public void onDestroy() {
        try {
            if (radarWebView != null && (radarLoading || radarPageLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true); radarWebView.destroy();
            }
            radarLoading = false;
            radarPageLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Volley failure: after the base class handles it, the page falls back to the default
     * background and the refresh spinner stops.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setBackgroundImage(R.drawable.bg1);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Forwards the fragment's pause and resume to the radar WebView. On pause this happens before
     * the super call, and on resume after it.
     */
    @Override
    public void onPause() {
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Maps the current icon to a background drawable, or uses the default drawable when no icon
     * has arrived yet.
     */
    public void updateBackground() {
        if (mainActivity != null && currently != null && currently.getIcon() != null) {
            mainActivity.setBackgroundImage(WeatherBackground.getBackgroundResource(currently.getIcon()));
        } else {
            mainActivity.setBackgroundImage(R.drawable.bg1);
        }
    }

    /**
     * Needs both a network and weather data, because the map centre is parsed from the entity's
     * latitude and longitude strings; without them it only logs. Each call builds a new WebView
     * and clears the radar container before adding it. The overlay comes from the home radar
     * preference, lower-cased after checkRadarPreferences, and its name and parameters are added
     * to the query. The timeout is scheduled before loadUrl, so a page that never finishes is
     * still torn down.
     */
    public void loadRadarMap() {
        if (UtilsLib.isNetworkConnect(getContext()) && weather != null) {
            Log.d("showRadarMap", "showRadarMap");
            // parseDouble throws on a missing or malformed coordinate. Both updateUi and
            // setUserVisibleHint call this method inside a try block.
            double lat = Double.parseDouble(weather.getLatitude());
            double lng = Double.parseDouble(weather.getLongitude());
            String currentCoords = lat + "," + lng;
            // Remembers the coordinates of the map being loaded
            lastRadarCoords = currentCoords;
            radarLoading = true;
            radarWebView = new WebView(getContext());
            LinearLayout.LayoutParams radarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            radarWebView.setLayoutParams(radarLayoutParams);
            radarAddressLayout.removeAllViews();
            radarAddressLayout.addView(radarWebView);
            WeatherUtils.checkRadarPreferences(getContext());
            String myOverlay = PreferenceHelper.getRadarHomeScreenType(getContext());
            myOverlay = myOverlay.toLowerCase();
            String tempUrl = "http://radar.weatherapp.example/en/radar-mobile?lat=" + lat + "&lng=" + lng +
                    "&overlay=" + RadarOverlays.getOverlayName(myOverlay) + RadarOverlays.getOverlayParams(getContext(), myOverlay);
            radarPlaceholder.setVisibility(View.VISIBLE);
            scheduleRadarTimeout();
            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            radarWebView.loadUrl(tempUrl);
            radarWebView.getSettings().setBuiltInZoomControls(true);
            radarWebView.getSettings().setSupportZoom(true);
            radarWebView.getSettings().setAllowContentAccess(true);
            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    DebugLog.loge(newProgress + "%");
                }
            });
            // onPageStarted shows the progress bar. onPageFinished hides it and the placeholder,
            // cancels the pending timeout and marks the page loaded. That flag stops later
            // updateUi calls from rebuilding the radar.
            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.removeCallbacks(radarTimeoutTask);
                    radarPageLoaded = true;
                    radarLoading = false;
                    radarPlaceholder.setVisibility(View.GONE);
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    radarProgress.setVisibility(View.VISIBLE);
                }
            });
        } else {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weather);
        }
    }

    /**
     * Reapplies the first day's sunrise and sunset in the 24-hour or 12-hour pattern. It then
     * refreshes the clock and rebuilds the hourly strip, whose cells also depend on the format.
     * Times are Unix seconds, so each is multiplied by 1000. The timezone check skips everything
     * before the first result.
     */
    @Override
    public void updateSunTimes() {
        super.updateSunTimes();
        if (timezone != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateUtils.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffsetMs, "HH:mm"));
                sunsetText.setText(DateUtils.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffsetMs, "HH:mm"));
            } else {
                sunriseText.setText(DateUtils.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffsetMs, "hh:mm a"));
                sunsetText.setText(DateUtils.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffsetMs, "hh:mm a"));
            }
            updateClockText();
            setupHourlyList();
        }
    }

    /**
     * Does nothing when banners are off by feature flag or there is no network. An ad page swaps
     * the weather content for two banner slots and scrolls them to the top. A normal page only
     * gets the bottom banner.
     */
    public void showAdsIfNeeded() {
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                weatherContentLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdHelper.attachAdView(homeNativeAdLayout, AdPlacements.pageBannerLayout);
                AdHelper.attachAdView(secondAdLayout, AdPlacements.mainBannerLayout);
                adsScroll.fullScroll(ScrollView.FOCUS_UP);
            } else {
                AdHelper.attachAdView(bottomAdLayout, AdPlacements.mainBannerLayout);
            }
        }
    }

    /**
     * Chart side margins follow the clock format: 16dp per side for 12-hour, 7dp for 24-hour.
     * setupHourlyList uses the same switch to size hour cells at 60dp or 50dp.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(layoutParams);
    }

    /**
     * Redraws every temperature label after a unit change. Stored values are Fahrenheit; for
     * Celsius each is converted with fahrenheitToCelsius and rounded. It returns early while
     * timezone is still null, that is, before any result. Both lists are rebuilt at the end,
     * because their cells and the hourly chart also show temperatures.
     */
    @Override
    public void updateTemperatureText() {
        super.updateTemperatureText();
        if (timezone == null) return;
        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
            temperatureText.setText("" + Math.round(currently.getTemperature()));

            minTempText.setText("" + Math.round(todayData.getTemperatureMin()));
            maxTempText.setText("" + Math.round(todayData.getTemperatureMax()));
            minTempTopText.setText(Math.round(todayData.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(todayData.getTemperatureMax()) + "°");

            temperatureUnitText.setText("F");
            tempUnitSymbolText.setText("°" + getContext().getString(R.string.F));

        } else {
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));

            minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMin())));
            maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMax())));
            minTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMax())) + "°");

            temperatureUnitText.setText("C");
            tempUnitSymbolText.setText("°" + getContext().getString(R.string.C));
            // A rounded Celsius reading from 1 to 9 gets a leading zero, so 7 shows as "07". 0,
            // negative readings and 10 or more are shown unpadded. updateUi does not pad, so the
            // padding appears only after a unit change.
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10
                    & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            }

        }
        setupHourlyList();
        setupDailyList();
    }

    /**
     * Looks up every view once and wires the listeners. Later methods assume these fields are
     * non-null. Ad containers start hidden and the weather content starts visible; applyAddress
     * and showAdsIfNeeded switch them later.
     */
    public void bindViews() {
        locationClickLayout = rootView.findViewById(R.id.ll_click_location);
        locationClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.openMyLocation();
            }
        });
        homeNativeAdLayout = rootView.findViewById(R.id.ll_native_home_page);
        secondAdLayout = rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = rootView.findViewById(R.id.ll_native_adview);
        bottomAdLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        bottomNativeAdLayout = rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherContentLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        weatherContentLayout.setVisibility(View.VISIBLE);

        websiteLayout = rootView.findViewById(R.id.ll_website);
        radarAddressLayout = rootView.findViewById(R.id.web_radar_address);
        radarBgLayout = rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = rootView.findViewById(R.id.fr_radar_map);
        radarLabel = rootView.findViewById(R.id.tv_radar);
        // Only this exact API level hides the radar block and sets hideRadarMap; all other
        // versions keep the radar.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarBgLayout.setVisibility(View.GONE);
            hideRadarMap = true;
        }
        radarPlaceholder = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);
        overlayRadarText = rootView.findViewById(R.id.tv_overlay_web_radar);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.red_strip);

        weatherScroll = rootView.findViewById(R.id.scrollWeather);

        adsScroll = rootView.findViewById(R.id.scroll_page_ads);

        TextView clockText = rootView.findViewById(R.id.tv_type_time);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = rootView.findViewById(R.id.tvWindSpeed);
        windText = rootView.findViewById(R.id.tvWind);
        TextView speedText = rootView.findViewById(R.id.tvSpeed);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);
        humidityText = rootView.findViewById(R.id.tvHumidity);
        humidityBotText = rootView.findViewById(R.id.tvHumidity_bot);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        uvIndexText = rootView.findViewById(R.id.tvUvIndex);
        precipProbText = rootView.findViewById(R.id.tvPreciProbability);
        apparentTempText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        ImageView swichType = rootView.findViewById(R.id.switch_map_type);
        TextView labelDewPoint = rootView.findViewById(R.id.lbDewPoint);
        labelDewPoint.setText(getContext().getString(R.string.DewPoint) + ":");
        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        dailyRecycler = rootView.findViewById(R.id.rvDay);
        hourlyRecycler = rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = rootView.findViewById(R.id.llMoreDay);
        sunriseTopText = rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTopText = rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = rootView.findViewById(R.id.max_temp_top);
        tempUnitSymbolText = rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeText = rootView.findViewById(R.id.current_time_top);
        sunProgressBar = rootView.findViewById(R.id.sun_progress);
        windSpeedTopText = rootView.findViewById(R.id.wind_speed);
        FrameLayout layoutParent = rootView.findViewById(R.id.layout_parent);
        // Make the layout square once its width is known
        layoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the resize run once. Setting the height
                // requests a new layout, which would otherwise call this listener again.
                layoutParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = layoutParent.getMeasuredWidth();
                layoutParent.getMeasuredHeight();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
                layoutParams.height = width;
                layoutParent.setLayoutParams(layoutParams);
            }
        });
        nativeAdLayout.setVisibility(View.GONE);
        bottomNativeAdLayout.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        radarBgLayout.setOnClickListener(this);
        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        radarLabel.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        overlayRadarText.setOnClickListener(this);
        // Both scroll views start at the top. updateUi and applyAddress repeat this whenever new
        // content is shown.
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
        // Returning false leaves the touch to the scroll view, and this listener only lets the
        // refresh layout intercept again. updateUi later sets a different listener on the same
        // view.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                refreshLayout.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0)
                    refreshLayout.setEnabled(true);
                else
                    refreshLayout.setEnabled(false);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks.shareApp(getActivity());
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks.openWidgetInStore(getContext());
            }
        });
        // Opens the forecast website in a browser, with the device's language code, such as "de",
        // as the path.
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String localeCodes = Locale.getDefault().getLanguage();
                Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forecastsite.example/" + localeCodes));
                startActivity(websiteIntent);
            }
        });
    }

    /**
     * Builds a new adapter and layout manager on every call instead of updating the old ones, so
     * it can follow any data or unit change; it also rebuilds the bar chart. On Android N and
     * later the strip gets a minimum width of 56dp per day, so 8 days give 448dp. Errors are only
     * logged.
     */
    public void setupDailyList() {

        try {
            dailyAdapter = new RainChanceAdapter(getContext(), dailyItems, timezone, this);
            LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(manager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);
            updateDailyChartData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dailyRecycler.setMinimumWidth(dailyItems.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view7_day);
            // In a right-to-left layout, after 100 ms, the horizontal scroll view jumps to its
            // right end. That is where a right-to-left strip begins.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100L);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Goes through fetchWeather, so a pull within 15 minutes of the last save reuses the cached
     * entry instead of calling the network.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        fetchWeather();
        mainActivity.setLocationClickable(true);
    }

    /**
     * Only weather replies are handled here. The loading dialog and spinner are cleared first, and
     * parsing then runs off the main thread in WeatherFetchTask, replacing any parse still
     * running. The base class sees every reply afterwards.
     */
    @Override
    public void onSuccess(RequestType type, String response, String tag) {
        Log.e(WeatherHomeFragment.class.getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.dismissLoadingDialog();
        refreshLayout.setRefreshing(false);
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(response);
            weatherTask.execute("");
        }
        super.onSuccess(type, response, tag);
    }

    /**
     * Central render step for a parsed entity, whether it came from the cache or the network. It
     * stores the entity and the derived fields, fills every label in the user's units, rebuilds
     * both strips and charts, sets the background and sun progress, and finally starts the radar.
     * The daily data needs at least one day, since day 0 supplies today's min, max, pressure and
     * sun times.
     */
    private void updateUi(WeatherEntity weatherEntity) {
        if (saveToDatabase) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weatherEntity == null) return;
        DebugLog.loge("updateUI");
        this.weather = weatherEntity;
        try {
            timezoneOffsetMs = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e) {
        }
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
        currently = weatherEntity.getCurrently();
        timezone = weatherEntity.getTimezone();
        // For the saved page, the place's offset is replaced by the device's current one: the raw
        // offset plus daylight saving when it is in effect. A UTC+1 zone in summer gives 3,600,000
        // + 3,600,000 = 7,200,000. The result is stored under its own preference key.
        if (saveToDatabase) {
            int offsetMs = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offsetMs += TimeZone.getDefault().getDSTSavings();
            }
            if (timezoneOffsetMs != offsetMs) {
                timezoneOffsetMs = offsetMs;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffsetMs, getContext());
        }
        // Entity times are Unix seconds, so each is multiplied by 1000. The date line is the
        // localised short weekday followed by the long date.
        dateText.setText(DateUtils.formatWithLocale(currently.getTime() * 1000, timezoneOffsetMs, "EEE", getContext()) + ' ' + DateUtils.formatLongDate(currently.getTime() * 1000, timezoneOffsetMs, getContext()));
        hourText.setText(DateUtils.formatWithOffset(currently.getTime() * 1000, timezoneOffsetMs, "HH:mm"));
        currentTimeText.setText(DateUtils.formatWithOffset(currently.getTime() * 1000, timezoneOffsetMs, "HH:mm"));
        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        summaryText.setSelected(true);
        // The full hourly list is kept for the detail screen opened from onClick. setupHourlyList
        // shows only its first 25 entries.
        hourlyItems = weather.getHourly().getData();
        dailyItems = weather.getDaily().getData();
        todayData = dailyItems.get(0);

        if (!is12HourFormat()) {
            String sunrise = DateUtils.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffsetMs, "HH:mm");
            String sunset = DateUtils.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffsetMs, "HH:mm");
            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);
            sunriseTopText.setText(sunrise);
            sunsetTopText.setText(sunset);
        } else {
            // In 12-hour mode, periods are removed from the sunrise text, and both top labels are
            // upper-cased.
            String sunrise = DateUtils.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffsetMs, "hh:mm a").replaceAll("\\.", "");
            String sunset = DateUtils.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffsetMs, "hh:mm a");
            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);
            sunriseTopText.setText(sunrise.toUpperCase());
            sunsetTopText.setText(sunset.toUpperCase());
        }
        updateClockText();

        if (isFahrenheit()) {
            String tempUnitSymbol = "°" + getContext().getString(R.string.F);
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            tempUnitSymbolText.setText(tempUnitSymbol);
            minTempTopText.setText(Math.round(todayData.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(todayData.getTemperatureMax()) + "°");
        } else {
            String tempUnitSymbol = "°" + getContext().getString(R.string.C);
            temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            tempUnitSymbolText.setText(tempUnitSymbol);
            minTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMax())) + "°");
        }

        // Wind speed arrives in mph. Setting 0, the default, shows km/h; 1 shows mph; any other
        // value shows m/s. Each is rounded to a whole number.
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }
        // Cloud cover and humidity are fractions, so they are multiplied by 100 and rounded: 0.634
        // shows as 63%.
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + "%");
        weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
        humidityText.setText(Math.round(currently.getHumidity() * 100) + "%");
        humidityBotText.setText(Math.round(currently.getHumidity() * 100) + "%");

        // Pressure comes from today's daily entry, not the current reading. Setting 0 is mmHg, 1
        // (the default) is hPa, 2 is atm and 3 is mbar. Any other value leaves the text unchanged.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (pressureUnit == 0) {//mmhg
            pressureText.setText(WeatherUtils.hpaToMmHg(todayData.getPressure()) + " " + getContext().getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {//hpa
            pressureText.setText(WeatherUtils.formatPressure(todayData.getPressure()) + " " + getContext().getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            pressureText.setText(WeatherUtils.hpaToAtm(todayData.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (pressureUnit == 3) {
            pressureText.setText(WeatherUtils.hpaToMbar(todayData.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }

        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
        } else {
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
        }
        // Precipitation intensity arrives in inches. Setting 0 converts it to mm with up to six
        // decimals and trailing zeros dropped; any other setting shows inches with four decimals.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            precipitationText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str)));
        } else {
            precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }
        precipProbText.setText(Math.round(currently.getPrecipProbability() * 100) + "%");
        uvIndexText.setText(currently.getUvIndex() + "");
        precipProbabilityLabel = rootView.findViewById(R.id.lbPreciProbability);

        try {
            // The snow label is used only when the type equals "snow", ignoring case. Any other or
            // missing type gets the rain label, and an exception falls back to the generic
            // probability string.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {
                precipProbabilityLabel.setText(snowChanceLabel);
            } else {
                precipProbabilityLabel.setText(rainChanceLabel);
            }
        } catch (Exception e) {
            if (precipProbabilityLabel != null) {
                precipProbabilityLabel.setText(R.string.precip_probability_str);
            }
        }

        setupHourlyList();
        setupDailyList();
        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        WeatherUtils.getWindDirection(currently.getWindBearing(), getContext());
        precipTypeIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
        mainActivity.setBackgroundImage(WeatherBackground.getBackgroundResource(currently.getIcon()));
        // A view holds one touch listener, so the second call replaces the first. The listener
        // left in force asks the refresh layout not to intercept.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                refreshLayout.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                refreshLayout.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // One scroll listener, however often the page is drawn again.
        weatherScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        // Sun progress is the share of daylight elapsed, in percent, clamped to 0–100. With
        // sunrise at 1,000, sunset at 44,200 and now at 22,600 seconds: 100 × 21,600 / 43,200 =
        // 50. Before sunrise it shows 0, after sunset 100. Equal sunrise and sunset times leave it
        // at 0.
        DataDay today = dailyItems.get(0);
        long daylightDuration = (today.getSunsetTime() - today.getSunriseTime());
        long currentTime = weather.getCurrently().getTime();
        int daylightProgress = 0;
        if (daylightDuration != 0) {
            daylightProgress = (int) (100 * (currentTime - today.getSunriseTime()) / daylightDuration);
        }
        sunProgressBar.setMax(100);
        if (daylightProgress >= 0 && daylightProgress <= 100) {
            sunProgressBar.setProgress(daylightProgress);
        } else {
            if (daylightProgress > 100) {
                sunProgressBar.setProgress(100);
            }
            if (daylightProgress < 0) {
                sunProgressBar.setProgress(0);
            }
        }
        // The radar starts here because loadRadarMap needs weather to be set. The two flags keep
        // it to one load per page, unless a timeout has cleared them.
        if (pageIndex < 4) {
            if (!radarPageLoaded && !radarLoading) {
                try {
                    if (!hideRadarMap) {
                        loadRadarMap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True when the current configuration lays views out right to left. Both strips and the hourly
     * chart use it.
     */
    public boolean isRtl() {
        if (getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns off touch, drag, zoom and pinch so the chart only displays, and hides the legend and
     * the X axis. An empty list or a missing chart skips everything. In right-to-left layouts the
     * values are reversed, so [12, 15, 9] is drawn as [9, 15, 12] and the line runs the same way
     * as the hour strip.
     */
    public void configureHourlyChart(ArrayList<Integer> hourDataFormat) {
        Log.d("initChartHourly", hourDataFormat.size() + "");
        if (hourlyChart == null || hourDataFormat.isEmpty()) return;
        updateChartMargins();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        if (isRtl()) {
            ArrayList<Integer> dataRtl = new ArrayList<>();
            for (int i = hourDataFormat.size() - 1; i >= 0; i--) {
                dataRtl.add(hourDataFormat.get(i));
            }
            drawHourlyChart(dataRtl);
        } else {
            drawHourlyChart(hourDataFormat);
        }
        hourlyChart.getLegend().setEnabled(false);
        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(Color.TRANSPARENT);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Each entry's x is its list index 0, 1, 2 and so on, so points line up with the hour cells by
     * position. The first call creates a filled, styled data set with degree-formatted value
     * labels. Later calls only swap the values of data set 0 and notify the chart, which keeps the
     * styling. Both Y axes are hidden.
     */
    public void drawHourlyChart(ArrayList<Integer> intHourDataFormat) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        setChartAxisRange(intHourDataFormat, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);
        ArrayList<Entry> values = new ArrayList<>();
        for (int z = 0; z < intHourDataFormat.size(); z++) {
            values.add(new Entry(z, intHourDataFormat.get(z), null));
        }
        if (hourlyChart.getData() == null || hourlyChart.getData().getDataSetCount() <= 0) {
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new DegreeValueFormatter(getContext()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);
        } else {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0))
                    .setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        }
        hourlyChart.invalidate();
    }

    /**
     * Builds one bar item per day, holding its min, max and range. For Celsius each value is
     * converted and truncated; Fahrenheit values are truncated only when the item is built.
     * Returns without touching the chart when there is no daily data.
     */
    public void updateDailyChartData() {
        if (weather == null || weather.getDaily() == null || (weather.getDaily().getData().isEmpty())) {
            return;
        }
        List<DataDay> allDays = weather.getDaily().getData();
        ArrayList<BarChartItem> coordinates = new ArrayList<>();
        int maxProgress = 0;
        for (DataDay day : allDays) {

            double tempMax = day.getTemperatureMax();
            double tempMin = day.getTemperatureMin();
            if (!isFahrenheit()) {
                tempMax = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax());
                tempMin = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin());
            }
            // For example, a max of 75.6 and a min of 58.2 °F give (int) 17.4 = 17, stored as
            // BarChartItem(17, 58, 75).
            int dayMaxProgress = (int) Math.abs(tempMax - tempMin);
            if (maxProgress < dayMaxProgress) {
                maxProgress = dayMaxProgress;
            }
            BarChartItem i = new BarChartItem(
                    dayMaxProgress,
                    (int) tempMin,
                    (int) tempMax);
            coordinates.add(i);
        }
        for (int j = 0; j < coordinates.size(); j++) {
            // progressMax can only be set once every day has been seen. Every bar then shares one
            // scale: ranges 10, 14 and 8 all get 14.
            coordinates.get(j).progressMax = maxProgress;
        }
        setupDailyBarChart(coordinates);
    }

    /**
     * Replaces the bar strip's adapter and layout manager on each call. On Android N and later it
     * uses the same 56dp-per-day minimum width as the daily list, so the two strips line up.
     */
    public void setupDailyBarChart(ArrayList<BarChartItem> coordinates) {
        BarChartAdapter chartAdapter = new BarChartAdapter(getContext(), coordinates);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(chartAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyItems.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Shows exactly the first 25 hours. If fewer are stored, get throws inside the try, and the
     * adapter, chart and width all stay as they were; only a log is written. On Android N and
     * later each cell takes 60dp in 12-hour mode and 50dp otherwise, so 25 hours span 1,500dp or
     * 1,250dp.
     */
    public void setupHourlyList() {
        try {
            ArrayList<DataHour> hourlyItems24 = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                hourlyItems24.add(hourlyItems.get(i));
            }
            hourlyAdapter = new HourlyRainAdapter(getContext(), hourlyItems24, timezoneOffsetMs, isFahrenheit(), is12HourFormat(), this, this);
            LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(manager);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter);

            updateHourlyTemperatures(hourlyItems24);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (is12HourFormat()) {
                    hourlyRecycler.setMinimumWidth(hourlyItems24.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    hourlyRecycler.setMinimumWidth(hourlyItems24.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100L);
            }

        } catch (Exception e) {

        }
    }

    /**
     * For weather requests it clears the loading state, makes the location control clickable again
     * and shows the message when it is not empty. Error code -101 keeps the current background;
     * any other code resets it to the default.
     */
    @Override
    public void onError(RequestType type, int errorCode, String message) {
        WeatherUtils.dismissLoadingDialog();
        refreshLayout.setRefreshing(false);
        Log.e(WeatherHomeFragment.class.getSimpleName(), "onError: " + address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setLoading(false);
            mainActivity.setLocationClickable(true);
            if (errorCode != -101) {
                mainActivity.setBackgroundImage(R.drawable.bg1);
            }
            refreshLayout.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onError(type, errorCode, message);
    }

    /**
     * Adapter callback that repeats the "more" navigation from onClick, for an hour or day cell,
     * without checking first that hours have loaded.
     */
    @Override
    public void onDayOrHourClick(View item, boolean shouldHighlight) {
        switch (item.getId()) {
            case R.id.ll_hour:
                mainActivity.backgroundFragment = new BackgroundFragment();
                Bundle backgroundBundle = new Bundle();
                backgroundBundle.putSerializable("KEY_HOURLY", hourlyItems);
                backgroundBundle.putString("KEY_TIMEZONE", timezone);
                backgroundBundle.putInt("KEY_OFFSET", timezoneOffsetMs);
                backgroundBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.backgroundFragment.setArguments(backgroundBundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.replaceFragment(mainActivity.backgroundFragment, true);
                break;
            case R.id.ll_day:
                mainActivity.weatherFragment = new DailyListFragment();
                Bundle weatherBundle = new Bundle();
                weatherBundle.putSerializable("KEY_DAY", dailyItems);
                weatherBundle.putString("KEY_TIMEZONE", timezone);
                weatherBundle.putInt("KEY_OFFSET", timezoneOffsetMs);
                weatherBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.weatherFragment.setArguments(weatherBundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.replaceFragment(mainActivity.weatherFragment, true);
                break;
            default:
                break;
        }
    }

    private void setChartAxisRange(ArrayList<Integer> intHourDataFormat, YAxis leftAxis) {
        // Sorts a copy, so the caller's order, which sets the x positions, stays unchanged. The
        // range is padded to 2 above the highest value and 5 below the lowest: [12, 15, 9] gives 4
        // to 17.
        ArrayList<Integer> sortValues = new ArrayList<>(intHourDataFormat);
        Collections.sort(sortValues);
        if (!sortValues.isEmpty()) {
            leftAxis.setAxisMaximum(sortValues.get(sortValues.size() - 1) + 2);
            leftAxis.setAxisMinimum(sortValues.get(0) - 5);
        }
    }

    /**
     * Parses a network reply off the main thread. It stamps the entity with the place name and the
     * current time, which both cache freshness checks compare against. It then saves the entity
     * under the latitude,longitude key and updates the home-screen widgets. doInBackground returns
     * true in every case, while onPostExecute renders only a parsed entity and then stops the
     * spinner.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weatherEntity = null;
        private String response;

        WeatherFetchTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // A null parse result skips saving, and onPostExecute leaves the UI as it is.
            weatherEntity = JsonUtils.fromJson(response, WeatherEntity.class);
            /**
             * Save weather data here
             */
            if (weatherEntity != null) {
                weatherEntity.setAddressFormatted(WeatherHomeFragment.this.address.getFormatted_address());
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (WeatherHomeFragment.this.address != null) {
                    try {
                        String cacheKey = String.valueOf(WeatherHomeFragment.this.address.getGeometry().getLocation().getLat()) + ","
                                + String.valueOf(WeatherHomeFragment.this.address.getGeometry().getLocation().getLng());
                        ApplicationModules.getInstance().saveWeatherData(WeatherHomeFragment.this.getContext(), cacheKey, weatherEntity);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
                WeatherUtils.updateWidgets(WeatherHomeFragment.this.getContext());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (weatherEntity != null) {
                updateUi(weatherEntity);
            }

            refreshLayout.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }

    }

    /**
     * Reads the cached entity off the main thread. An entry saved under 15 minutes (900,000 ms)
     * ago is used without a network call. Anything older or missing starts a network load behind a
     * loading dialog. When offline, it shows the default background and a no-network toast
     * instead.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String idCache;
        private Context context;
        double longitude, latitude;

        public CachedWeatherTask(Context context, String idCache, double longitude, double latitude) {
            this.context = context;
            this.idCache = idCache;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, idCache);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {

            // An entry saved 10 minutes ago is reused here; one saved 20 minutes ago is fetched
            // again.
            if (result != null && System.currentTimeMillis() - result.getUpdatedTime() < 15 * 60 * 1000) {
                /** data haven't updated */
                DebugLog.loge("\nUse data in DB"
                        + " - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // When data is already on screen, a fresh cache entry changes nothing and only
                // stops the spinner.
                if (weather == null) {
                    updateUi(result);
                }
                refreshLayout.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            } else {
                /** null or to old */
                if (UtilsLib.isNetworkConnect(context)) {
                    WeatherUtils.showLoadingDialog(context, context.getString(R.string.alert_loading_data));
                    weatherRequester.loadWeather(latitude, longitude, 0L);
                } else {
                    mainActivity.setBackgroundImage(R.drawable.bg1);
                    refreshLayout.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }

    TextView precipProbabilityLabel;
    AddressWeatherTask addressWeatherTask;

    /**
     * Points the page at a place and starts showing it. The lock label follows the same
     * three-address rule as onCreateView. A current-location entry with no name gets the localised
     * current-location text, which then becomes the activity title. Ad pages show banners instead
     * of weather. Other pages look up their cached data, cancelling any earlier lookup.
     */
    public void applyAddress(Address address, boolean saveToDatabase) {
        this.address = address;
        this.saveToDatabase = saveToDatabase;

        boolean isAdViewAddress = this.address.isAdView();
        List<Address> addressList = Preference.getAddressList(getContext());

        if (addressList != null && addressList.size() > 3) {
            mainActivity.getLockHomeText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockHomeText().setVisibility(View.VISIBLE);
        }

        if (this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) {
            if (this.address.isCurrentAddress) {
                this.address.setFormatted_address(getString(R.string.txt_current_location));
            }
        }
        mainActivity.setTitle(this.address.getFormatted_address());
        if (isAdViewAddress) {
            weatherContentLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(secondAdLayout, AdPlacements.mainBannerLayout);
            AdHelper.attachAdView(homeNativeAdLayout, AdPlacements.pageBannerLayout);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            weatherContentLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            weatherScroll.fullScroll(ScrollView.FOCUS_UP);
            if (this.address != null && this.address.getGeometry() != null) {
                String idCache = String.valueOf(this.address.getGeometry().getLocation().getLat()) + ","
                        + String.valueOf(this.address.getGeometry().getLocation().getLng());
                if (addressWeatherTask != null) {
                    addressWeatherTask.cancel(true);
                }
                addressWeatherTask = new AddressWeatherTask(getContext(), idCache);
                addressWeatherTask.execute("");
            }
        }
    }

    /**
     * Cache lookup for applyAddress, with a looser limit than CachedWeatherTask. An entry up to 30
     * minutes (1,800,000 ms) old is rendered directly. An older entry sets the background and then
     * calls fetchWeather, and a missing entry also calls fetchWeather. Since fetchWeather reuses
     * only entries under 15 minutes old, a 20-minute-old entry is shown from cache while a
     * 40-minute-old one goes to the network.
     */
    private class AddressWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String idCache;

        public AddressWeatherTask(Context context, String idCache) {
            this.idCache = idCache;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstance().getWeatherData(WeatherHomeFragment.this.getContext(), idCache);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            if (result != null) {
                mainActivity.setBackgroundImage(WeatherBackground.getBackgroundResource(result.getCurrently().getIcon()));
                if (System.currentTimeMillis() - result.getUpdatedTime() > 30 * 60 * 1000) {
                    WeatherHomeFragment.this.fetchWeather();
                } else {
                    WeatherHomeFragment.this.updateUi(result);
                }
            } else {
                fetchWeather();
            }
        }
    }

    /**
     * Redraws precipitation and wind after a settings change, using the same unit codes as
     * updateUi. It returns early before the first result. Inches are shown here as the raw number,
     * not with four decimals.
     */
    @Override
    public void updateWindAndPrecip() {
        super.updateWindAndPrecip();
        if (timezone == null) return;
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            precipitationText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str)));
        } else {
            precipitationText.setText(currently.getPrecipIntensity() + getContext().getString(R.string.inch_str));
        }
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }

    }

    /**
     * Converts each hour to whole degrees in the chosen unit, so 71.6 °F shows as 72 in
     * Fahrenheit, and then draws the chart. setupHourlyList passes the same 25 hours the strip
     * shows.
     */
    public void updateHourlyTemperatures(ArrayList<DataHour> hourlyItems) {
        ArrayList<Integer> hourDataFormat = new ArrayList<>();
        for (DataHour hour : hourlyItems) {
            int temp = (int) Math.round((hour.getTemperature()));
            if (!isFahrenheit()) {
                temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()));
            }
            hourDataFormat.add(temp);
        }
        configureHourlyChart(hourDataFormat);
    }

    /**
     * Shows the present time at the place, not the data's timestamp, using the stored offset. In
     * 12-hour mode the AM/PM marker loses its periods and is upper-cased, so "p.m." shows as "PM".
     * Errors are ignored and the old text stays.
     */
    @Override
    public void updateClockText() {
        try {
            if (!is12HourFormat()) {
                currentTimeText.setText(DateUtils.formatNow(timezoneOffsetMs, "HH:mm"));
            } else {
                String timeTypeSignal = DateUtils.formatNow(timezoneOffsetMs, "a").replaceAll("\\.", "");
                currentTimeText.setText(DateUtils.formatNow(timezoneOffsetMs, "hh:mm") + ' ' + timeTypeSignal.toUpperCase());
            }
        } catch (Exception e) {

        }
    }

    /**
     * A daily row opens the hourly forecast for that day. It passes the place name, timezone,
     * coordinates and that day's time value from the loaded data. Nothing happens until weather is
     * loaded, and any failure, such as a missing geometry or an index past the days, is only
     * logged.
     */
    @Override
    public void onItemClick(View item, int itemPosition, boolean shouldHighlight) {
        switch (item.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (weather != null) {
                        String addressName = address.getFormatted_address();
                        double latitude = address.getGeometry().getLocation().getLat();
                        double longitude = address.getGeometry().getLocation().getLng();
                        long dayTime = weather.getDaily().getData().get(itemPosition).getTime();
                        mainActivity.forecastFragment = HourlyForecastFragment.newInstance(addressName, timezone, latitude, longitude, dayTime);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.replaceFragment(mainActivity.forecastFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

            default:
                break;
        }
    }

    /**
     * Touching an hour or day cell tells the pager not to intercept this gesture, so a horizontal
     * drag scrolls the strip instead of switching pages.
     */
    @Override
    public void onItemTouch(View item, int itemPosition) {
        switch (item.getId()) {
            case R.id.ll_hour:
            case R.id.ll_day:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
            default:
                break;
        }
    }

}
