/*
 * Collects stateless conversions and app-wide helpers that screens, widgets and services call
 * directly. Raw values arrive in us units and are converted here. The callers read the target unit
 * from preferences, except for wind, where formatWindSpeed reads it itself. Places are keyed by
 * formatLocationKey and looked up again in the saved list by getAddressById. The only shared state
 * is the loading dialog: showLoadingDialog replaces any earlier one and dismissLoadingDialog
 * closes it.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.news.ScreenStateReceiver;
import com.bridatro.live.weather.forecast.widget.service.LockScreen;
import com.bridatro.live.weather.forecast.widget.utils.radar.RadarOverlays;
import com.bridatro.live.weather.forecast.widget.widgets.NewWidgetProviderTrans;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetProvider;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetProviderTrans;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The forecast's rules: Dark Sky's us units (°F, mph, inch, hPa) converted to the chosen ones, its
 * icon keys to drawables, the place key "lat,lng", and the app-wide helpers around them.
 */
public class WeatherUtils {
    /**
     * The one dialog opened by showLoadingDialog, kept so that dismissLoadingDialog can close it
     * from anywhere; null when none is showing.
     */
    private static Dialog loadingDialog;

    public static double fahrenheitToCelsius(double fahrenheit) {
        // fahrenheit is a double, so 5 / 9 is never integer division. Example: 212 °F gives (212 −
        // 32) × 5 / 9 = 100 °C, and 32 °F gives 0.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        // A mile is exactly 1.609344 km, so 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double mphToMetersPerSecond(double mph) {
        // 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double inchToMm(double inch) {
        // 0.1 in gives 2.54 mm.
        return inch * 25.4;
    }

    public static String formatPressure(double hpa) {
        // Rounds half up to a whole number, so 1013.6 prints as "1014". hPa and mbar are the same
        // unit, so hpaToMbar reuses this method.
        return String.valueOf(Math.round(hpa));
    }

    public static String hpaToMmHg(double hpa) {
        // 1013.25 hPa × 0.750062 ≈ 760.0, which prints as "760".
        return String.valueOf(Math.round(hpa * 0.750062));
    }

    public static String hpaToAtm(double hpa) {
        // 1013.25 hPa is one atmosphere, so it prints "1.00". The default locale picks the decimal
        // separator, so some locales print "1,00".
        return String.format(Locale.getDefault(), "%.2f", hpa / 1013.25);
    }

    public static String hpaToMbar(double hpa) {
        return formatPressure(hpa);
    }

    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    /** The speed in the unit chosen under key_wind_speed_unit: 0 km/h, 1 mph, else m/s. */
    public static String formatWindSpeed(Context context, double mph) {
        // An unset preference means km/h. Any value other than 0 or 1 falls through to m/s. No
        // decimals are shown: 10 mph prints as "16" followed by the km/h label.
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            return Math.round(mphToKmh(mph)) + " " + context.getString(R.string.distance_km);
        } else if (unit == 1) {
            return Math.round(mph) + " " + context.getString(R.string.MPH);
        }
        return Math.round(mphToMetersPerSecond(mph)) + " " + context.getString(R.string.distance_mpers);
    }

    /** The compass point the wind blows from, bearing in degrees (0 is north). */
    public static String getWindDirection(double bearing, Context context) {
        String[] points = context.getResources().getStringArray(R.array.wind_directions);
        // The double modulo maps any bearing into 0..360, including negative ones. Each entry
        // covers 360 / length degrees, and the final modulo folds a round-up at the top back to
        // the first entry. With 16 entries: −10° becomes 350°, 350 / 22.5 = 15.56 rounds to 16,
        // and 16 % 16 = 0 gives the first entry.
        int index = (int) Math.round(((bearing % 360) + 360) % 360 / (360.0 / points.length)) % points.length;
        return points[index];
    }

    public static boolean isNoPrecipitation(Context context, String precipType) {
        return precipType == null || precipType.isEmpty() || precipType.equals("none");
    }

    public static String getPrecipTypeName(Context context, String precipType) {
        // The constant-first equals lets null through without an exception. Any type other than
        // snow or sleet, null included, is named rain.
        if ("snow".equals(precipType)) {
            return context.getString(R.string.precip_snow);
        } else if ("sleet".equals(precipType)) {
            return context.getString(R.string.precip_sleet);
        }
        return context.getString(R.string.precip_rain);
    }

    public static String getUnitLabel(Context context, Enum<?> unit) {
        return unit.name();
    }

    public static String translateSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    /** The icon for a Dark Sky icon key; unknown keys get the cloud. */
    public static int getWeatherIconResource(String icon) {
        // switch on a null String throws, so null is caught first.
        if (icon == null) {
            return R.drawable.ic_weather_cloudy;
        }
        // Sleet shares the rain icon and wind shares the fog icon. Keys not listed here get the
        // default.
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
            case "sleet":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "fog":
            case "wind":
                return R.drawable.ic_weather_fog;
            default:
                return R.drawable.ic_weather_cloudy;
        }
    }

    public static boolean is12HourFormat(Context context) {
        // parseBoolean is true only for "true" in any case, so null or any other stored text means
        // 24-hour format.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isFahrenheit(Context context) {
        // Anything other than "true" means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static String formatDate(long millis, String timeZone, String pattern) {
        // A new formatter on each call, because SimpleDateFormat holds mutable state and is not
        // thread-safe. An unrecognised zone ID falls back to GMT.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date(millis));
    }

    /** The day's name, time in seconds. */
    public static String formatDate(long seconds, String timeZone, Context context) {
        // Seconds become milliseconds, so 86400 becomes 86400000.
        return formatDate(seconds * 1000L, timeZone, "EEEE");
    }

    /** The day and date, time in seconds. */
    public static String formatDateLabel(long seconds, String timeZone, Context context) {
        return formatDate(seconds * 1000L, timeZone, "EEE, MMM d");
    }

    /** The key a place's weather is kept under. */
    public static String formatLocationKey(double latitude, double longitude) {
        // Uses Double's string form, so 40.5 and −73.25 give "40.5,-73.25". A lookup only matches
        // when it is passed the very same double values.
        return latitude + "," + longitude;
    }

    public static Address getAddressById(Context context, String addressId) {
        // Walks the saved list in order and returns the first place with geometry whose id
        // matches. Places without geometry are skipped, and the result is null when nothing
        // matches.
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address.getGeometry() != null && ApplicationModules.getAddressId(address).equals(addressId)) {
                return address;
            }
        }
        return null;
    }

    /** Lower case without accents, the form local searches compare. */
    public static String toSearchName(String text) {
        if (text == null) {
            return "";
        }
        // NFD splits "É" into "E" plus a combining accent, the \p{M} pattern strips the accent,
        // and the ROOT locale keeps lower-casing the same in every locale. So " Éclair " becomes
        // "eclair".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    public static String readAssetFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            // The buffer is sized by available(), and the loop keeps reading because a single read
            // may return fewer bytes. Any exception, including a missing asset, returns null.
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isFullAddressEnabled(Context context) {
        return false;
    }

    /** The relay's query, URL-safe Base64, as the relay reads it. */
    public static String encodeParam(String query) {
        // URL_SAFE writes - and _ in place of + and /, and NO_WRAP leaves out line breaks, so the
        // result can sit in a URL as it is.
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** A relay reply, URL-safe Base64 as the relay writes it. */
    public static String decodeResponse(String response) {
        // Input that is not valid Base64 throws IllegalArgumentException, and it is not caught
        // here.
        return new String(Base64.decode(response, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    public static String encodeAddress(String address) {
        try {
            // Form encoding: "New York" becomes "New+York". UTF-8 is always supported, so the
            // catch exists only to satisfy the checked exception.
            return URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return address;
        }
    }

    /** Redraws every home-screen widget. */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Sends one explicit update broadcast per provider class that has placed widgets, with all
        // of that provider's widget ids. Providers with no widgets get nothing.
        for (Class<?> provider : new Class<?>[]{WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class}) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids.length > 0) {
                context.sendBroadcast(new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        }
    }

    /** The daily weather-news alarm at 7:00, the same PendingIntent that WeatherNewsSettings cancels. */
    public static void scheduleWeatherNews(Context context) {
        // A PendingIntent matches on request code and intent but not on extras. Code 1 with this
        // intent therefore finds the alarm again, and FLAG_UPDATE_CURRENT replaces its extras.
        Intent intent = new Intent(context, ScreenStateReceiver.class);
        intent.putExtra("seAlarmClock", false);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // At 9:30 the alarm is moved to 7:00 tomorrow. At 6:00 it stays at 7:00 today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void requestOverlayPermission(Activity activity) {
        // The "package:" URI opens the setting for this app only. The result returns to the
        // activity under request code 1102.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 1102);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on counts as location enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against every service the call returns.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** True while the app's home screen is in the foreground. */
    public static boolean isAppRunning(Context context, String packageName) {
        return MainActivity.isActive;
    }

    /** Closes the lock-screen overlay. */
    public static void resetLockScreenState(Context context) {
        // If LockScreen is not running, stopService does nothing.
        context.stopService(new Intent(context, LockScreen.class));
    }

    public static void setFragmentOpened(Context context, boolean opened) {
        PreferenceHelper.saveBooleanSPR("KEY_FRAGMENT_OPENED", opened, context);
    }

    /** The home page's radar preview type defaults to the radar's default type. */
    public static void checkRadarPreferences(Context context) {
        // Only an empty saved value is replaced. A saved type, even one RadarOverlays does not
        // know, is kept.
        if (PreferenceHelper.getRadarHomeScreenType(context).isEmpty()) {
            PreferenceHelper.saveStringSPR("KEY_RADAR_HOME_SCREEN_TYPE", RadarOverlays.DEFAULT_TYPE, context);
        }
    }

    public static void applyColorBackground(Context context, int colorRes, ImageView imageView) {
        // The old drawable is cleared first so it does not cover the background colour.
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    public static Dialog createLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        // Back and outside taps cannot close it; only dismissLoadingDialog can.
        dialog.setCancelable(false);
        return dialog;
    }

    public static void showLoadingDialog(Context context, String message) {
        // Any earlier dialog is closed first, so at most one is tracked.
        dismissLoadingDialog();
        ProgressDialog dialog = (ProgressDialog) createLoadingDialog(context);
        dialog.setMessage(message);
        dialog.show();
        loadingDialog = dialog;
    }

    public static void dismissLoadingDialog() {
        // The field is cleared whether or not the dialog was showing, which drops the reference to
        // the dialog and to its Context.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }
}
