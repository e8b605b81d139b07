/*
 * Hands every received broadcast to WeatherUtils.updateWidgets, logging a tick first. The intent's
 * action and extras are never read, so any delivery triggers the same widget update.
 */
package com.bridatro.live.weather.forecast.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICKK");
        WeatherUtils.updateWidgets(context);
    }
}
