/*
 * Stores and reads the weather news preferences: the enabled flag, a counter of showings that
 * limits the turn-off hint to the first ten, and the date of the last showing. Switching the flag
 * also notifies EventBus subscribers and schedules or cancels the alarm.
 */
package com.bridatro.live.weather.forecast.widget.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.Event;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsSettings {
    /**
     * Used as the name of a separate preferences file, not as a key.
     */
    private static String FLAG_SHOW_WEATHER_NEWS_KEY = "FLAG_SHOW_WEATHER_NEWS_KEY";

    public static boolean shouldShowTurnOffDescription(Context context) {
        int count = PreferenceHelper.getInt(context,
                "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        // Counts 0 through 9 give true, so with one increment per showing the hint appears on the
        // first ten showings.
        if (count < 10) {
            return true;
        }
        return false;
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        return preferenceHelper.getBooleanSPR(
                "com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
    }

    public static void incrementTurnOffCount(Context context) {
        int count = PreferenceHelper.getInt(context,
                "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION",
                count + 1);
    }

    public static void saveShownToday(Context context) {
        String today = UtilsLib.getDateTime(System.currentTimeMillis(),
                "dd/MM/yyyy");
        SharedPreferences pre = context.getSharedPreferences(
                FLAG_SHOW_WEATHER_NEWS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", today);
        // commit writes synchronously, so the date is stored before show() returns.
        editor.commit();
    }

    public static void setWeatherNewsEnabled(Context context, boolean isEnabled) {
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        preferenceHelper.saveBooleanSPR(
                "com.utilitySHOW_WEATHER_NEWS_ENABLE", isEnabled, context);
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (isEnabled) {
            WeatherUtils.scheduleWeatherNews(context);
        } else {
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            Intent alarmintent = new Intent(context,
                    ScreenStateReceiver.class);
            // AlarmManager.cancel matches PendingIntents by request code 1 and an intent equal
            // under filterEquals, so only an alarm set with such an intent is removed.
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(
                            context, 1, alarmintent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pendingIntent);
        }
    }


}
