// Stand-in for the maker's rating library (com.lib.rate), which no registry serves: the rating prompt shown on
// exit. Each prompt counts one launch in RateDialogActivity's preferences; either button is a choice to leave.
package com.lib.rate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.chanel.lib.RateDialogActivity;
import com.chanel.lib.RateExitState;

public class RateHelper {

    /** Shows the prompt while fewer than maxLaunches prompts were counted; true when it showed. */
    public static boolean showRateDialog(Activity activity, int maxLaunches, int minDays, int stars, int theme) {
        SharedPreferences prefs = activity.getSharedPreferences(RateDialogActivity.PREFS_NAME, Activity.MODE_PRIVATE);
        int count = prefs.getInt(RateDialogActivity.KEY_LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(RateDialogActivity.KEY_LAUNCH_COUNT, count).apply();
        if (activity.isFinishing() || count > maxLaunches + 1) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy it, please give it " + stars + " stars.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    RateExitState.setExitRequested(true);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                })
                .setNegativeButton("Exit", (dialog, which) -> RateExitState.setExitRequested(true))
                .show();
        return true;
    }
}
