/*
 * Shows a floating weather card for the first saved address as a system overlay window above other
 * apps, including over the lock screen. onCreate exits at once if MainActivity is in the
 * foreground. Otherwise it inflates the card, adds it through WindowManager when overlay
 * permission is granted, wires its buttons, and requests a banner ad whose result resizes the
 * background. onResume then fills the card from cached weather data, and any failure there closes
 * the activity. The card's buttons, a double tap on the background, or onDestroy remove it again.
 */
package com.bridatro.live.weather.forecast.widget.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import htmlbuilder.HtmlBuilder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.bridatro.live.weather.forecast.widget.FeatureFlags;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.utils.DateUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherBackground;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.weather.Currently;
import com.bridatro.live.weather.forecast.widget.models.weather.DataDay;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.network.BaseApplication;
import com.bridatro.live.weather.forecast.widget.weather.customview.TextViewIos;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {

    WindowManager windowManager;
    View rootView;
    ImageView backgroundImage;
    TextView addressText;
    TextView dateText;
    TextView hourText;
    TextView hourTypeText;
    TextViewIos temperatureText;
    TextView temperatureTypeText;
    ImageView precipImage;
    TextView summaryText;
    TextView windText;
    TextView rainProbabilityText;
    TextView maxTempText;
    TextView minTempText;
    TextView settingsLinkText;
    LinearLayout adsContainer;
    LinearLayout turnOffLayout;
    /**
     * True when the card is added to WindowManager; before Android M permission is not checked and
     * this is always true.
     */
    boolean canDrawOverlay;
    TextView gotItText, moreDetailsText;
    private AdView adView;
    private Context context;
    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;
    /**
     * Offset in milliseconds of the location's time zone, passed to DateUtils to format the shown
     * date and time.
     */
    private int timeZoneOffset = 0;
    /**
     * Counts taps on the background; it is never reset, so any second tap opens the app, however
     * far apart the taps are.
     */
    int clickCount = 0;

    /**
     * Uses only the first saved address; its cached weather is looked up with a "lat,lng" key
     * built from the address geometry.
     */
    private void updateWeather() {

        List<Address> addressList = ApplicationModules.getAddressList(context);

        // With no saved address there is nothing to show, so the card closes.
        if (addressList == null || addressList.isEmpty()) {
            finish();
            return;
        }

        try {
            address = addressList.get(0);

            String cacheKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, cacheKey);
            currently = weatherEntity.getCurrently();
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);
            try {
                // The offset field is in hours: "7" gives 7 × 3 600 000 = 25 200 000 ms and "-3.5"
                // gives -12 600 000; an unparsable value leaves the previous offset.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {

            }

            // Both branches end with timeZoneOffset equal to the zone's raw offset, plus DST
            // savings when DST is in effect now. The current-location address uses the device
            // zone; any other address uses the zone named in the weather data. For a zone at +1 h
            // during summer time that is 3 600 000 + 3 600 000 = 7 200 000 ms.
            // TimeZone.getTimeZone falls back to GMT for an unknown ID, giving 0.
            if (address.isCurrentAddress) {
                int offset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    offset += TimeZone.getDefault().getDSTSavings();
                }
                if (timeZoneOffset != offset)
                    timeZoneOffset = offset;
            } else {
                TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int offset = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    offset += tz.getDSTSavings();
                }
                if (timeZoneOffset != offset)
                    timeZoneOffset = offset;
            }

            int iconId = WeatherUtils.getWeatherIconResource(currently.getIcon());

            // A summary containing "Humid" replaces the condition icon with the humidity drawable,
            // while the background still follows the condition icon.
            if (currently.getSummary().contains("Humid")) iconId = R.drawable.humidity;
            backgroundImage.setImageResource(WeatherBackground.getBackgroundResource(currently.getIcon()));


            precipImage.setImageResource(iconId);

            dateText.setText(DateUtils.formatDayAndDate(context, timeZoneOffset));
            hourText.setText(DateUtils.formatNow(timeZoneOffset, "HH:mm"));
            hourTypeText.setText("");

            // The 24-hour text is set first and overwritten in 12-hour mode, where the AM/PM
            // marker goes to its own view; otherwise hourTypeText stays empty.
            if (WeatherUtils.is12HourFormat(context)) {
                hourText.setText(DateUtils.formatNow(timeZoneOffset, "hh:mm"));
                hourTypeText.setText(DateUtils.formatNow(timeZoneOffset, "a"));
            }

            summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

            addressText.setText(address.getFormatted_address());

            // Stored temperatures are shown rounded as they are when the Fahrenheit setting is on,
            // otherwise after fahrenheitToCelsius; only the current temperature also goes through
            // formatTemperature.
            if (WeatherUtils.isFahrenheit(context)) {
                temperatureText.setText(Math.round(currently.getTemperature()) + "");
                minTempText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                maxTempText.setText(Math.round(dataDay.getTemperatureMax()) + "");
                temperatureTypeText.setText("F");
            } else {
                temperatureText.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                temperatureTypeText.setText("C");
            }

            String windSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windDirection = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            windText.setText(windSpeed + ", " + windDirection);
            StringBuilder builder = new StringBuilder();
            // The precipitation type is prefixed in parentheses only when there is one, so a
            // probability of 0.35 shows as "(<type name>)35%", or just "35%" with none.
            if (!WeatherUtils.isNoPrecipitation(context, currently.getPrecipType()))
                builder.append("(" + WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()) + ")");
            builder.append(Math.round(currently.getPrecipProbability() * 100)).append("%");
            rainProbabilityText.setText((builder.toString()).trim());

        } catch (Exception e) {
            // Any missing piece, such as an empty daily list or a null summary, throws and closes
            // the card instead of showing it half filled.
            finish();
            e.printStackTrace();
        }

    }

    @Override
    public void finish() {
        super.finish();
        Log.d("CheckAct", "finish");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CheckAct", "onCreate " + MainActivity.isActive);

        // While the app's main screen is active the card is not shown at all.
        if (MainActivity.isActive) {
            finish();
            return;
        }

        windowManager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        context = this;

        rootView = layoutInflater.inflate(R.layout.view_weather_news, null);

        int layoutType;
        // Android O and later allow only TYPE_APPLICATION_OVERLAY for app overlay windows;
        // TYPE_PHONE is used on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The window wraps its content and never takes focus. NOT_TOUCH_MODAL lets touches outside
        // it reach apps underneath, and SHOW_WHEN_LOCKED lets it appear above the lock screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlay = Settings.canDrawOverlays(this);
        } else {
            canDrawOverlay = true;
        }

        // Without overlay permission the view is inflated and filled but never attached, so
        // nothing appears.
        if (canDrawOverlay) {
            windowManager.addView(rootView, params);
        }

        // Views are looked up on the inflated rootView, not the activity's content, since the card
        // lives in its own window.
        findViews();

        // Builds a white description line, a line break, then the settings label in an accent
        // color, rendered as HTML with the legacy mode on Android N and later.
        HtmlBuilder builder = new HtmlBuilder();

        HtmlBuilder.Font style1 = builder.font();
        style1.color(Color.WHITE);
        style1.text(context.getString(R.string.lbl_turn_off_feature_description));
        style1.close().append(" ");
        builder.br();

        HtmlBuilder.Font style2 = builder.font();
        style2.color(Color.parseColor("#42A8D0"));
        style2.text(context.getString(R.string.lbl_app_settings));
        style2.close();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            settingsLinkText.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            settingsLinkText.setText(Html.fromHtml(builder.toString()));
        }


        // The same setting also decides the background height in adjustBackgroundHeight, so the
        // two always agree.
        if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            turnOffLayout.setVisibility(View.VISIBLE);
        } else {
            turnOffLayout.setVisibility(View.GONE);
        }

        loadAd();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the overlay; if the view was never added because overlay permission was
        // missing, the resulting exception is caught and printed.
        try {
            windowManager.removeView(rootView);
            windowManager.removeViewImmediate(rootView);
            rootView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {

            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the card shows fresh cached data each time it returns to the
        // front.
        updateWeather();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadAd() {
        // The banner is requested only when the feature flag is on and a network connection
        // exists; otherwise no ad listener runs and the background keeps its layout height.
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(context)) {
            adView = AdHelper.createWeatherNewsBanner(context, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // A failed ad leaves the base height, 255 dp or 285 dp.
                    adjustBackgroundHeight(0);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        showAd(adView);
                    }
                }
            });
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK; together they start MainActivity in
        // a fresh task, dropping any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

    }


    /**
     * Back is ignored, so the card closes only through its own buttons or a double tap.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    public void showAd(AdView adView) {
        if (adView != null) {
            AdHelper.attachAdView(adsContainer, adView);
            // A loaded banner adds 103 dp, giving 358 dp or 388 dp depending on the turn-off
            // description.
            adjustBackgroundHeight(103);
        }

    }

    public void adjustBackgroundHeight(int adHeight) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        // Heights are in dp: 255 as the base, 285 when the turn-off description is shown, plus
        // adHeight, converted to pixels for the current screen.
        int height = 255;
        if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            height = 285;
        }
        layoutParams.height = UtilsLib.convertDPtoPixel(context, height + adHeight);
        backgroundImage.setLayoutParams(layoutParams);
    }

    public void findViews() {
        backgroundImage = rootView.findViewById(R.id.iv_background_weather_news);
        addressText = rootView.findViewById(R.id.tv_address_name);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        hourTypeText = rootView.findViewById(R.id.tvHourType);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = rootView.findViewById(R.id.tvTypeTemperature);
        precipImage = rootView.findViewById(R.id.ivPrecipType);
        summaryText = rootView.findViewById(R.id.tvSummary);
        windText = rootView.findViewById(R.id.tvWind);
        rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);
        maxTempText = rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = rootView.findViewById(R.id.tvMinTemperature);
        settingsLinkText = rootView.findViewById(R.id.tv_link_app_settings);
        adsContainer = rootView.findViewById(R.id.ll_ads_weather_news);
        turnOffLayout = rootView.findViewById(R.id.ll_turn_off_feature);

        gotItText= rootView.findViewById(R.id.btn_got_it);
        moreDetailsText= rootView.findViewById(R.id.btn_more_details);

        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                if (clickCount >= 2) {
                    openMainActivity();
                    finish();
                }
            }
        });

        settingsLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // App settings are requested through the extra only when isNetworkEnabled()
                // returns false; in both cases the card closes.
                if (!BaseApplication.isNetworkEnabled()) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
                finish();
            }
        });

        gotItText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        moreDetailsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDestroy();
                finish();
                // MainActivity starts after finish, in a new task with any old task cleared.
                openMainActivity();
            }
        });
    }

}
