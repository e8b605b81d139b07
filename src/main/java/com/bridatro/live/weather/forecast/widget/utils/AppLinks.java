/*
 * Sends the user to store listings or to a share sheet through implicit intents. The three store
 * methods share one pattern: try the market: scheme first. Only if no activity handles it do they
 * retry the same intent with an https Play Store address, and a second failure is swallowed.
 * shareApp asks createShareIntent for one send intent per name fragment, each pinned to the first
 * installed app that matches, and offers them together in a chooser.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppLinks {


    public static void openAppInStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=com.bridatro.live.weather.forecast.widget.pro"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.bridatro.live.weather.forecast.widget.pro"));
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    public static void openDeveloperPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://developer?id=Sample+Studio"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    public static void openWidgetInStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=com.bridatro.live.weather.forecast.widget"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.bridatro.live.weather.forecast.widget"));
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }


    public static void shareApp(Context context) {
        if (context == null) {
            return;
        }
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        // Each fragment is matched by substring against installed package and activity names, so
        // it matches any name that contains it.
        String[] socialNetworks = new String[]{"facebook", "twitter", "plus", "line", "zalo", "gmail"};
        for (String item : socialNetworks) {

            Intent shareIntent = createShareIntent(context, item);
            if (shareIntent != null) {
                targetedShareIntents.add(shareIntent);
            }
        }

        if (!targetedShareIntents.isEmpty()) {
            try {
                // The first intent found becomes the chooser's main target and the rest are listed
                // as extra initial intents; with none found, nothing is shown.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                context.startActivity(chooserIntent);
            } catch (Exception error) {

            }
        }

    }

    private static Intent createShareIntent(Context context, String shareApp) {
        String intent_title = "Android Weather app";
        String long_desc = "http://play.google.com/store/apps/details?id=com.bridatro.live.weather.forecast.widget";
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // This fragment alone uses a wildcard MIME type, which widens the set of send activities
        // the query returns.
        if (shareApp.equals("gmail")) {
            shareIntent.setType("*/*");
        } else {
            shareIntent.setType("text/plain");
        }

        PackageManager pm = context.getPackageManager();
        // Flags 0 returns the activities that accept ACTION_SEND with this type. Only the first
        // one whose lowercased package or class name contains the fragment is used.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty() && resInfo.size() > 0) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(shareApp) ||
                        info.activityInfo.name.toLowerCase().contains(shareApp)) {
                    // Subject and text are set only on a match, and setPackage pins the intent to
                    // that one app so its chooser entry opens it directly.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, intent_title);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, long_desc);
                    shareIntent.setPackage(info.activityInfo.packageName);
                    return shareIntent;
                }
            }
        }
        // No match returns null, which shareApp drops.
        return null;

    }
}
