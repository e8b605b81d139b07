/*
 * Shows a full-screen weather view over other apps as a started service. onCreate inflates the
 * layout and attaches it through the WindowManager once drawing over apps is allowed. It then
 * paints the cached weather and starts a fresh fetch for the first saved address. Fetch replies
 * come back to onSuccess or the error callbacks, which rebind the pager and stop the refresh
 * spinner. The current pager page decides whether the SwipeLayout can be dragged left or right,
 * and a drag carried to the open state closes the screen, as do most of the buttons routed back
 * through onDayOrHourClick.
 */
package com.bridatro.live.weather.forecast.widget.service;

import com.bridatro.live.weather.forecast.widget.utils.JsonUtils;
import com.utility.UtilsLib;
import com.bridatro.live.weather.forecast.widget.utils.WeatherBackground;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.adapter.LockScreenPagerAdapter;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.network.BaseApplication;
import com.bridatro.live.weather.forecast.widget.network.RequestListener;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.network.WeatherFetcher;
import com.bridatro.live.weather.forecast.widget.utils.AppLinks;
import com.bridatro.live.weather.forecast.widget.utils.IconHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.CirclePageIndicatorLockScreen;
import com.bridatro.live.weather.forecast.widget.weather.ClickHandler;
import com.bridatro.live.weather.forecast.widget.weather.LockScreenClickListener;
import com.bridatro.live.weather.forecast.widget.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;

import java.util.List;

public class LockScreen
        extends Service
        implements Response.ErrorListener, RequestListener, ClickHandler, LockScreenPagerAdapter.ScreenCallback, LockScreenClickListener {

    /**
     * Same object as the service, kept so anonymous listeners and helpers get a Context.
     */
    private Context context;
    private ViewPager viewPager;
    /**
     * Inflated layout attached as the full-screen overlay window; initViews finds every child view
     * in it.
     */
    private View rootView;
    /**
     * Zero-sized view added as its own system overlay window before rootView; onDestroy removes it
     * together with rootView.
     */
    private View touchBlockerView;
    private KenBurnsView backgroundView;
    private CirclePageIndicatorLockScreen pageIndicator;
    private SwipeLayout swipeLayout;
    private SwipeRefreshLayout refreshLayout;
    private IconHelper iconHelper;
    /**
     * Created on the first bindWeather call and reused afterwards; it stays null if the service
     * stopped before any binding, which onDestroy tolerates.
     */
    private LockScreenPagerAdapter pagerAdapter;

    /**
     * Last bound weather: loaded from the preference cache at start and replaced by each
     * successful fetch.
     */
    private WeatherEntity weatherEntity;
    /**
     * Starts as an empty Address so it is non-null before refreshLocation; it is replaced only
     * when the saved address list has an entry.
     */
    private Address address = new Address();
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Looked up in onCreate and used to add and remove both overlay windows.
     */
    private WindowManager windowManager;

    /**
     * Binding is not supported; the screen runs only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on each page change: page 0 allows only a left drag of the swipe layout, page 1 only a
     * right drag, and any other page keeps the previous setting.
     */
    private void updateSwipeDirection() {
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    /**
     * Must run after rootView is inflated and before bindWeather, which uses the pager, indicator
     * and swipe layout found here.
     */
    private void initViews() {
        swipeLayout = rootView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = rootView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = rootView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = rootView.findViewById(R.id.indicator_lock);

        // Indicator dot radius of 5 dp converted to pixels, e.g. 10 px at density 2.0.
        pageIndicator.setRadius(5 * this.getResources().getDisplayMetrics().density);

        // The pull gesture is turned off, so the spinner is driven only by refreshLocation and the
        // fetch callbacks; the listener still routes any refresh to refreshLocation.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLocation();
            }
        });
        // Returning true consumes every touch on the indicator, so it cannot be used to change
        // pages.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The first page is shown at start, so the matching left drag is set up here.
        enableLeftSwipe();
    }

    /**
     * Shows the spinner, then requests weather for the first saved address; the reply comes back
     * to onSuccess, onError or onErrorResponse under RequestType.LOCK_WEATHER.
     */
    private void refreshLocation() {
        refreshLayout.setRefreshing(true);
        // With a null or empty list the previous address is kept, which at start is the empty
        // default.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0);
        }

        // An address without coordinates ends here and no request is sent.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();

        if (!UtilsLib.isNetworkConnect(LockScreen.this)) {
            Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        } else {
            new WeatherFetcher(RequestType.LOCK_WEATHER, this).loadWeather(lat, lng, 0);
        }
    }

    /**
     * Volley failures only stop the spinner; the weather already on screen stays.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Pulls the background image out from the left edge and turns every other edge off;
     * enableRightSwipe mirrors this for the second page.
     */
    private void enableLeftSwipe() {
        this.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        this.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, this.swipeLayout.findViewById(R.id.img_background));
        this.swipeLayout.setLeftSwipeEnabled(true);
        this.swipeLayout.setRightSwipeEnabled(false);
        this.swipeLayout.setBottomSwipeEnabled(false);
        this.swipeLayout.setTopSwipeEnabled(false);
    }

    private void enableRightSwipe() {
        this.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        this.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, this.swipeLayout.findViewById(R.id.img_background));
        this.swipeLayout.setLeftSwipeEnabled(false);
        this.swipeLayout.setRightSwipeEnabled(true);
        this.swipeLayout.setTopSwipeEnabled(false);
        this.swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Adds two windows: first a 0×0 system overlay, then the full-screen rootView as a system
     * alert window that lets touches outside it pass to windows behind. Called only from
     * checkOverlayPermission once drawing over apps is allowed.
     */
    public void addOverlayViews() {
        //touch dummy view
        WindowManager.LayoutParams touchParams = new WindowManager.LayoutParams(
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(touchBlockerView, touchParams);
        //main view
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(rootView, params);
    }

    /**
     * Order matters: the views and WindowManager must exist before checkOverlayPermission attaches
     * the overlay, and initViews must run before the cached weather is bound.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        iconHelper = new IconHelper(context);
        touchBlockerView = new View(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater )
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.activity_lock_screen, null);

        if (checkOverlayPermission()) {
            initViews();
            // Cached weather stored as JSON under a preference key is shown at once and may be
            // null; refreshLocation then asks for a fresh copy.
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);
            bindWeather(weatherEntity);
            refreshLocation();

            // API 11–13 only dims the system bars; API 14 and later lay the view out full screen
            // and hide the navigation bar in sticky immersive mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            // Without overlay permission the settings screen has already been opened, and the
            // service ends without initViews or binding.
            stopSelf();
        }
    }

    /**
     * Runs when the system destroys the service and also directly from the click handlers after
     * stopSelf, so it can run more than once. Each removal and the adapter release are wrapped, so
     * a view that is already gone or a null adapter only gets logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (rootView != null && windowManager != null) windowManager.removeView(rootView);
            if (touchBlockerView != null && windowManager != null) windowManager.removeView(touchBlockerView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            pagerAdapter.release();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Only LOCK_WEATHER replies are handled. The reply is parsed, stamped with the current time,
     * bound to the pager, labelled with the address and saved to the weather cache.
     */
    @Override
    public void onSuccess(RequestType requestType, String result, String key) {
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weatherEntity = JsonUtils.fromJson(result, WeatherEntity.class);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                bindWeather(weatherEntity);
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        // The key is lat and lng joined by a comma in Java's double text form,
                        // e.g. "10.5,20.25". NotificationService reads entries back with the same
                        // form built by "%s,%s". Any failure here, such as missing geometry, is
                        // only printed.
                        String cacheKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(LockScreen.this, cacheKey, weatherEntity);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Server errors, like Volley errors, only stop the spinner.
     */
    @Override
    public void onError(RequestType requestType, int responseCode, String result) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Handles the buttons on the pager pages by view id; ids not listed do nothing.
     */
    @Override
    public void onDayOrHourClick(View view, boolean shouldHighlight) {
        switch (view.getId()) {
            // Starts the app's launch screen if the app is not running. If it is running and the
            // network is off, the current MainActivity is finished and started again in a fresh
            // task; with the network on, nothing is started. The lock screen closes in every case.
            case R.id.iv_camera_lock:
                if (!WeatherUtils.isAppRunning(context, "com.bridatro.live.weather.forecast.widget")) {
                    Intent launchIntent =
                            getPackageManager().getLaunchIntentForPackage("com.bridatro.live.weather.forecast.widget");
                    if (launchIntent != null) { // null pointer check in case package name was not found
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else {
                    if (!BaseApplication.isNetworkEnabled()) {
                        MainActivity.getInstance().finish();
                        Intent i = new Intent(this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }
                stopSelf();
                onDestroy();
                break;

            // The overlay is removed before the store page or share sheet opens, so it does not
            // cover them.
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppLinks.openWidgetInStore(context);
                break;

            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppLinks.shareApp(context);
                break;

            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;

            // Closes the screen and broadcasts the unlock action only while the KEY_LOCK_SCREEN
            // preference is false; otherwise the tap does nothing.
            case R.id.tvDoneLock:
                boolean isLockScreen = preferences.getBooleanSPR("KEY_LOCK_SCREEN", context);
                if (!isLockScreen) {
                    stopSelf();
                    onDestroy();
                    Intent intentUnlock = new Intent("com.bridatro.live.weather.forecast.widget.unlock");
                    sendBroadcast(intentUnlock);
                }
                break;
        }
    }

    /**
     * Also reached from the swipe listener when the swipe layout opens fully.
     */
    @Override
    public void closeLockScreen() {
        stopSelf();
        onDestroy();
    }

    /**
     * Asks the pager's parent views to stop intercepting the current gesture, so the pager keeps
     * it.
     */
    @Override
    public void disallowPagerIntercept() {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * The adapter is created once, from the first entity or from null. Later calls hand it the new
     * entity and refresh pages, so the address passed at construction is not updated. getCurrently
     * must be non-null for the background lookup.
     */
    private void bindWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            backgroundView.setImageResource(
                    WeatherBackground.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            String address = weatherEntity.getAddressFormatted();
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, weatherEntity,
                        address, this, this, this, iconHelper, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            } else {
                pagerAdapter.setWeather(weatherEntity);
            }
        } else {
            // With no data, an empty adapter is created once so the pages still exist; later null
            // calls only refresh that adapter.
            if (pagerAdapter == null) {
                pagerAdapter =
                        new LockScreenPagerAdapter(this, null, null, this, this, this,
                                iconHelper, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }

        // Redraws the pages for both a new adapter and a reused one.
        pagerAdapter.refreshPages();
        // Only page selection is used here, to switch the allowed drag edge.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeDirection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fades the pager as the layout is dragged: an offset of 0 gives alpha 1.0, 150
                // gives 0.5 and 300 gives 0.
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300f);
            }

            // A drag carried to the open state closes the lock screen.
            @Override
            public void onOpen(SwipeLayout layout) {
                closeLockScreen();
            }

            @Override
            public void onClose(SwipeLayout layout) {
                viewPager.setAlpha(1);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float leftRatio, float topRatio) {
            }
        });
    }

    /**
     * Has a side effect: when drawing over apps is allowed, or below API 23 where there is no
     * runtime check, it attaches the overlay windows before returning true.
     */
    public boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Opens the system overlay-permission screen for this package in a new task and
                // returns false, so onCreate stops the service.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return false;
            } else {
                //Permission Granted-System will work
                addOverlayViews();
                return true;
            }
        } else {
            addOverlayViews();
            return true;
        }
    }
}
