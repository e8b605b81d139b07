/*
 * Builds and fills an overlay card with the current weather of the first saved address, read back
 * from stored weather data. show inflates the layout and binds the view fields through
 * ButterKnife. It then builds the settings link text, sets up a non-cancelable system-alert Dialog
 * and calls updateContent before showing it, so nothing appears if updateContent dismisses. Each
 * successful show raises the turn-off counter and records today's date through
 * WeatherNewsSettings. addAdView adds the banner separately, and setBackgroundHeight keeps the
 * background tall enough for content plus ad.
 */
package com.bridatro.live.weather.forecast.widget.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import htmlbuilder.HtmlBuilder;

import com.google.android.gms.ads.AdView;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.weather.Currently;
import com.bridatro.live.weather.forecast.widget.models.weather.DataDay;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.network.BaseApplication;
import com.bridatro.live.weather.forecast.widget.service.LockScreen;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.utils.DateUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherBackground;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.customview.TextViewIos;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
    private Dialog dialog;
    private Context context;
    private Address address;
    private Currently currently;
    private WeatherEntity weatherEntity;
    private Unbinder unbinder;
    /**
     * Milliseconds added to UTC for the shown date and time; updateContent sets it from the
     * weather's time zone.
     */
    private int timeOffset = 0;
    /**
     * Taps on the background image; onClickContainer acts from the second tap on.
     */
    int clickCount = 0;


    /**
     * Stops the LockScreen service, if running, before another screen opens; a failure to stop is
     * only printed.
     */
    private void stopLockScreen() {
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The fields below are filled by WeatherNewsDialog_ViewBinding in show and set to null by
     * releaseBindings, so they may only be used between the two.
     */
    ImageView ivBackgroundWeatherNews;
    TextView tvAddressName;
    TextView tvDate;
    TextView tvHour;
    TextView tvHourType;
    TextViewIos tvTemperature;
    TextView tvTypeTemperature;
    ImageView ivSummary;
    TextView tvSummary;
    TextView tvWind;
    TextView tvRainProbability;
    TextView tvMaxTemperature;
    TextView tvMinTemperature;
    TextView tvLinkToAppSettings;
    LinearLayout llAdsWeatherNews;
    LinearLayout llTurnOffFeature;
    LinearLayout llContentNews;
    CardView containerWeatherNews;

    /**
     * Also drops a dialog that is not showing yet, so show() does not show it.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openMainScreen() {
        stopLockScreen();
        // When this flag is true the main screen is not started, though the lock screen is already
        // stopped.
        if (BaseApplication.isNetworkEnabled()) {
            return;
        }
        Intent openAppSettings = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the Context here is a service, not an Activity; CLEAR_TOP
        // reuses a running MainActivity by clearing what lies above it.
        openAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(openAppSettings);
    }

    private void resizeLayouts() {
        boolean shouldShowTurnOff = WeatherNewsSettings.shouldShowTurnOffDescription(context);
        // 255 dp without the turn-off text and 285 dp with it; setBackgroundHeight uses the same
        // two values as its base.
        int height = !shouldShowTurnOff ? 255 : 285;
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        param.height = UtilsLib.convertDPtoPixel(context, height);
        llContentNews.setLayoutParams(param);
        RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        param2.width = UtilsLib.convertDPtoPixel(context, 326);
        containerWeatherNews.setLayoutParams(param2);
    }

    public void show(Context context, DialogInterface.OnDismissListener listener) {
        try {
            this.context = context;
            View view = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
            unbinder = ButterKnife.bind(this, view);
            // The link text is the description in white, a space and a line break, then the
            // app-settings label in a second colour, all as HTML font tags.
            HtmlBuilder turnOffDescription = new HtmlBuilder();
            HtmlBuilder.Font descriptionStyle = turnOffDescription.font();
            descriptionStyle.color(Color.WHITE);
            descriptionStyle.text(context.getString(R.string.lbl_turn_off_feature_description));
            descriptionStyle.close().append(" ");
            turnOffDescription.br();
            descriptionStyle = turnOffDescription.font();
            descriptionStyle.color(Color.parseColor("#42A8D0"));
            descriptionStyle.text(context.getString(R.string.lbl_app_settings));
            descriptionStyle.close();
            // From API 24 fromHtml takes a mode flag; the one-argument form is used below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(turnOffDescription.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(turnOffDescription.toString()));
            }
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back press and outside taps do not close the card; only the buttons, through
            // dismissDialog, do.
            dialog.setCancelable(false);
            dialog.setContentView(view);
            // A system alert window lets this Dialog, built on a service Context, appear over
            // other apps; Android allows it only with the overlay permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // GetDataService passes itself here, so closing the card releases bindings and stops
            // that service.
            dialog.setOnDismissListener(listener);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            // Fills the views first so the card never appears empty; the null check after it
            // catches an updateContent failure.
            updateContent();
            if (dialog == null) {
                return;
            }
            dialog.show();
            // Read before incrementTurnOffCount, so the count seen here is that of earlier
            // showings.
            if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            WeatherNewsSettings.incrementTurnOffCount(context);
            WeatherNewsSettings.saveShownToday(context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * A second unbind on the same binding throws IllegalStateException; GetDataService drops its
     * dialog reference right after this call.
     */
    public void releaseBindings() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    void onClickContainer() {
        clickCount++;
        // The first tap only counts; the second and later ones open the main screen and close the
        // card.
        if (clickCount >= 2) {
            openMainScreen();
            dismissDialog();
        }
    }

    void onGotIt() {
        dismissDialog();
    }

    void onMoreDetails() {
        openMainScreen();
        dismissDialog();
    }

    void onOpenAppSettings() {
        stopLockScreen();
        // Dismissed before the network check, so the card closes even when no activity is started.
        dismissDialog();
        if (BaseApplication.isNetworkEnabled()) {
            return;
        }
        Intent openAppSettings = new Intent(context, MainActivity.class);
        openAppSettings.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
        openAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(openAppSettings);
    }


    public void addAdView(AdView adView) {
        if (adView == null) {
            return;
        }
        AdHelper.attachAdView(llAdsWeatherNews, adView);
        // 103 dp is added for the banner: 285 + 103 = 388 dp with the turn-off text, 255 + 103 =
        // 358 dp without.
        setBackgroundHeight(103);

    }

    public void setBackgroundHeight(int height) {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        boolean shouldShowTurnOff = WeatherNewsSettings.shouldShowTurnOffDescription(context);
        int defaultHeight = !shouldShowTurnOff ? 255 : 285;
        param.height = UtilsLib.convertDPtoPixel(context, defaultHeight + height);

        ivBackgroundWeatherNews.setLayoutParams(param);
    }

    public void updateContent() {
        // Hidden until the weather has been read, so a failed read leaves it hidden.
        containerWeatherNews.setVisibility(View.GONE);
        resizeLayouts();
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty()) {
            // With no saved address there is nothing to show, so the dialog is dropped before
            // show() displays it.
            dismissDialog();
            return;
        }
        try {
            this.address = addresses.get(0);
            this.weatherEntity = ApplicationModules.getInstance().getWeatherData(context,
                    ApplicationModules.getAddressId(address));
            // A missing entity, currently block or empty daily list throws here and lands in the
            // catch, which dismisses.
            currently = weatherEntity.getCurrently();
            DataDay today = weatherEntity.getDaily().getData().get(0);
            containerWeatherNews.setVisibility(View.VISIBLE);
            try {
                // The offset string is in hours, e.g. "5.5" becomes 5.5 * 3,600,000 = 19,800,000
                // ms; a bad value keeps the previous offset.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException nfe) {

            }
            // Either branch ends with timeOffset equal to that zone's offset now, raw offset plus
            // DST savings while DST applies: the device zone for the current-location address, the
            // weather's named zone otherwise.
            if (address.isCurrentAddress) {
                int gmtOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    gmtOffset += TimeZone.getDefault().getDSTSavings();
                }
                if (timeOffset != gmtOffset) {
                    timeOffset = gmtOffset;
                }
            } else {
                TimeZone timezone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int gmtOffset = timezone.getRawOffset();
                if (timezone.inDaylightTime(Calendar.getInstance().getTime())) {
                    gmtOffset += timezone.getDSTSavings();
                }
                if (timeOffset != gmtOffset) {
                    timeOffset = gmtOffset;
                }
            }
            int icon = WeatherUtils.getWeatherIconResource(currently.getIcon());
            // A summary containing "Humid" swaps in the humidity icon; the background still
            // follows the weather icon code.
            if (currently.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }
            int drawableBackground = WeatherBackground.getBackgroundResource(currently.getIcon());
            ivBackgroundWeatherNews.setImageResource(drawableBackground);
            ivSummary.setImageResource(icon);
            tvDate.setText(DateUtils.formatDayAndDate(context, timeOffset));
            tvHour.setText(DateUtils.formatNow(timeOffset, "HH:mm"));
            tvHourType.setText("");
            // 24-hour "HH:mm" with no suffix by default; in 12-hour mode "hh:mm" plus the AM/PM
            // marker, e.g. 14:05 becomes 02:05 and PM.
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateUtils.formatNow(timeOffset, "hh:mm"));
                tvHourType.setText(DateUtils.formatNow(timeOffset, "a"));
            }
            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());
            boolean isFahrenheit = WeatherUtils.isFahrenheit(context);
            // Values are shown as stored when isFahrenheit is true and passed through
            // fahrenheitToCelsius otherwise; either way Math.round gives whole degrees, e.g. 71.6
            // becomes 72.
            if (isFahrenheit) {
                tvTemperature.setText("" + Math.round(currently.getTemperature()));
                tvMinTemperature.setText("" + Math.round(today.getTemperatureMin()));
                tvMaxTemperature.setText("" + Math.round(today.getTemperatureMax()));
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently
                        .getTemperature()))));
                tvMinTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(
                        today.getTemperatureMin())));
                tvMaxTemperature.setText(""
                        + Math.round(
                        WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
                tvTypeTemperature.setText("C");
            }
            String windSpeed = WeatherUtils.formatWindSpeed(context,
                    currently.getWindSpeed());
            String windBearing = WeatherUtils.getWindDirection(
                    currently.getWindBearing(), context);
            tvWind.setText(windSpeed + ", " + windBearing);
            StringBuilder rainValue = new StringBuilder();
            // With no precipitation the label is only the chance, e.g. "20%". Otherwise the
            // precipitation type name in brackets comes first.
            if (!WeatherUtils.isNoPrecipitation(context, currently.getPrecipType())) {
                rainValue.append("(");
                rainValue.append(WeatherUtils.getPrecipTypeName(context,
                        currently.getPrecipType()));
                rainValue.append(")");
            }
            // The probability is multiplied by 100 and rounded, e.g. 0.347 * 100 = 34.7 rounds to
            // 35 and shows as "35%".
            rainValue.append(Math.round(currently.getPrecipProbability() * 100)).append("%");
            tvRainProbability.setText(rainValue.toString().trim());
        } catch (Exception ex) {
            // Any failure while filling drops the dialog, so show() returns without showing it.
            dismissDialog();
            ex.printStackTrace();
        }
    }
}
