/*
 * Receives a broadcast, checks the network flag and the weather news setting, and then opens the
 * daily news activity, or turns the feature off when the app may not draw over other apps.
 */
package com.bridatro.live.weather.forecast.widget.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.network.BaseApplication;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {

    public void showNewsDialog(Context context) {
        if (RuntimePermissions.checkOverlayPermission(context)) {
            Intent dialogIntent = new Intent(context, DailyNewsDIalogActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);

        } else {
            // Without the permission the feature is switched off, which also cancels the alarm
            // through WeatherNewsSettings.
            WeatherNewsSettings.setWeatherNewsEnabled(context, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Bundle extras = intent.getExtras();
        String strCheck = extras.getString("seAlarmClock");
        DebugLog.loge("action: " + intentAction);
        DebugLog.loge("strCheck: " + strCheck);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = false;
        // isInteractive exists from API 20; older devices use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        // When this flag is true the receiver stops here and nothing is shown.
        if (BaseApplication.isNetworkEnabled()) {
            return;
        }
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        // This reads the same key and default that WeatherNewsSettings uses for the enabled flag:
        // the card shows unless the feature was turned off.
        boolean isEnabled = preferenceHelper.getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
        if (!isEnabled) {
            return;
        }
        showNewsDialog(context);

    }

}
