/*
 * Drives the main weather screen: a pager of saved addresses with an advertisement entry kept
 * last, a navigation drawer, and a toolbar with location, lock-screen and background controls, all
 * behind a splash phase that can wait for an open-app interstitial. onCreate shows the splash,
 * starts the splash timer, registers five broadcast receivers, starts a location request or a
 * permission prompt, and builds the views. addressList is the shared state behind the pager. It is
 * refilled from ApplicationModules, from the location broadcast or from an IP lookup whose answer
 * arrives in onSuccess, and each refill calls ensureAdAddress before the adapter is rebuilt or
 * reloaded. When the splash ends, onSplashFinished repeats the location request and shows the
 * news-permission and pro-version prompts. The banner, gift and open-app ad loaders each fall back
 * to two further unit ids on failure, and the banner and gift results are published through
 * AdPlacements fields.
 */
package com.bridatro.live.weather.forecast.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.android.volley.VolleyError;
import com.chanel.lib.RateDialogActivity;
import com.chanel.lib.RateExitState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lib.rate.RateHelper;
import com.bridatro.live.weather.forecast.widget.activities.BaseActivity;
import com.bridatro.live.weather.forecast.widget.activities.MyLocationActivity;
import com.bridatro.live.weather.forecast.widget.activities.radar.RadarActivity;
import com.bridatro.live.weather.forecast.widget.adapter.LocationPagerAdapter;
import com.bridatro.live.weather.forecast.widget.custom.CustomViewPager;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.fragments.BackgroundFragment;
import com.bridatro.live.weather.forecast.widget.fragments.DailyListFragment;
import com.bridatro.live.weather.forecast.widget.fragments.HourlyForecastFragment;
import com.bridatro.live.weather.forecast.widget.fragments.NavigationDrawerFragment;
import com.bridatro.live.weather.forecast.widget.fragments.WeatherHomeFragment;
import com.bridatro.live.weather.forecast.widget.models.LocationNetwork;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.location.Geometry;
import com.bridatro.live.weather.forecast.widget.models.location.Location;
import com.bridatro.live.weather.forecast.widget.network.BaseApplication;
import com.bridatro.live.weather.forecast.widget.network.LocationFetcher;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.news.WeatherNewsSettings;
import com.bridatro.live.weather.forecast.widget.service.LocationService;
import com.bridatro.live.weather.forecast.widget.service.NotificationService;
import com.bridatro.live.weather.forecast.widget.service.ServiceLockScreen;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.utils.AppLinks;
import com.bridatro.live.weather.forecast.widget.utils.DisplayUtils;
import com.bridatro.live.weather.forecast.widget.utils.GeoPlaceStore;
import com.bridatro.live.weather.forecast.widget.utils.PermissionHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;
import com.bridatro.live.weather.forecast.widget.weather.CirclePageIndicator;
import com.bridatro.live.weather.forecast.widget.weather.SingleClickListener;
import com.bridatro.live.weather.forecast.widget.weather.LockStateListener;
import com.bridatro.live.weather.forecast.widget.weather.customview.WeatherPageChangeListener;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationCallbacks, ActivityCompat.OnRequestPermissionsResultCallback, LockStateListener {
    /**
     * Assigned near the end of onCreate; static callers reach the running activity through this
     * field or through getInstance.
     */
    public static MainActivity instance;
    /**
     * Looked up from the layout in initViews; lockScreenReceiver and refreshBackground call into
     * it when it is non-null.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;
    /**
     * True from the end of onCreate until onStop.
     */
    public static boolean isActive = false;
    /**
     * Base splash length in milliseconds: startSplashTimer waits 2000 ms with debug logging and
     * 7000 ms otherwise, and hides the splash view once 2000 ms have passed while still waiting
     * for the open-app ad.
     */
    private static int LOCATION_WAIT_MS = 2000;
    private AlertDialog exitDialog;
    private ImageView homeImage;
    private ImageView locationImage;
    private TextView titleText;
    private LinearLayout titleLayout;
    private LinearLayout locationLayout;
    private RelativeLayout optionHomeLayout;
    private LinearLayout lockHomeLayout;
    private TextView lockHomeText;
    private ImageView giftImage;
    private ImageView lockImage;
    /**
     * Re-read from the KEY_LOCK_SCREEN preference on each tap of the lock control, so it reflects
     * the stored state at that moment.
     */
    private boolean isLockScreenOn = false;
    private boolean hasCurrentLocation;
    private CustomViewPager viewPager;
    /**
     * Loaded from the KEY_FIRT_SETTINGS preference in onCreate; it allows the GPS settings dialog
     * to appear once on launch and is cleared together with the stored value when that dialog is
     * shown.
     */
    private boolean isFirstSettings = false;
    private ProgressDialog progressDialog;
    /**
     * Set when the user taps the location button; while true, a new address result moves the pager
     * to page 1 and cancelling the GPS dialog falls back to an IP lookup. Cleared by onSuccess, by
     * the low-accuracy dialog's cancel and by a denied location permission.
     */
    private boolean locationRequested = false;
    /**
     * Zero until setBackgroundImage or setBackgroundRes stores a drawable; setHomeBackground uses
     * bg1 while it is still zero.
     */
    private int backgroundResId;
    private Toolbar toolbar;
    /**
     * Refilled in place with clear and addAll and never reassigned, so the reference passed to the
     * adapter and the page-change listener in setupPager is the same list object.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    /**
     * Title shown for the home pages; onBack and onToolbarNavigate restore it when the last
     * fragment on the back stack is popped.
     */
    private String currentTitle;
    private LocationPagerAdapter pagerAdapter;
    private ConnectivityManager connectivityManager;
    private CirclePageIndicator pageIndicator;
    /**
     * Set from outside through setWeatherListener; the lock toggles and the overlay-permission
     * result report lock changes to it with the tag LOCK_HOME.
     */
    private LockStateListener weatherListener;
    /**
     * City name passed by a widget launch; selectAddressByName uses it to open that city's page
     * after the pager is built or refreshed.
     */
    private String widgetLocation;
    private ImageView autoChangeBgButton;
    /**
     * Drives the 100 ms polling of exitCheckRunnable after the rate dialog has been shown.
     */
    private Handler exitHandler = new Handler();
    /**
     * Snapshot of connectivity taken once in onCreate; the posted ad loading and
     * loadAddressesAndLocation read this snapshot rather than checking again.
     */
    private boolean networkConnected = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * The retry counters below each run from 0 to 2 for one ad loader: 1 and 2 select the retry_1
     * and retry_2 unit ids, and they return to 0 on a successful load or after the third failure.
     */
    private int bannerRetryCount = 0;
    private int bannerPageRetryCount = 0;
    private int bannerDialogRetryCount = 0;
    private int opaRetryCount = 0;
    int giftRetryCount;
    /**
     * Time of the first resume, then of the last timed refresh; onResume reloads the current page
     * when more than 60 seconds have passed since it.
     */
    private long lastResumeTime = 0;

    /**
     * Counts ready interstitials at back navigation; showInterstitialIfReady shows one only when
     * the count is 0 or a multiple of 3.
     */
    private int interstitialShowCount = 0;

    private InterstitialAd interstitialAd;
    /**
     * Cleared by the location button so later address refreshes stop jumping back to the widget's
     * city.
     */
    private boolean hasWidgetExtra;
    Handler marqueeHandler;
    private WeatherPageChangeListener pageChangeListener;
    private AlertDialog locationDialog;
    /**
     * Open-app interstitial; null until loadInterstitialOpa creates it and set back to null after
     * its third failed load, which lets the splash timer stop waiting.
     */
    private InterstitialAd interstitialOpaAd;
    public BackgroundFragment backgroundFragment;
    public DailyListFragment weatherFragment;
    public HourlyForecastFragment forecastFragment;
    FrameLayout loadingLayout;
    private CountDownTimer splashTimer;
    /**
     * IP-based locator created in onCreate; requestLocationIp skips a new lookup while it reports
     * busy.
     */
    private LocationFetcher ipLocator;

    private MaterialDialog newsPermissionDialog;
    private View splashView;
    // Bien trang thai app
    public volatile boolean localeChanged = false;
    /**
     * Cleared first in onDestroy so that IP lookup answers arriving afterwards are ignored by
     * onSuccess and onError.
     */
    public volatile boolean activityAlive = true;
    /**
     * Set when a connectivity change arrives while BaseApplication's network flag is off between
     * onPause and onResume; onResume then runs refreshLocationState.
     */
    boolean pendingNetworkRefresh = false;
    private volatile boolean opaPending = false;
    /**
     * Set when the splash hands over to the open-app interstitial, so that the ad's close callback
     * finishes the splash by calling onSplashFinished.
     */
    private volatile boolean giftPending = false;
    private boolean settingsPending = false;

    /**
     * When true, the splash ends without showing the open-app interstitial even if one is loaded.
     */
    public volatile boolean adsDisabled = false;
    /**
     * Set by handleSettingsExtra when the launch intent carries OPEN_APP_SETTINGS; the toolbar
     * navigation action then runs 200 ms later.
     */
    public boolean openSettingsExtra = false;
    /**
     * Switches the title to endless marquee scrolling, a repeat limit of -1; showMarqueeTitle
     * posts it 3 seconds after the title is set with an end ellipsis.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    /**
     * Polls every 100 ms until the rate library's RateExitState reports an exit request, then
     * clears that request, stops polling and finishes the activity; scheduleExit starts it after
     * the rate dialog opens.
     */
    private Runnable exitCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (RateExitState.isExitRequested()) {
                RateExitState.setExitRequested(false);
                exitHandler.removeCallbacks(exitCheckRunnable);
                exitCheckRunnable = null;
                exitHandler = null;
                finish();
            } else {
                exitHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Handles the location service broadcast: reloads the stored addresses, appends the ad entry,
     * builds the pager or reloads its pages, and moves to the first address page when the user
     * asked for a location.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            ApplicationModules.getInstance();
            List<Address> addresses = ApplicationModules.getAddressList(context);
            addressList.clear();
            addressList.addAll(addresses);
            // The ad entry must be last before the adapter sees the list, so it is re-attached on
            // every refill.
            ensureAdAddress(addressList);
            if (pagerAdapter == null) setupPager();
            else pagerAdapter.reloadPages();
            // With the ad entry appended, a size of at least 2 means one real address exists; page
            // 1 is where selectAddressByName places list index 0.
            if (viewPager != null && addressList.size() >= 2 && locationRequested) {
                viewPager.setCurrentItem(1);
            }
            // Reloads the first address page's data whenever that page is the one showing, whether
            // or not the pager just moved to it.
            if (viewPager.getCurrentItem() == 1) pagerAdapter.setFragmentAddress(1);

        }
    };

    /**
     * Only records the change; the restart happens in onRestoreInstanceState when the system
     * recreates the activity.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore the sticky broadcast delivered on registration
            if (isInitialStickyBroadcast()) {
                return;
            }

            // Defaults to offline when the connectivity check throws.
            boolean networkFlag = false;
            try {
                networkFlag = UtilsLib.isNetworkConnect(MainActivity.this);
            } catch (Exception e) {
            }

            try {
                // BaseApplication's network flag is off between onPause and onResume, so a change
                // seen while paused is deferred to onResume through pendingNetworkRefresh.
                if (!BaseApplication.isNetworkEnabled()) {
                    pendingNetworkRefresh = true;
                    return;
                }
                if (networkFlag) {
                    pendingNetworkRefresh = false;
                    // Back online: the network-settings dialog stored in locationDialog is no
                    // longer needed.
                    if (locationDialog != null && locationDialog.isShowing()) {
                        locationDialog.dismiss();
                    }
                    boolean currentLocationOn = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    // Current-location mode with no stored current address needs an IP lookup,
                    // which shows progress; otherwise the pager is rebuilt from the stored list.
                    // refreshLocationState repeats this same choice on resume.
                    if (ApplicationModules.getCurrentAddress(getContext()) == null && currentLocationOn) {
                        requestLocationIp(true);
                    } else {
                        ArrayList<Address> list = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
                        updateAddresses(list);
                    }
                } else{
                    // Offline: any progress dialog is closed and a network-not-found toast is
                    // shown.
                    dismissProgress();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Syncs the toolbar lock icon with the KEY_LOCK_SCREEN preference when the unlock action is
     * broadcast, then lets the drawer refresh its own state through onResume.
     */
    private BroadcastReceiver lockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (MainActivity.navigationDrawerFragment != null)
                MainActivity.navigationDrawerFragment.onResume();

        }
    };

    /**
     * ACTION_TIME_TICK arrives once a minute while registered, and each tick asks the radar
     * placement to refresh.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AdPlacements.RadarRefresher.refresh();

        }

    };

    /**
     * Reads the widget extras, binds the toolbar, drawer, pager and control views, and installs
     * their click handlers; the first pager build is posted rather than run inline.
     */
    private void initViews() {
        boolean currentLocationOn = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidgetExtra = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);
        // A zero-delay post runs after the current message finishes, so the address load and pager
        // build happen after onCreate has returned and all views below are bound.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddressesAndLocation();
                setupPager();
                // A widget launch opens the widget's city once the pager exists.
                if (hasWidgetExtra) selectAddressByName(widgetLocation);
            }
        }, 0);
        locationLayout = findViewById(R.id.llLocation);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        final View fragmentContainerView = findViewById(R.id.navigation_drawer);
        optionHomeLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        homeImage = findViewById(R.id.ivHome);
        locationImage = findViewById(R.id.ivLocation);
        giftImage = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockHomeLayout = findViewById(R.id.ll_lock_home);
        lockHomeText = findViewById(R.id.tv_lock_home);
        lockHomeText.setSelected(true);
        lockHomeText.setHorizontalFadingEdgeEnabled(false);
        toolbar = findViewById(R.id.toolbar);
        autoChangeBgButton = findViewById(R.id.auto_change_bg);
        // Called before the pager exists, so it only sets the toggle icon and updates the drawer.
        refreshBackground();
        autoChangeBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto-change background preference defaults to true when it was never stored;
                // a tap flips it and refreshes the icon and background.
                if (preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true)) {
                    disableAutoChangeBg();
                } else {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    refreshBackground();
                }
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = toolbar.findViewById(R.id.tvTitle);
        // Placeholder title until a page calls setTitle.
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftImage.setVisibility(View.GONE);
        // The drawer fragment receives this activity both for item selection, handled in
        // onNavigationItemSelected, and for lock changes, handled in onLockStateChanged.
        MainActivity.navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        MainActivity.navigationDrawerFragment.setCallbacks(this);
        MainActivity.navigationDrawerFragment.setWeatherListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The drawer takes 80% of the screen width, for example 864 px on a 1080 px wide screen.
        fragmentContainerView.getLayoutParams().width = width * 8 / 10;
        // The location button is offered only while the current-location preference is on.
        if (currentLocationOn) locationImage.setVisibility(View.VISIBLE);
        else locationImage.setVisibility(View.GONE);
        MainActivity.navigationDrawerFragment.setUpDrawer(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Disable pager clicks while the drawer is open
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolbarNavigate();
            }
        });

        titleLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Title taps are ignored while the drawer is open so the drawer and the location
                // screen cannot open together.
                if(NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)){
                    return;
                }
                if (UtilsLib.isNetworkConnect(MainActivity.this)) {
                    Intent i = new Intent(MainActivity.this, MyLocationActivity.class);
                    // Request code 110 lets onActivityResult rebuild the pager or select the
                    // chosen address; the drawer stays locked closed until back navigation unlocks
                    // it.
                    startActivityForResult(i, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
            }
        });

        // Checks network, then location permission, then the GPS provider: with GPS on it shows
        // progress and starts the location service, with GPS off it offers settings, and without
        // permission it asks, with the answer handled in onRequestPermissionsResult.
        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasWidgetExtra = false;
                locationRequested = true;
                if (UtilsLib.isNetworkConnect(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        boolean gpsEnabled = isGpsEnabled();
                        if (gpsEnabled) {
                            showProgress(MainActivity.this.getString(R.string.alert_detecting_data));
                            requestLocation();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                } else {
                    showNetworkSettingsDialog();
                }
            }
        });

        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the tap opens Wi-Fi settings instead of showing the gift ad.
                if (UtilsLib.isNetworkConnect(getContext())) {
                    showGiftAd();
                } else {
                    openWifiSettings();
                }
            }
        });
        lockHomeLayout.setVisibility(View.GONE);
        lockHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLockScreenOn = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                AdPlacements.showLockAds = false;
                if (!isLockScreenOn) {
                    // Enabling the lock screen needs overlay permission; without it the permission
                    // screen is opened, and onActivityResult's 1102 branch repeats this enabling
                    // sequence once the permission is present.
                    if (RuntimePermissions.checkOverlayPermission(MainActivity.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        weatherListener.onLockStateChanged(true, "LOCK_HOME");
                        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    // Turning the lock screen off goes through a confirmation dialog.
                    showLockScreenOffDialog();
                }
            }

        });

    }

    /**
     * Starts the main, dialog and page banners, the gift interstitial and the full-screen
     * interstitial with their first-choice unit ids; each loader's failure handler moves on to its
     * retry ids by itself.
     */
    private void loadAdsDelayed() {
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(getContext())) {
            new Thread(() -> {
                loadBannerMain(getString(R.string.banner_id_main_retry_0));
                loadBannerDialog(getString(R.string.banner_medium_ad_dialog_retry_0));
                loadBannerPage(getString(R.string.banner_medium_ad_page_retry_0));
                loadInterstitialGift(getString(R.string.interstitial_gift_retry0));
                loadInterstitialAd();
            }).run();
        }
    }

    /**
     * Uses the test unit id in verbose mode and reloads after each close so the next back
     * navigation can show a fresh ad; a failed load is not retried here.
     */
    private void loadInterstitialAd() {
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(getContext())) {
            interstitialAd = new InterstitialAd(this);// Initialize the Interstitial Ads here
            if (FeatureFlags.verboseMode) {
                interstitialAd.setAdUnitId(getString(R.string.interstitial_test_id));
            } else {
                interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

            }
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    try {
                        interstitialAd.loadAd(AdHelper.defaultRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                }
            });


            interstitialAd.loadAd(AdHelper.defaultRequest);
        }
    }

    /**
     * Creates a new adapter over addressList on every call and attaches the pager, indicator and
     * page-change listener; exceptions are dropped, leaving whatever state had been reached.
     */
    private void setupPager() {
        try {
            pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            // Keeps up to four pages on each side of the current one alive.
            viewPager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(viewPager);
            final float density = getResources().getDisplayMetrics().density;
            // Indicator dots use a 5 dp radius, for example 15 px at a density of 3.0.
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new WeatherPageChangeListener(viewPager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);

            // Opens on the first address page when at least one real address sits before the ad
            // entry.
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends the splash: a loaded open-app ad is shown, and onSplashFinished then runs from the ad's
     * close callback through giftPending; otherwise the splash finishes at once and the loading
     * layer is hidden.
     */
    private void showInterstitialOrSplash() {
        if (!adsDisabled && interstitialOpaAd != null && interstitialOpaAd.isLoaded()) {
            giftPending = true;
            interstitialOpaAd.show();
        } else {
            onSplashFinished();
            loadingLayout.setVisibility(View.GONE);
        }
        // The splash view is hidden on both paths.
        splashView.setVisibility(View.GONE);
    }

    /**
     * Runs after the main banner loads so the current page and the three hosted fragments can pick
     * up the new banner.
     */
    private void refreshFragments() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.refreshFragment(viewPager.getCurrentItem());
        }
        if (weatherFragment != null) {
            weatherFragment.refreshBanner();
        }
        if (backgroundFragment != null) {
            backgroundFragment.refreshBanner();
        }
        if (forecastFragment != null) {
            forecastFragment.loadBanner();
        }
    }

    /**
     * Resume-time counterpart of networkReceiver's connected branch, run when a connectivity
     * change arrived while paused.
     */
    private void refreshLocationState() {
        boolean networkFlag = false;
        try {
            networkFlag = UtilsLib.isNetworkConnect(this);
        } catch (Exception e) {
        }
        if (networkFlag) {
            if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
            }
            boolean currentLocationOn = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            if (ApplicationModules.getCurrentAddress(getContext()) == null && currentLocationOn) {
                requestLocationIp(true);
            } else {
                updateAddresses(new ArrayList<>(ApplicationModules.getAddressList(getContext())));
            }

            // The pending flag is cleared only when online, so an offline resume leaves it set for
            // the next one.
            pendingNetworkRefresh = false;
        } else {
            dismissProgress();
        }
    }

    /**
     * Counts cancels of the news permission dialog; shouldShowOverlayPrompt turns true once the
     * stored count reaches 2.
     */
    private void incrementCancelOverlayCount() {
        int cancelCount = SharedPreference.getInt(
                this,
                "com.bridatro.live.weather.forecast.widgetCOUNT_CANCEL_OVERLAY_PERMISSION",
                0
        );
        SharedPreference.setInt(
                this,
                "com.bridatro.live.weather.forecast.widgetCOUNT_CANCEL_OVERLAY_PERMISSION",
                cancelCount + 1
        );
    }

    /**
     * Fills addressList from storage and then, using the connectivity snapshot from onCreate,
     * starts an IP lookup when the current-location preference is on but the stored current
     * address has no geometry, or shows the network dialog when offline.
     */
    private void loadAddressesAndLocation() {
        List<Address> list = ApplicationModules.getAddressList(getContext());
        addressList.clear();
        addressList.addAll(list);
        ensureAdAddress(addressList);

        hasCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (networkConnected && hasCurrentLocation) {
            Address address = ApplicationModules.getCurrentAddress(getContext());
            if (address == null || address.getGeometry() == null) {
                requestLocationIp(true);
            }
        } else if (!networkConnected) {
            showNetworkSettingsDialog();
        }
    }

    /**
     * Runs after another screen reports a changed list; the IP lookup is needed when the first
     * entry is the current-location address and has no coordinates yet.
     */
    private void reloadAddressesAfterChange() {
        List<Address> list = ApplicationModules.getAddressList(getContext());
        addressList.clear();
        addressList.addAll(list);
        ensureAdAddress(addressList);
        if (!addressList.isEmpty() && addressList.get(0).isCurrentAddress && addressList.get(0).getGeometry() == null) {
            requestLocationIp(true);
        }
        // The current-location preference may have changed on the other screen, so the location
        // button is re-evaluated.
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext()))
            locationImage.setVisibility(View.VISIBLE);
        else locationImage.setVisibility(View.GONE);
    }

    /**
     * Returns true from the second cancel on, for example counts 0 and 1 give false and 2 gives
     * true; showNewsPermissionDialog then turns weather news off instead of asking again.
     */
    private boolean shouldShowOverlayPrompt() {
        int cancelCount = SharedPreference.getInt(
                this,
                "com.bridatro.live.weather.forecast.widgetCOUNT_CANCEL_OVERLAY_PERMISSION",
                0
        );
        return cancelCount >= 2;
    }

    /**
     * Not cancelable, so the user must pick a button; Settings opens location settings under
     * request code 116, whose result retries GPS or falls back to IP.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);

        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel after a location-button tap falls back to an IP lookup; otherwise the
                // location service is started anyway.
                if (locationRequested) {
                    requestLocationIp(true);
                } else {
                    LocationService.enqueueLocationWork(
                            MainActivity.this,
                            new Intent(MainActivity.this, LocationService.class)
                    );
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, this);
        refreshBackground();
    }

    /**
     * Shown by requestLocation when GPS is enabled but the location mode is not high accuracy;
     * cancel drops the pending request and its progress, and Settings opens location settings
     * under request code 116.
     */
    private void showLowAccuracyDialog() {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.content(R.string.lbl_alert_gps_low_accuracy_mode);
            builder.cancelable(false);
            builder.negativeText(R.string.button_cancel);
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    locationRequested = false;
                    dismissProgress();
                }
            });

            builder.positiveText(R.string.settings);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 116);
                }
            });

            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the exit dialog around the preloaded dialog banner from AdPlacements; Yes finishes
     * the activity after a 150 ms delay.
     */
    private void showExitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        final View internalView = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);

        LinearLayout adContainer = internalView.findViewById(R.id.ll_ads_container_exit);
        AdHelper.attachAdView(adContainer, AdPlacements.dialogBanner);

        CheckBox cb = internalView.findViewById(R.id.cb_never_show_again);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The stored EXIT_APP_SEL flag is what onBack checks to skip this dialog and
                // finish directly.
                SharedPreferences.Editor editor = getSharedPreferences("com.bridatro.live.weather.forecast.widget.EXIT_APP_PREF", MODE_PRIVATE).edit();
                editor.putBoolean("EXIT_APP_SEL", checked);
                editor.apply();
            }
        });
        builder.setView(internalView);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
                finishWithDelay();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * Called on back navigation; the counter advances only while a loaded ad exists, so with ads
     * ready the 1st, 4th, 7th and later such calls show one and the others skip.
     */
    private void showInterstitialIfReady() {
        if (FeatureFlags.bannerEnabled) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {

                if (interstitialShowCount == 0 || interstitialShowCount % 3 == 0) {
                    interstitialAd.show();
                }
                interstitialShowCount++;
            }
        }
    }

    /**
     * Turning off clears KEY_LOCK_SCREEN, swaps the icon, notifies the listener and stops the lock
     * service; Keep does nothing.
     */
    private void showLockScreenOffDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                weatherListener.onLockStateChanged(false, "LOCK_HOME");
                stopLockService();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Stored in locationDialog so that later connectivity changes and activity results can dismiss
     * it.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettings();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        locationDialog = builder.create();
        locationDialog.show();
    }

    /**
     * Fallback used when the IP lookup fails: the list saved through Preference replaces
     * addressList only when it is non-null, but the ad entry is re-attached and the pager rebuilt
     * either way.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgress();
            ArrayList<Address> savedAddresses = Preference.getAddressList(this);
            if (savedAddresses != null) {
                addressList.clear();
                addressList.addAll(savedAddresses);
            }
            ensureAdAddress(addressList);
            setupPager();
        } catch (Exception e) {
        }
    }


    /**
     * Shows the splash and ticks every 100 ms for up to 2000 ms with debug logging, or 7000 ms
     * otherwise.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        long duration;
        if (FeatureFlags.debugLogging) {
            duration = LOCATION_WAIT_MS;
        } else {
            duration = LOCATION_WAIT_MS + 5000;
        }
        final long splashDuration = duration;
        splashTimer = new CountDownTimer(splashDuration, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Keep waiting while a requested ad is not ready yet
                if (interstitialOpaAd != null && (!interstitialOpaAd.isLoaded() || !BaseApplication.isNetworkEnabled())) {
                    // Past 2000 ms of waiting the splash view is hidden while the wait goes on;
                    // for example with 7000 ms total, a tick at 4500 ms remaining means 2500 ms
                    // elapsed.
                    if (splashDuration - millisUntilFinished >= LOCATION_WAIT_MS) {
                        splashView.setVisibility(View.GONE);
                    }
                    return;
                }
                // No ad object at all, or a loaded ad with the network flag on, ends the wait at
                // this tick.
                splashTimer.cancel();
                showInterstitialOrSplash();
            }

            @Override
            public void onFinish() {
                // Timeout path; it still shows the ad if it loaded in the meantime.
                showInterstitialOrSplash();
            }
        };
        splashTimer.start();
    }

    /**
     * Starts the lock screen service and asks for phone-state permission when it is missing; the
     * 1010 branch of onRequestPermissionsResult toasts a denial.
     */
    private void startLockService() {
        startService(new Intent(this, ServiceLockScreen.class));
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void stopLockService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /**
     * Dispatches on request code: 115 Wi-Fi settings, 110 location list, 116 location settings,
     * 1102 lock overlay, 888 radar and REQUEST_OVERLAY for weather news; more than one branch can
     * run for one result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean currentLocationOn = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Address address;
        if (requestCode == 115) {
            address = ApplicationModules.getCurrentAddress(this);
            boolean connected = UtilsLib.isNetworkConnect(this);
            if (connected) {
                if (locationDialog != null && locationDialog.isShowing()) {
                    locationDialog.dismiss();
                }
                // The GPS prompt after returning from Wi-Fi settings needs location permission,
                // the current-location preference, GPS off and the first-run flag.
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && currentLocationOn && !isGpsEnabled() && isFirstSettings) {
                    showGpsSettingsDialog();
                }
                // Reads as (address with geometry) or (current location off): either way the
                // current page just reloads; otherwise a location is requested by service when
                // location is enabled and permitted, or by IP.
                if (address != null && address.getGeometry() != null || !currentLocationOn) {
                    if (pagerAdapter != null) {
                        pagerAdapter.setFragmentAddress(viewPager.getCurrentItem());
                    }
                } else {
                    if ((WeatherUtils.isLocationEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext()))) {
                        requestLocation();
                    } else {
                        requestLocationIp(true);
                    }
                }
            } else {
                showNetworkSettingsDialog();
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            // Assumes an OK result from the location list carries an intent.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressesAfterChange();
                // The indicator is hidden while the pager is rebuilt and shown again afterwards,
                // and the widgets are told to update.
                if (pageIndicator != null) pageIndicator.setVisibility(View.GONE);
                setupPager();
                if (pageIndicator != null)
                    pageIndicator.setVisibility(View.VISIBLE);

                WeatherUtils.updateWidgets(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String formattedAddress = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressByName(formattedAddress);
            }
        }
        // Back from location settings: GPS now enabled starts the service with progress, otherwise
        // the IP lookup runs.
        if (requestCode == 116) {
            boolean gpsEnabled = isGpsEnabled();
            if (gpsEnabled) {
                showProgress(MainActivity.this.getString(R.string.alert_detecting_data));
                requestLocation();
            } else {
                requestLocationIp(true);
            }
        }
        // Back from the overlay permission screen: the lock screen is enabled only if the
        // permission was granted, otherwise the listener is told it stays off.
        if (requestCode == 1102) {
            if (!RuntimePermissions.checkOverlayPermission(MainActivity.this)) {
                weatherListener.onLockStateChanged(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                weatherListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
            }
        }
        // The radar screen can return both a changed list and an address name; the list is
        // reloaded first so the name lookup sees the new entries.
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null) {
                if (data.getExtras().containsKey("ADDRESS_NAME")) {
                    if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                        reloadAddressesAfterChange();
                        setupPager();
                        WeatherUtils.updateWidgets(this);
                    }
                    selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
                }
            }
        }
        // Weather news scheduling starts once overlay permission has been granted.
        if (requestCode == RuntimePermissions.REQUEST_OVERLAY) {
            if (RuntimePermissions.checkOverlayPermission(this)) {
                WeatherUtils.scheduleWeatherNews(MainActivity.this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back handling in three steps: pop a fragment and restore the home views, else close an open
     * drawer, else show the rate dialog, the exit dialog or finish directly.
     */
    public void onBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                showInterstitialIfReady();
                WeatherUtils.setFragmentOpened(this, false);
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped; a value of 1 means the pager is becoming the visible screen again.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setTitle(currentTitle);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    optionHomeLayout.setVisibility(View.VISIBLE);
                    setToolbarClickable(false);
                    if (pagerAdapter != null && viewPager != null) {
                        pagerAdapter.refreshFragment(viewPager.getCurrentItem());
                    }
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                // When the launch count is at most 2 and the rate dialog opens, scheduleExit waits
                // for it to request an exit; otherwise the exit dialog is shown unless the user
                // chose never to see it again.
                if (!shouldShowRate(this, 2) && RateHelper.showRateDialog(this, 2, -1, 5, -1)) {
                    scheduleExit();
                } else {
                    if (!getSharedPreferences("com.bridatro.live.weather.forecast.widget.EXIT_APP_PREF", MODE_PRIVATE).getBoolean("EXIT_APP_SEL", false)) {
                        showExitConfirm();
                    } else {
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state stops the fragment manager from restoring
        // fragments from a previous instance.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);

        loadingLayout = findViewById(R.id.progress_loading);
        networkConnected = UtilsLib.isNetworkConnect(this);

        // The open-app ad is requested only with banners on and debug logging off, posted so it
        // starts after onCreate returns.
        if (FeatureFlags.bannerEnabled && !FeatureFlags.debugLogging) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (networkConnected)
                        loadInterstitialOpa(getString(R.string.interstitial_open_app_retry_0));
                }
            }, 0);
        }

        // The timer starts before the ad request runs, and its ticks watch interstitialOpaAd until
        // it is loaded or dropped.
        startSplashTimer();

        try {
            // Lollipop and later draw behind a transparent status bar, so the main layout is
            // padded by the status bar height to keep content below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(Color.TRANSPARENT);

                int statusHeight = DisplayUtils.getStatusBarHeight(this);
                LinearLayout mainLayout = findViewById(R.id.main_view);
                mainLayout.setPadding(0, statusHeight, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsLib.preventCrashError(this);
        ipLocator = new LocationFetcher(this);
        isFirstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        // The address receiver listens on the action string used by the location service
        // broadcast.
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockScreenReceiver, new IntentFilter("com.bridatro.live.weather.forecast.widget.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // The non-short-circuit & evaluates both sides; with GPS off on the first run the settings
        // dialog is shown once and the first-run flag is cleared in memory and storage.
        if (networkConnected) {
            boolean gpsEnabled;
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                gpsEnabled = isGpsEnabled();
                if (!gpsEnabled & isFirstSettings) {
                    isFirstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                // Without location permission the request is made, and the answer arrives in
                // onRequestPermissionsResult.
                RuntimePermissions.requestLocationPermission(getContext());
            }

        }
        syncLockService();
        // Set only after the receivers are registered, so static callers see an activity whose
        // receivers are already in place.
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        initViews();
        clearOldWeatherData();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkConnected) {
                    loadAdsDelayed();
                }
            }
        }, 0);
        // Marks the activity active for code that checks isActive.
        isActive = true;
    }

    @Override
    protected void onDestroy() {
        // Cleared before anything else so IP lookup callbacks arriving during teardown do nothing.
        activityAlive = false;
        if (splashTimer != null) splashTimer.cancel();
        // Unregisters the five receivers registered in onCreate.
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(lockScreenReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the network flag here is how onResume and networkReceiver tell that the
        // activity was paused.
        BaseApplication.disableNetwork();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case RuntimePermissions.REQUEST_LOCATION:
                // An empty result array, as when the request is interrupted, counts as denied.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    boolean gpsEnabled = isGpsEnabled();
                    if (!gpsEnabled) {
                        showGpsSettingsDialog();
                        // With permission but GPS off, the settings dialog is offered and the
                        // first-run flag stored as false.
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        requestLocation();
                    }
                } else {
                    // A denial drops the location-button request and falls back to an IP lookup
                    // with progress.
                    locationRequested = false;
                    requestLocationIp(true);
                }
                break;
            case 1010:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    UtilsLib.showToast(this, this.getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Does not call super; when the locale changed, the activity restarts itself in a new task
        // that clears the old one.
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only records the time.
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }

        // This check runs before BaseApplication.enableNetwork(). It sees the state left by the
        // last onPause and acts only when returning from the background.
        if (!BaseApplication.isNetworkEnabled()) {
            if (pendingNetworkRefresh) {
                refreshLocationState();
            }
            // More than 60 seconds since the last timed refresh reloads the current page, for
            // example a return after 90 seconds, and restarts the clock.
            if (System.currentTimeMillis() - lastResumeTime > 60000 && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.setFragmentAddress(viewPager.getCurrentItem());
            }
        }
        // Turned back on after the checks above so they see the paused state.
        BaseApplication.enableNetwork();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Re-checks the ongoing-notification preference each time the activity starts.
            scheduleNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        // Leaving the screen clears the fragment-opened mark.
        WeatherUtils.setFragmentOpened(this, false);
        isActive = false;
        super.onStop();
    }

    /**
     * Re-enables the title and shows the location button only when the current-location preference
     * is on.
     */
    private void updateLocationButton() {
        titleLayout.setEnabled(true);

        boolean currentLocationOn = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (currentLocationOn) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Starts or stops the lock screen service to match the stored preference.
     */
    private void syncLockService() {
        boolean showLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (showLockScreen) {
            startLockService();
        } else {
            stopLockService();
        }
    }

    /**
     * Runs when the splash ends: repeats the launch location request when online, syncs the lock
     * service, shows the news prompt with the cancel limit, handles the settings extra and,
     * outside debug logging, counts toward the pro-version prompt.
     */
    private void onSplashFinished() {
        if (UtilsLib.isNetworkConnect(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                boolean gpsEnabled = isGpsEnabled();
                if (!gpsEnabled & settingsPending) {
                    settingsPending = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        syncLockService();
        showNewsPermissionDialog(true);
        handleSettingsExtra();
        if (!FeatureFlags.debugLogging) {
            scheduleRateCheck();
        }
    }

    /**
     * Starts exitCheckRunnable so the activity closes when the rate library requests an exit.
     */
    private void scheduleExit() {
        exitHandler.postDelayed(exitCheckRunnable, 100);
    }

    /**
     * After 500 ms, counts this launch and shows the pro-version dialog at count 3, then stores 5
     * so it reappears at 10, 15, 20 and so on, until the dialog's OK or No Thanks disables it.
     */
    private void scheduleRateCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean disabled = SharedPreference.getBoolean(MainActivity.this.getContext(), "GET_PRO_APP_VERSION_DISABLE", false);
                if (!disabled) {
                    int launchCount = SharedPreference.getInt(MainActivity.this.getContext(), "GET_PRO_APP_VERSION", 0);
                    launchCount++;
                    SharedPreference.setInt(MainActivity.this.getContext(), "GET_PRO_APP_VERSION", launchCount);
                    if (launchCount > 0 && (launchCount == 3 || (launchCount % 5 == 0))) {
                        if (launchCount == 3) {
                            SharedPreference.setInt(MainActivity.this.getContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        MainActivity.this.showProVersionDialog();
                    }
                }
            }
        }, 500);
    }

    /**
     * Closes and forgets the progress dialog; exceptions from dismissing are printed.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted so the cleanup of old hourly weather data runs after onCreate returns.
     */
    private void clearOldWeatherData() {
        new Handler().postDelayed(() -> {
            ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getContext());
        }, 0);
    }

    /**
     * Finishes 150 ms later, after the exit dialog has been dismissed.
     */
    private void finishWithDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Returns the stored instance, constructing one only when the field is still null.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Parses into a JsonObject first, then maps it to LocationNetwork; malformed input returns
     * null and the stack trace is printed.
     */
    private LocationNetwork parseLocationJson(String jsonData) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(jsonData, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonObject, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares names case-insensitively and moves to page i + 1 for list index i, so index 0 opens
     * page 1; with no match the pager stays where it is, and exceptions are printed.
     */
    private void selectAddressByName(String formattedAddress) {
        try {
            if (viewPager == null) {
                return;
            }
            for (int i = 0; i < addressList.size(); i++) {
                String name = addressList.get(i).getFormatted_address();
                if (name.equalsIgnoreCase(formattedAddress)) {
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes any earlier progress dialog first, so one is shown at a time; it cannot be cancelled
     * by back or touch.
     */
    private void showProgress(String message) {
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with an end ellipsis and switches to marquee after 3 seconds; removing the pending
     * runnable first restarts that delay on each new title.
     */
    public void showMarqueeTitle() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (marqueeHandler == null) {
            marqueeHandler = new Handler();
        }
        marqueeHandler.removeCallbacks(marqueeRunnable);
        marqueeHandler.postDelayed(marqueeRunnable, 3000);
    }

    /**
     * Toolbar navigation: with a back stack it pops one fragment and restores the home views,
     * otherwise it toggles the drawer.
     */
    public void onToolbarNavigate() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundResId);
                WeatherUtils.setFragmentOpened(this, false);
                // Because the pop is asynchronous, the count still includes the popped entry: 2 or
                // more keeps the back icon, 1 restores the home toolbar.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    setTitle(currentTitle);
                    setToolbarClickable(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the gift interstitial only if it loaded, and hides the gift icon once shown.
     */
    public void showGiftAd() {
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (AdPlacements.giftInterstitial != null && AdPlacements.giftInterstitial.isLoaded()) {
                AdPlacements.giftInterstitial.show();
                giftImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OK and No Thanks both store GET_PRO_APP_VERSION_DISABLE so scheduleRateCheck stops
     * prompting; OK also opens the store page, while Later leaves the counter running.
     */
    public void showProVersionDialog() {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(R.string.lbl_get_pro_version_title);
            builder.negativeText(getString(R.string.lbl_later));
            builder.positiveText(getString(R.string.lbl_ok));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    SharedPreference.setBoolean(MainActivity.this.getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    AppLinks.openAppInStore(MainActivity.this.getContext());
                }
            });
            builder.neutralText(getString(R.string.lbl_no_thanks));
            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    SharedPreference.setBoolean(MainActivity.this.getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                }
            });
            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the radar for the address of the current page, mapping the page to a list index
     * through the adapter and refilling the list when it is empty.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                int currentPosition = pagerAdapter.getAddressIndex(viewPager.getCurrentItem());
                if (addressList != null && addressList.size() == 0) {
                    List<Address> list = ApplicationModules.getAddressList(getContext());
                    addressList.clear();
                    addressList.addAll(list);
                    ensureAdAddress(addressList);
                }
                Address address = addressList.get(currentPosition);
                // A missing address or location becomes coordinates 0, 0 so the intent extras
                // below can still be read.
                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    Location location = new Location(0.000d, 0.0d);
                    Geometry geometry = new Geometry(location);
                    address.setGeometry(geometry);
                }
                String addressName = "";
                try {
                    addressName = addressList.get(currentPosition).getFormatted_address();
                    // Reads as (last entry) or (ad entry with at least two entries); either way
                    // the first address is used instead, since the last entry is the ad entry.
                    if (currentPosition == (addressList.size() - 1) || address.isAdView() && addressList.size() >= 2) {
                        addressName = addressList.get(0).getFormatted_address();
                        address = addressList.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", addressName);
                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 888 lets onActivityResult apply a list change or address choice
                // made on the radar screen.
                startActivityForResult(intent, 888);

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Warns about low accuracy when GPS is enabled but the location mode is not high accuracy,
     * then starts the location service either way; returns true in every case.
     */
    public boolean requestLocation() {
        if ((!isLocationModeOn()) && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        Intent intent = new Intent(this, LocationService.class);
        LocationService.enqueueLocationWork(this, intent);
        return true;
    }

    /**
     * Same entry to the location list as the title tap and drawer item 0, without the network
     * check.
     */
    public void openMyLocation() {
        Intent i = new Intent(this, MyLocationActivity.class);
        startActivityForResult(i, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Updates the toggle icon from the preference: with auto-change on, the current page refreshes
     * its background if it is a WeatherHomeFragment; with it off, a flat blue color is applied.
     */
    public void refreshBackground() {
        if (autoChangeBgButton != null) {
            boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true);
            if (isAutoChangeBg) {
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null && pagerAdapter.getFragment(viewPager.getCurrentItem()) instanceof WeatherHomeFragment) {
                    try {
                        ((WeatherHomeFragment) pagerAdapter.getFragment(viewPager.getCurrentItem())).updateBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.applyColorBackground(this, R.color.blue_background_2, homeImage);
            }
        }
        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.refreshAutoChangeBackground();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Runs the system back handling first, then returns the base class result.
        onBackPressed();
        return super.handleBackPressed();
    }

    @Override
    public synchronized void finishActivity() {
        // Routes this callback into the full back handling.
        onBack();
    }

    /**
     * When the ongoing-notification preference is on, schedules a repeating half-hour wakeup alarm
     * for NotificationService starting now, and also starts the service immediately.
     */
    public void scheduleNotification() {
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent myIntent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            long interval = AlarmManager.INTERVAL_HALF_HOUR;
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), interval, pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    public void showExitConfirm() {

        // Delegates to showExitDialog.
        showExitDialog();
    }

    /**
     * Records an OPEN_APP_SETTINGS launch extra and, 200 ms later, runs the toolbar navigation
     * action for it.
     */
    public void handleSettingsExtra() {
        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettingsExtra = true;
        }
        new Handler().postDelayed(() -> {
            if (openSettingsExtra) {
                onToolbarNavigate();
            }
        }, 200);
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public TextView getLockHomeText() {
        return lockHomeText;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Returns false without doing anything when a network is already connected; otherwise opens
     * Wi-Fi settings under request code 115 and returns true.
     */
    public boolean openWifiSettings() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return false;
        }
        startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 115);
        return true;
    }

    /**
     * On KitKat and later returns true only for high-accuracy mode; a missing setting leaves the
     * mode at 0, which is LOCATION_MODE_OFF, so it returns false. Older versions return true when
     * any provider is allowed.
     */
    public boolean isLocationModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            } else {
                return false;
            }
        } else {
            return !TextUtils.isEmpty(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }

    /**
     * Reports only the GPS provider, not network location.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + gpsEnabled);
        return gpsEnabled;
    }

    /**
     * Loads the open-app interstitial unless PreferenceHelper.canShowAdsOPA refuses, based on the
     * time stored when the last one opened.
     */
    private void loadInterstitialOpa(final String adsId) {
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(getContext())) {
            boolean canShowAdsOPA = PreferenceHelper.canShowAdsOPA(getContext());
            if (!canShowAdsOPA) {
                DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                return;
            }
            interstitialOpaAd = AdHelper.createInterstitial(getContext(), adsId, new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Finishes the splash when this ad was shown by showInterstitialOrSplash.
                    if (giftPending) {
                        giftPending = false;
                        loadingLayout.setVisibility(View.GONE);
                        onSplashFinished();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: " + opaRetryCount + "\n---");
                    // Retry chain: the first failure loads retry_1, the second retry_2, and the
                    // third drops the ad to null and resets the counter so the splash stops
                    // waiting.
                    if (opaRetryCount < 2) {
                        opaRetryCount += 1;
                        if (opaRetryCount == 1) {
                            loadInterstitialOpa(getString(R.string.interstitial_open_app_retry_1));
                        } else if (opaRetryCount == 2) {
                            loadInterstitialOpa(getString(R.string.interstitial_open_app_retry_2));
                        }
                    } else {
                        interstitialOpaAd = null;
                        opaRetryCount = 0;
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Stores the show time that canShowAdsOPA checks before the next load.
                    PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                    if (opaPending) {
                        opaPending = false;
                    }
                }
            });
        }
    }

    /**
     * Builds the medium rectangle banner for pages and publishes it through
     * AdPlacements.pageBannerLayout.
     */
    private void loadBannerPage(final String adsId) {
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(getContext())) {
            AdPlacements.pageBannerLayout = AdHelper.createMediumRectangleBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (AdPlacements.pageBannerLayout != null) {
                        AdPlacements.pageBannerLayout.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount + "\n---");
                    if (bannerPageRetryCount < 2) {
                        // The failed layout is removed from its parent before the retry replaces
                        // the shared field with a new layout.
                        if (AdPlacements.pageBannerLayout != null && AdPlacements.pageBannerLayout.getParent() != null) {
                            ((ViewGroup) AdPlacements.pageBannerLayout.getParent()).removeView(AdPlacements.pageBannerLayout);
                        }
                        bannerPageRetryCount += 1;
                        if (bannerPageRetryCount == 1) {
                            loadBannerPage(getString(R.string.banner_medium_ad_page_retry_1));
                        } else if (bannerPageRetryCount == 2) {
                            loadBannerPage(getString(R.string.banner_medium_ad_page_retry_2));
                        }
                    } else {
                        bannerPageRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success resets the chain so a later failure starts again from retry_1.
                    bannerPageRetryCount = 0;
                    if (AdPlacements.pageBannerLayout != null) {
                        AdPlacements.pageBannerLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Keeps the gift icon hidden until an interstitial loads; PreferenceHelper.canShowAdsGift can
     * block the load based on the last stored show time.
     */
    private void loadInterstitialGift(final String adsId) {
        giftImage.setVisibility(View.GONE);
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(getContext())) {
            boolean canShowAdsGift = PreferenceHelper.canShowAdsGift(getContext());
            if (!canShowAdsGift) {
                DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                return;
            }

            AdPlacements.giftInterstitial = AdHelper.createInterstitial(getContext(), adsId, new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialGift: " + giftRetryCount + "\n---");
                    // Same two-step fallback as the other loaders; after the third failure the
                    // shared gift ad is dropped and the icon stays hidden.
                    if (giftRetryCount < 2) {
                        giftRetryCount += 1;
                        if (giftRetryCount == 1) {
                            loadInterstitialGift(getString(R.string.interstitial_gift_retry1));
                        } else if (giftRetryCount == 2) {
                            loadInterstitialGift(getString(R.string.interstitial_gift_retry2));
                        }
                    } else {
                        AdPlacements.giftInterstitial = null;
                        giftRetryCount = 0;
                        giftImage.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onAdLoaded() {
                    // The gift icon appears only once an ad is ready to show.
                    giftImage.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Stores the show time that canShowAdsGift checks before the next load.
                    PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
                }
            });
        }
    }

    /**
     * Builds the exit-dialog banner that showExitDialog attaches, with the same two-step fallback
     * and parent detach before each retry.
     */
    private void loadBannerDialog(final String adsId) {
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(getContext())) {
            AdPlacements.dialogBanner = AdHelper.createMediumRectangleBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (AdPlacements.dialogBanner != null) {
                        AdPlacements.dialogBanner.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: " + bannerDialogRetryCount + "\n---");
                    if (bannerDialogRetryCount < 2) {
                        if (AdPlacements.dialogBanner != null && AdPlacements.dialogBanner.getParent() != null) {
                            ((ViewGroup) AdPlacements.dialogBanner.getParent()).removeView(AdPlacements.dialogBanner);
                        }
                        bannerDialogRetryCount += 1;
                        if (bannerDialogRetryCount == 1) {
                            loadBannerDialog(getString(R.string.banner_medium_ad_dialog_retry_1));
                        } else if (bannerDialogRetryCount == 2) {
                            loadBannerDialog(getString(R.string.banner_medium_ad_dialog_retry_2));
                        }
                    } else {
                        bannerDialogRetryCount = 0;

                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerDialogRetryCount = 0;
                    if (AdPlacements.dialogBanner != null) {
                        AdPlacements.dialogBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Builds the main banner; unlike the other loaders it does not check the network before
     * creating it.
     */
    private void loadBannerMain(final String adsId) {
        if (FeatureFlags.bannerEnabled) {
            AdPlacements.mainBannerLayout = AdHelper.createBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdPlacements.mainBannerLayout != null) {
                        AdPlacements.mainBannerLayout.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAds: " + bannerRetryCount + "\n---");
                    if (bannerRetryCount < 2) {
                        if (AdPlacements.mainBannerLayout != null && AdPlacements.mainBannerLayout.getParent() != null) {
                            ((ViewGroup) AdPlacements.mainBannerLayout.getParent()).removeView(AdPlacements.mainBannerLayout);
                        }
                        bannerRetryCount += 1;
                        if (bannerRetryCount == 1) {
                            loadBannerMain(getString(R.string.banner_id_main_retry_1));
                        } else if (bannerRetryCount == 2) {
                            loadBannerMain(getString(R.string.banner_id_main_retry_2));
                        }
                    } else {
                        bannerRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerRetryCount = 0;
                    if (AdPlacements.mainBannerLayout != null) {
                        AdPlacements.mainBannerLayout.setVisibility(View.VISIBLE);
                    }
                    // After a successful load the current page and the fragments reload their
                    // banners.
                    refreshFragments();
                }
            });
        }
    }

    /**
     * Shows the title with marquee scrolling and stores it for restoring after fragments close.
     */
    public void setTitle(String title) {
        titleText.setText(title);
        showMarqueeTitle();
        currentTitle = title;
    }

    /**
     * Skips the lookup while the locator is busy or the device is offline; the argument controls
     * the progress dialog, and onSuccess and onError handle answers of type CURRENT_LOCATION_IP.
     */
    private void requestLocationIp(boolean requestLocation) {
        if (ipLocator.isBusy()) {
            return;
        }
        boolean networkFlag = UtilsLib.isNetworkConnect(MainActivity.this);
        if (networkFlag) {
            DebugLog.loge("requestLocationIP");
            if (requestLocation) {
                showProgress(MainActivity.this.getString(R.string.alert_detecting_data));
            }
            ipLocator.detectLocation(MainActivity.this.getContext());
        }

    }

    public void setLocationClickable(boolean isClick) {
        locationLayout.setClickable(isClick);
        titleLayout.setClickable(isClick);
    }

    /**
     * With auto-change on, stores and shows the given image; with it off, applies the flat blue
     * color and leaves backgroundResId unchanged.
     */
    public void setBackgroundImage(int resId) {
        boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true);
        if (isAutoChangeBg) {
            backgroundResId = resId;
            homeImage.setImageResource(resId);
        } else {
            WeatherUtils.applyColorBackground(this, R.color.blue_background_2, homeImage);
        }
    }

    /**
     * Drawer item 0 opens the location list under request code 110 when online, item 1 moves to
     * the first address page, and other positions are ignored.
     */
    @Override
    public void onNavigationItemSelected(int position) {
        switch (position) {
            case 0:
                boolean networkFlag = UtilsLib.isNetworkConnect(MainActivity.this);
                if (networkFlag) {
                    Intent i = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(i, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    public void setWeatherListener(LockStateListener l) {
        weatherListener = l;
    }

    /**
     * Re-attaches the ad entry to the given list and, when it is non-null, copies it into
     * addressList, rebuilds the pager and reselects a widget city.
     */
    public void updateAddresses(ArrayList<Address> addresses) {
        ensureAdAddress(addresses);
        if (addresses != null) {
            addressList.clear();
            addressList.addAll(addresses);
            setupPager();
            if (hasWidgetExtra) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    /**
     * The flag works inversely: true makes the title and location areas non-clickable, false makes
     * them clickable.
     */
    public void setToolbarClickable(boolean isclick) {
        if (isclick) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * With auto-change on, shows the image as the background and hides the pager, location button
     * and option bar; the stored id is kept in both cases.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundRes(int resId) {
        backgroundResId = resId;
        boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true);
        if (isAutoChangeBg) {
            homeImage.setBackgroundResource(resId);
            locationImage.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            optionHomeLayout.setVisibility(View.GONE);
        } else {
            WeatherUtils.applyColorBackground(this, R.color.blue_background_2, homeImage);
        }
    }

    /**
     * Moves the first ad entry to the end or appends a new one, for example [ad, A, B] becomes [A,
     * B, ad] and [A] becomes [A, ad]; a null argument only reassigns the local variable, so the
     * caller's state is unchanged.
     */
    private void ensureAdAddress(ArrayList<Address> addresses) {
        try {
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            Address addressAd = null;
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.isAdView()) {
                    // Removing inside the loop is followed by break, so the indexes stay valid.
                    addressAd = addresses.remove(i);
                    break;
                }
            }
            if (addressAd != null) {
                addresses.add(addressAd);
            } else {
                Address address = new Address(getString(R.string.txt_advertisement), true);
                addresses.add(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * Restores the stored background, or bg1 when none was stored, unless the search background is
     * requested.
     */
    public void setHomeBackground(boolean isSearch) {
        if (!isSearch) {
            if (backgroundResId != 0) {
                homeImage.setBackgroundResource(backgroundResId);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * For a failed IP lookup while the activity is alive: closes progress and, when no address
     * with geometry is stored under KEY_OBJECT_ADDRESS, rebuilds the pager from the saved list and
     * shows the error.
     */
    @Override
    public void onError(RequestType requestType, int code, String errorMessage) {
        super.onError(requestType, code, errorMessage);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && activityAlive) {
            dismissProgress();
            Address savedAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getContext());
            if (!(savedAddress != null && savedAddress.getGeometry() != null)) {
                loadSavedAddresses();
                UtilsLib.showToast(this, errorMessage);
            }
        }
    }

    /**
     * Asks for overlay permission when weather news is on and the permission is missing; an open
     * dialog is not stacked, and after two cancels with the limit requested it turns weather news
     * off instead.
     */
    public void showNewsPermissionDialog(boolean limitByCancelCount) {
        if (WeatherNewsSettings.isWeatherNewsEnabled(getContext()) && !RuntimePermissions.checkOverlayPermission(this)) {
            if (newsPermissionDialog != null && newsPermissionDialog.isShowing()) {
                return;
            }
            if (shouldShowOverlayPrompt() && limitByCancelCount) {
                WeatherNewsSettings.setWeatherNewsEnabled(getContext(), false);
                return;
            }
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.title(R.string.lbl_today_weather_news);
            builder.content(R.string.lbl_description_today_weather_news_permission);
            builder.negativeText(R.string.button_cancel);
            builder.onNegative((dialog, which) -> incrementCancelOverlayCount());
            builder.positiveText(R.string.lbl_grant);
            builder.onPositive((dialog, which) -> RuntimePermissions.requestOverlayPermission(this));
            newsPermissionDialog = builder.build();
            newsPermissionDialog.show();
        }
    }

    /**
     * Handles a successful IP lookup while the activity is alive: a response containing
     * country_code is saved as the current address and the pager is refreshed.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String endTime) {
        super.onSuccess(requestType, response, endTime);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && activityAlive) {
                if (response.contains("country_code")) {
                    locationImage.setVisibility(View.VISIBLE);
                    LocationNetwork locationNetwork = parseLocationJson(response);
                    Address addressSelected = ApplicationModules.getCurrentAddress(getContext());
                    if (addressSelected == null) {
                        addressSelected = new Address();
                    }
                    try {
                        // Stores the address as City,Country with the returned coordinates; if
                        // that throws, it keeps any existing name or uses the current-location
                        // label, and saves what it has.
                        addressSelected.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                        Geometry geometry = new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
                        addressSelected.setGeometry(geometry);
                        PreferenceHelper.saveObjectSPR(addressSelected, "KEY_OBJECT_ADDRESS", getContext());
                    } catch (Exception e) {
                        if (addressSelected.getFormatted_address() == null || addressSelected.getFormatted_address().isEmpty()) {
                            addressSelected.setFormatted_address(getString(R.string.txt_current_location));
                        }
                        PreferenceHelper.saveObjectSPR(addressSelected, "KEY_OBJECT_ADDRESS", getContext());
                    }
                    // Marks current weather data as needing an update so pages fetch it for the
                    // new position.
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

                    List<Address> savedAddresses = ApplicationModules.getAddressList(getContext());
                    addressList.clear();
                    addressList.addAll(savedAddresses);
                    ensureAdAddress(addressList);
                    dismissProgress();
                    if (pagerAdapter == null) setupPager();
                    else pagerAdapter.reloadPages();
                    // A location-button request moves once to the first address page and then
                    // clears the request.
                    if (viewPager != null && addressList.size() >= 2 && locationRequested) {

                        locationRequested = false;
                        viewPager.setCurrentItem(1);
                    }
                    if (viewPager.getCurrentItem() == 1) pagerAdapter.setFragmentAddress(1);
                    if (hasWidgetExtra) selectAddressByName(widgetLocation);
                    GeoPlaceStore.loadDefaultCities(MainActivity.this, locationNetwork.getCountry());
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * With mainPage true the transaction is added to the back stack so onBack and
     * onToolbarNavigate can pop it; otherwise it replaces the container without an entry.
     */
    public void replaceFragment(Fragment fragment, boolean mainPage) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (mainPage) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * True when the rate library's stored launch count exceeds minCount, for example a count of 3
     * with minCount 2.
     */
    public static boolean shouldShowRate(Context context, int minCount) {
        Context appContext = context.getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences(RateDialogActivity.PREFS_NAME, Context.MODE_PRIVATE);
        int appLaunchCount = sp.getInt(RateDialogActivity.KEY_LAUNCH_COUNT, 0);
        return appLaunchCount > minCount;
    }

    /**
     * Swaps the toolbar lock icon to match the reported state.
     */
    @Override
    public void onLockStateChanged(boolean shouldAdd, String fragmentTag) {
        if (shouldAdd) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }
}
