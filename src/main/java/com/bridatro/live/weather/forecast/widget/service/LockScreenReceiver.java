/*
 * Restarts the LockScreen service on screen-on and boot broadcasts, but only when the overlay
 * permission is granted, the KEY_LOCK_SCREEN preference is on and no call is ringing or active.
 * Each onReceive first refreshes the two call flags from TelephonyManager, then the launch check
 * reads them. Any broadcast that fails the check resets the lock-screen state instead.
 */
package com.bridatro.live.weather.forecast.widget.service;

import com.utility.RuntimePermissions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.utils.PermissionHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * RINGING sets this, and OFFHOOK and IDLE clear it; together with isOffHook it blocks the
     * launch below.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;
    private PreferenceHelper preferenceHelper;

    public LockScreenReceiver() {
        this.preferenceHelper = new PreferenceHelper();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Without phone-state permission the call state is not read and both flags keep their
        // current values, which start false, so the launch check sees no call.
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isOffHook = true;
                    // Answering a ringing call moves it to off-hook, so the ringing flag is
                    // dropped here.
                    isRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
            }
        }

        // Show the lock screen only when no call is in progress
        if (RuntimePermissions.checkOverlayPermission(context) &&( action.equals(Intent.ACTION_SCREEN_ON)
                || action.equals(Intent.ACTION_BOOT_COMPLETED))
                && !isOffHook && !isRinging && preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try{
                Intent lockScreenIntent = new Intent(context, LockScreen.class);
                // Stopping first means the start below creates the service afresh instead of only
                // delivering another start to a running instance.
                context.stopService(lockScreenIntent);
                lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockScreenIntent);
            } catch (Exception e) {
                // A failed start is only logged; the lock-screen state is not reset on this path.
                DebugLog.loge(e);
            }
        } else {
            // Reached for any other action, during a call, or when the overlay permission or the
            // preference is missing.
            WeatherUtils.resetLockScreenState(context);
        }
    }


}
