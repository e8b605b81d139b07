/*
 * Formats instants as date and time strings with Joda-Time, mostly in a fixed UTC offset given in
 * milliseconds rather than in the device zone. The locale-aware methods take the first locale of
 * the app's resource configuration. formatUserDate honours a user date-format preference before
 * falling back to the system setting. Failures are logged and yield an empty string rather than an
 * exception.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {
    public static String formatWithOffset(long epoc_time, int offset, String format) {
        try {
            DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
            // forOffsetMillis takes milliseconds: 3600000 gives UTC+01:00, so epoch 0 printed with
            // "HH:mm" reads "01:00". An offset beyond about ±24 hours throws and yields an empty
            // string.
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);

            DateTime time = new DateTime(epoc_time, zone);
            return fmt.print(time);

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }


    public static String formatNow(int offset, String format) {
        try {
            // Without withLocale, month and day names follow the default locale rather than the
            // app configuration.
            DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);

            DateTime time = new DateTime(System.currentTimeMillis(), zone);
            return fmt.print(time);

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }


    public static String formatDayAndDate(Context context, int timezone) {
        StringBuilder sb = new StringBuilder();

        String dayOnWeek = formatWithOffset(System.currentTimeMillis(), timezone, "EEE");
        String date = formatUserDate(context, System.currentTimeMillis(), timezone);

        // Avoids a doubled weekday: with "Mon" and a user date of "Mon, Jan 5" nothing is added,
        // while "Jan 5" becomes "Mon, Jan 5". The weekday uses the default locale, so a user date
        // in another language does not start with it and gets the prefix.
        if (!date.startsWith(dayOnWeek)) {
            sb.append(dayOnWeek);
            sb.append(", ");
        }
        sb.append(date);

        return sb.toString().trim();
    }

    public static String formatLongDate(long epoc_time, int offset, Context context) {
        try {
            java.util.Locale locale;
            // API 24 and later expose a locale list; earlier versions only have the single
            // configuration locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime time = new DateTime(epoc_time, zone);

            // Uses the locale's long date style, with no time part.
            return DateTimeFormat.longDate().withLocale(locale).print(time);

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatWithLocale(long epoc_time, int offset, String format, Context context) {
        try {
            java.util.Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            DateTimeFormatter fmt = DateTimeFormat.forPattern(format).withLocale(locale);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime time = new DateTime(epoc_time, zone);

            return fmt.print(time);

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatCurrentDate(Context context) {
        try {

            java.util.Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            long epoc_time = Calendar.getInstance().getTime().getTime();
            // Style "M-" means a medium date and no time. print(long) uses the default time zone,
            // so this is the device's date, not a place's.
            return DateTimeFormat.forStyle("M-").withLocale(locale).print(epoc_time);

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatCurrentWithPattern(Context context, String pattern) {
        try {

            java.util.Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            long epoc_time = Calendar.getInstance().getTime().getTime();
            // Also printed in the default time zone, unlike the offset-based methods.
            return DateTimeFormat.forPattern(pattern).withLocale(locale).print(epoc_time);

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatUserDate(Context context, long epoc_time, int offset) {
        try {

            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime time = new DateTime(epoc_time, zone);
            // An empty preference or the literal "SYSTEM_DATE_FORMAT" (in any case) selects the
            // system date setting; any other value is treated as a Joda pattern.
            String dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {

                // Both java.text formats print in the place's zone, as the Joda branch below does.
                String pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                // With no system pattern set, the platform's medium date format for the context is
                // used.
                java.text.DateFormat simpleDate = TextUtils.isEmpty(pattern) ?
                        DateFormat.getMediumDateFormat(context.getApplicationContext()) :
                        new SimpleDateFormat(pattern);
                simpleDate.setTimeZone(zone.toTimeZone());

                return simpleDate.format(time.getMillis()).trim();

            } else {
                // The custom pattern prints with the default locale, and an invalid stored pattern
                // throws and yields "".
                return DateTimeFormat.forPattern(dateFormat).print(time);
            }

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }
}
