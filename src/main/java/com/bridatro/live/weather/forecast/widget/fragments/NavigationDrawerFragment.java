/*
 * Drives the main weather screen's navigation drawer. Its rows open share, feedback, store, radar
 * and location actions, and its toggles edit unit, notification, lock screen, news and background
 * settings. initViews binds the views and seeds toggle states from preferences, or from a stored
 * Settings object when the remember flag is off, before attaching most listeners; onResume and the
 * refresh methods re-sync them later. Toggle listeners write preferences, then arm or cancel
 * AlarmManager alarms, start services, update widgets or refresh the background. The
 * suppressToggleEvents flag lets code set the lock toggle without running its listener, and
 * setUpDrawer must supply the DrawerLayout before drawer closing or toolbar clicks work.
 */
package com.bridatro.live.weather.forecast.widget.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chanel.lib.MailHelper;
import com.google.gson.reflect.TypeToken;
import com.bridatro.live.weather.forecast.widget.FeatureFlags;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.activities.NotificationSetting;
import com.bridatro.live.weather.forecast.widget.activities.SettingActivity;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.Settings;
import com.bridatro.live.weather.forecast.widget.news.WeatherNewsSettings;
import com.bridatro.live.weather.forecast.widget.service.AlarmService;
import com.bridatro.live.weather.forecast.widget.service.NotificationService;
import com.bridatro.live.weather.forecast.widget.service.ServiceLockScreen;
import com.bridatro.live.weather.forecast.widget.utils.AppLinks;
import com.bridatro.live.weather.forecast.widget.utils.IconHelper;
import com.bridatro.live.weather.forecast.widget.utils.PermissionHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;
import com.bridatro.live.weather.forecast.widget.weather.LockStateListener;
import com.bridatro.live.weather.forecast.widget.widgets.KWidgetProvider;
import com.bridatro.live.weather.forecast.widget.widgets.NewWidgetProviderTrans;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetProvider;
import com.bridatro.live.weather.forecast.widget.widgets.WidgetProviderTrans;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * The host must implement NavigationCallbacks, checked in onAttach, and be a MainActivity, cast in
 * onCreate. As a LockStateListener, the fragment lets the host push lock screen state into the
 * toggle.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, LockStateListener {
    /**
     * Index forwarded to the callbacks and saved under "selected_navigation_drawer_position". The
     * home row selects 1 and the location row selects 0.
     */
    private int selectedPosition = 1;
    /**
     * Mirrors the "navigation_drawer_learned" default preference. It is set to true and persisted
     * the first time onDrawerOpened runs.
     */
    private boolean userLearnedDrawer;
    private LinearLayout notificationLayout;
    private LinearLayout unitSettingsLayout;
    /**
     * Static, so it is shared by every instance of the fragment. setUpDrawer sets it, and it is
     * the view that closeDrawer and selectItem close.
     */
    public static View drawerView;
    private NavigationCallbacks callbacks;
    /**
     * Static and set only in setUpDrawer. onOptionsItemSelected dereferences it.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Static and set in setUpDrawer. closeDrawer and selectItem skip closing while it is null.
     */
    public static DrawerLayout drawerLayout;
    /**
     * Its isNotificationEnabled result gates both notification toggles and their listeners.
     */
    private IconHelper notificationChecker;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton temperatureToggle;
    private ToggleButton distanceToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton dailyNewsToggle; // Daily weather news toggle
    private TextView weatherNewsText; // Weather news text
    private LinearLayout dailyNewsLayout; // Daily news layout
    private TextView changeBackgroundText;
    private ToggleButton autoChangeBgToggle;
    private View rootView;
    /**
     * The getActivity() result cast to MainActivity in onCreate. It is kept so onDestroy
     * unregisters the receiver on the same Context it was registered on.
     */
    private MainActivity hostActivity;
    // When set, the next lock screen toggle event is treated as programmatic and skipped
    private boolean suppressToggleEvents = false;
    /**
     * Set from outside through setWeatherListener. It is told of lock screen changes made in this
     * drawer, with source "LOCK_SETTINGS".
     */
    private LockStateListener weatherListener;
    /**
     * This instance serves the boolean helpers. The string, int and object helpers are called
     * statically on the class.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clearer message when the host lacks the callbacks. setCallbacks
            // can replace the reference later.
            this.callbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.notificationChecker = new IconHelper(getContext());
        // Read up front so the first drawer open can tell whether the flag still has to be
        // persisted.
        this.userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState. getInt gives 0 if the key is
            // absent.
            this.selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        hostActivity = (MainActivity) getActivity();
        // Pairs with the unregister in onDestroy. The receiver lives for the whole fragment, not
        // only while its view exists.
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("com.bridatro.live.weather.forecast.widget.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_navigation_drawer, viewGroup, false);
        setHasOptionsMenu(true);
        // initViews reads rootView, so the inflate must come first.
        initViews();

        // Registers this fragment with the host, so host-side lock changes reach
        // onLockStateChanged.
        hostActivity.setWeatherListener(this);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        hostActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }


    /**
     * Runs when the background toggle goes off. It saves false, reads the value back with default
     * true, shows the stored value on the toggle, then asks MainActivity to redraw the background.
     * If the toggle already shows false, setChecked fires no listener, so this does not re-enter
     * itself.
     */
    private void disableAutoChangeBackground() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());

        boolean enabled = preferenceHelper.getBooleanSPR(
                "key_auto_change_bg",
                getActivity(),
                true
        );

        autoChangeBgToggle.setChecked(enabled);

        ((MainActivity) getActivity()).refreshBackground();
    }

    /**
     * Reacts to the app's unlock broadcast by re-reading the lock screen and daily notification
     * settings. Setting the flag first makes the lock toggle's listener skip this change, so no
     * dialog or service start follows. The daily toggle's listener does not read the flag and runs
     * if that toggle's state changes.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            suppressToggleEvents = true;
            // Boolean.parseBoolean gives true only for "true", ignoring case. Any other stored
            // value, or none, reads as false.
            boolean isLockScreenEnabled = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity()));
            boolean isNotificationEnabled = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity()));

            lockScreenToggle.setChecked(isLockScreenEnabled);
            dailyNotificationToggle.setChecked(isNotificationEnabled);
        }
    };

    /**
     * Asks before the lock screen is turned off. The dialog is not cancelable, so back and outside
     * taps do not dismiss it. Turn off stops the service, saves false and tells weatherListener.
     * Keep sets the flag and re-checks the toggle, so the listener swallows that change instead of
     * reopening this dialog.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setMessage(R.string.txt_off_lock_screen);
        dialogBuilder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                weatherListener.onLockStateChanged(false, "LOCK_SETTINGS");
            }
        }).setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                suppressToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    @Override
    public void onClick(View view) {
        // Dispatches clicks from the rows wired to this fragment in initViews. The llNavigation
        // container is wired too but matches no case, so its clicks do nothing.
        switch (view.getId()) {
            case R.id.llShare:
                closeDrawer();
                AppLinks.shareApp(getActivity());
                break;
            case R.id.llfeedback:
                closeDrawer();
                // The subject is the feedback label, the literal " bggraph" and the version_code
                // string. The report case below builds its subject the same way with its own
                // label.
                String subject = getString(R.string.feedback_mail_sub_str) + " bggraph" + getString(R.string.version_code);
                String body = getString(R.string.feedback_hint_str);
                MailHelper.sendEmail(getContext(), AdPlacements.feedbackEmail, subject, body);
                break;
            case R.id.llReportProblem:
                closeDrawer();
                subject = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                body = getString(R.string.report_hint_str);
                MailHelper.sendEmail(getContext(), AdPlacements.feedbackEmail, subject, body);
                break;
            case R.id.llRate:
                closeDrawer();
                AppLinks.openWidgetInStore(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppLinks.openDeveloperPage(getContext());
                break;
            case R.id.llLocation:
                closeDrawer();
                // It stays locked closed until some other code sets a different lock mode.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // Position 0 is stored for state saving and forwarded through the host callbacks.
                selectItem(0, true);
                break;
            case R.id.llHome:
                // With close set to true, selectItem closes the drawer itself before forwarding
                // position 1.
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                showGetProDialog();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the context is a MainActivity; otherwise the drawer
                // just closes.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
        }
    }

    /**
     * The host calls this with its lock state. If the toggle changes, its listener consumes the
     * flag and returns early, so no dialog, save or service start happens. The reset afterwards
     * covers the case where setChecked changes nothing and the listener never runs.
     */
    @Override
    public void onLockStateChanged(boolean isLocked, String source) {
        suppressToggleEvents = true;
        lockScreenToggle.setChecked(isLocked);
        suppressToggleEvents = false;
    }

    /**
     * Does nothing until setUpDrawer has stored the static layout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Shows the toast and starts ServiceLockScreen, then requests phone state permission only when
     * it is missing. The service is started whether or not that permission is held.
     */
    private void startLockScreenService() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * The alarms are at the saved notification times (6, 12 and 18 by default). One random pair is
     * drawn and shared by all three alarms. nextInt(5) gives 0 to 4, so the minute is the saved
     * one plus 6 to 10, at most 59, and nextInt(59) gives 0 to 58. Cancelling first
     * keeps the set to one alarm per request code.
     */
    private void scheduleDailyNotification() {
        cancelDailyNotification();
        Random random = new Random();
        // Example: saved minute 55 with nextInt(5) = 4 gives 55 + 6 + 4 = 65, which is capped to
        // 59. Saved minute 0 with a draw of 2 gives 8.
        int minute = Math.min(59, PreferenceHelper.getIntSPR("key_notiff_minutes", getActivity(), 0) + 6 + random.nextInt(5));
        int second = random.nextInt(59);
        // Each hour key falls back to 6, 12 or 18 when unset. Request codes 111 to 113 must match
        // the ones cancelDailyNotification uses.
        scheduleAlarm(111, PreferenceHelper.getIntSPR("key_notiff_hour_morning", getActivity(), 6), minute, second);
        scheduleAlarm(112, PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", getActivity(), 12), minute, second);
        scheduleAlarm(113, PreferenceHelper.getIntSPR("key_notiff_hour_night", getActivity(), 18), minute, second);
    }

    /**
     * Builds PendingIntents that match the scheduled ones (same service class and request code),
     * so AlarmManager.cancel finds them. Extras are not part of PendingIntent matching, so the
     * intent without HOUR_OF_DAY still matches.
     */
    private void cancelDailyNotification() {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getActivity(), 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Only the hour goes into HOUR_OF_DAY. For example, hour 12, minute 8 and second 40 give a
     * first trigger of 12:08:40 today. Milliseconds keep the current value. If that time has
     * already passed today, the first trigger is tomorrow.
     */
    private void scheduleAlarm(int requestCode, int hour, int minute, int second) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        // Each delivery carries its slot's hour to AlarmService.
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this request code and intent
        // before the new one is created.
        PendingIntent alarmIntent = PendingIntent.getService(getActivity(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 1);
        // Repeats every AlarmManager.INTERVAL_DAY from the first trigger. RTC_WAKEUP uses
        // wall-clock time and wakes the device.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Arms a half-hourly RTC_WAKEUP alarm for NotificationService with request code 0 and extra
     * "pos" = "5", with the first trigger at the current time. It also starts the service directly
     * with an intent that carries no extra. FLAG_CANCEL_CURRENT cancels the earlier PendingIntent
     * for code 0 before the new one is made.
     */
    private void scheduleOngoingNotification() {
        Intent ongoingIntent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        ongoingIntent.putExtra("pos", "5");
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, ongoingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    /**
     * For every placed widget of the four providers, tells its adapter_view_flipper collection
     * that its data changed, so it reloads. getAppWidgetIds returns an empty array for a provider
     * with no placed widgets.
     */
    private void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProvider.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), NewWidgetProviderTrans.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), KWidgetProvider.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProviderTrans.class)), R.id.adapter_view_flipper);
    }

    /**
     * Cancels the request-code-0 alarm set by scheduleOngoingNotification and removes the
     * notification with id 1122. NotificationService itself is not stopped here.
     */
    private void cancelOngoingNotification() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    /**
     * Adds no items. setHasOptionsMenu only makes sure onOptionsItemSelected receives toolbar
     * clicks for the drawer toggle.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The static drawer toggle gets first claim on the item, so setUpDrawer must have run
        // before any menu click.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem, which checks for null, stops forwarding to a detached host.
        this.callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate when the fragment is recreated.
        bundle.putInt("selected_navigation_drawer_position", this.selectedPosition);
    }

    /**
     * Implemented by the host. It receives the position passed to selectItem: 0 from the location
     * row and 1 from the home row.
     */
    public interface NavigationCallbacks {
        void onNavigationItemSelected(int position);
    }

    /**
     * Re-reads settings that other screens or services may have changed. The flag covers the whole
     * block, but only the lock toggle's listener reads it. The daily and ongoing listeners run if
     * their toggles change here, scheduling or cancelling alarms.
     */
    @Override
    public void onResume() {
        super.onResume();
        suppressToggleEvents = true;
        boolean isNotificationEnabled = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity()));
        dailyNotificationToggle.setChecked(isNotificationEnabled);
        boolean isNotificationOngoingEnabled = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity());
        ongoingNotificationToggle.setChecked(isNotificationOngoingEnabled);
        boolean isLockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity());
        lockScreenToggle.setChecked(isLockScreenEnabled);
        dailyNewsToggle.setChecked(WeatherNewsSettings.isWeatherNewsEnabled(getContext()));

        // Reloads the background toggle with its listener detached, so the load writes nothing
        // back.
        refreshAutoChangeBackground();

        // Clears the flag in case the lock toggle did not change and so never consumed it.
        suppressToggleEvents = false;
    }

    /**
     * Needs rootView to be inflated. It finds the views, wires row clicks, seeds toggle states,
     * and only then attaches most toggle listeners, so the initial setChecked calls save and
     * schedule nothing. The background toggle is the exception: its listener is attached before
     * its state is set.
     */
    public void initViews() {
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        // If the package lookup throws, the exception is ignored and the label keeps its layout
        // text.
        try {
            PackageInfo packageinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + packageinfo.versionName);
        } catch (Exception e) {
        }
        LinearLayout drawerNavigationLayout = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHomeLayout = rootView.findViewById(R.id.llHome);
        LinearLayout shareAppLayout = rootView.findViewById(R.id.llShare);
        LinearLayout feedbackLayout = rootView.findViewById(R.id.llfeedback);
        LinearLayout reportProblemLayout = rootView.findViewById(R.id.llReportProblem);
        LinearLayout rateLayout = rootView.findViewById(R.id.llRate);
        LinearLayout moreAppLayout = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocationLayout = rootView.findViewById(R.id.llLocation);
        LinearLayout removeAdsLayout = rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadarLayout = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWebsite = rootView.findViewById(R.id.ll_website);

        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        distanceToggle = rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);

        // Daily weather news toggle and text, hidden for now
        weatherNewsText = rootView.findViewById(R.id.tv_weather_news);
        dailyNewsLayout = rootView.findViewById(R.id.ll_daily_weather_news);
        weatherNewsText.setVisibility(View.GONE);
        dailyNewsLayout.setVisibility(View.GONE);
        changeBackgroundText = rootView.findViewById(R.id.tv_change_bg);
        changeBackgroundText.setSelected(true);
        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);

        autoChangeBgToggle = rootView.findViewById(R.id.tg_backround_by_weather);
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning on saves true and refreshes the background only while a host activity is
                // attached; any exception is swallowed. Turning off goes through
                // disableAutoChangeBackground. refreshAutoChangeBackground later swaps in a
                // listener with the same effect.
                if (isChecked) {
                    try {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity == null) return;

                        preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, activity);
                        activity.refreshBackground();
                    } catch (Exception e) {
                        // ignore
                    }
                } else {
                    disableAutoChangeBackground();
                }
            }
        });

        notificationLayout = rootView.findViewById(R.id.ll_notifi);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        unitSettingsLayout = rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                intent.putExtra("key_resetting_unit", true);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        llWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The site address ends with the device's language code, such as "en" or "fr".
                String language = Locale.getDefault().getLanguage();
                Uri uri = Uri.parse("http://appsite.example/" + language);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        llLocationLayout.setOnClickListener(this);
        drawerNavigationLayout.setOnClickListener(this);
        llHomeLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        reportProblemLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
        removeAdsLayout.setOnClickListener(this);
        // The remove-ads row is hidden whenever the debugLogging feature flag is set.
        if (FeatureFlags.debugLogging) {
            removeAdsLayout.setVisibility(View.GONE);
        }
        llWeatherRadarLayout.setOnClickListener(this);

        // The stored Settings object is deserialized through Gson's TypeToken, and a default
        // Settings is used when none is saved. Only the non-remember branch below reads it.
        Settings settingsTemp = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (settingsTemp == null) {
            settingsTemp = new Settings();
        }

        // Final so the listeners below can capture it. When it is false, the unit toggles change
        // only on screen and save nothing.
        final boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // With system notifications off, the daily toggle cannot be clicked and the ongoing toggle
        // shows off. Either branch below may then overwrite these checked states.
        if (notificationChecker.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }
        // In remember mode each toggle comes from its own preference key. String-stored flags go
        // through Boolean.parseBoolean, so anything other than "true" reads as false.
        if (isRemember) {
            boolean isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity()));
            timeFormatToggle.setChecked(isTimeFormat12);

            boolean isTemperatureF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity()));
            temperatureToggle.setChecked(isTemperatureF);

            boolean isDistanceKm = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity()));
            distanceToggle.setChecked(isDistanceKm);

            boolean isDailyNotification = preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity());
            dailyNotificationToggle.setChecked(isDailyNotification);

            boolean isOngoingNotification = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity()));
            ongoingNotificationToggle.setChecked(isOngoingNotification);

            boolean isLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity());
            lockScreenToggle.setChecked(isLockScreen);

            boolean autoChangeBgEnabled = preferenceHelper.getBooleanSPR(
                    "key_auto_change_bg",
                    getActivity(),
                    true
            );

            // The background listener is already attached, so a change here runs it and saves the
            // value again.
            autoChangeBgToggle.setChecked(autoChangeBgEnabled);

        } else {
            // Here the toggles follow the stored Settings object; the background toggle keeps its
            // layout state.
            timeFormatToggle.setChecked(settingsTemp.isTimeFormat12);
            temperatureToggle.setChecked(settingsTemp.isTemperatureF);
            distanceToggle.setChecked(settingsTemp.isDistanceKm);
            dailyNotificationToggle.setChecked(settingsTemp.isDailyNotification);
            ongoingNotificationToggle.setChecked(settingsTemp.isOngoingNotification);
            lockScreenToggle.setChecked(settingsTemp.isLockScreen);
        }

        // Attached after the initial states are set, so seeding them triggers no saves.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isRemember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }

                    // When the ongoing notification is on, its alarm is cancelled and re-armed,
                    // then the static ForecastRefresher is called.
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelOngoingNotification();
                        scheduleOngoingNotification();
                    }

                    AdPlacements.ForecastRefresher.refresh();
                }
            }
        });
        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isRemember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    AdPlacements.WeatherCacheRefresher.refresh();
                }
            }
        });
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isRemember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }

                    // No separate cancel is made before re-arming the ongoing alarm;
                    // scheduleOngoingNotification's FLAG_CANCEL_CURRENT replaces the old
                    // PendingIntent.
                    AdPlacements.RadarRefresher.refresh();
                    updateWidgets();

                    if (ongoingNotificationToggle.isChecked()) {
                        scheduleOngoingNotification();
                    }
                }
            }
        });
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Consumes the flag, so exactly one change is skipped and later user taps are
                // handled again.
                if (suppressToggleEvents) {
                    suppressToggleEvents = false;
                    return;
                }

                // Turning off never acts directly. The dialog decides, and Keep re-checks the
                // toggle.
                if (!isChecked) {
                    showLockScreenOffDialog();
                    return;
                }

                // Without location permission, nothing is saved, no listener is told and the
                // service is not started. Only the location permission request runs.
                if (PermissionHelper.getInstance().hasLocationPermission(getActivity())) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    weatherListener.onLockStateChanged(true, "LOCK_SETTINGS");
                    startLockScreenService();
                } else {
                    // Only the permission request runs, and the toggle stays checked.
                    RuntimePermissions.requestLocationPermission(getActivity());
                }
            }

        });
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While notifications are blocked, a toast is all that happens; nothing is
                // scheduled or saved.
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        // scheduleDailyNotification cancels the three earlier alarms itself before
                        // the preference is saved.
                        scheduleDailyNotification();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        cancelDailyNotification();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleOngoingNotification();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelOngoingNotification();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Turning on enables news and asks MainActivity for its permission dialog, but only if
        // news was off. Turning off disables news at once when the host's openSettingsExtra flag
        // is set, clearing that flag; otherwise showWeatherNewsDialog asks first.
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!WeatherNewsSettings.isWeatherNewsEnabled(getContext())) {
                    WeatherNewsSettings.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showNewsPermissionDialog(false);
                }
            } else {
                if (WeatherNewsSettings.isWeatherNewsEnabled(getContext())) {
                    if (((MainActivity) getContext()).openSettingsExtra) {
                        WeatherNewsSettings.setWeatherNewsEnabled(getContext(), false);
                        // The toggle is already unchecked, so this fires no listener and does not
                        // re-enter.
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openSettingsExtra = false;
                    } else {
                        showWeatherNewsDialog();
                    }
                }
            }
        });
    }

    /**
     * Re-checks the toggle so it shows on while the dialog is open. That re-check reruns the
     * listener with isChecked true, which does nothing because news is still enabled. Only the
     * negative Turn off button disables news and unchecks; Keep has no callback.
     */
    public void showWeatherNewsDialog() {
        dailyNewsToggle.setChecked(true);
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getContext());
        dialogBuilder.title(R.string.lbl_daily_weather_news);
        dialogBuilder.content(R.string.lbl_confirm_turn_off_weather_news);
        dialogBuilder.negativeText(R.string.txt_turn_off);
        dialogBuilder.onNegative((dialog, which) -> {
            WeatherNewsSettings.setWeatherNewsEnabled(getContext(), false);
            dailyNewsToggle.setChecked(false);
        });
        dialogBuilder.positiveText(R.string.txt_keep);
        dialogBuilder.build().show();
    }

    /**
     * OK and No thanks both set GET_PRO_APP_VERSION_DISABLE to true, and OK also opens the store
     * listing. Later sets nothing.
     */
    public void showGetProDialog() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.content(R.string.lbl_get_pro_version_title);
        dialogBuilder.negativeText(getString(R.string.lbl_later));
        dialogBuilder.positiveText(getString(R.string.lbl_ok));
        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                AppLinks.openAppInStore(getContext());
            }
        });
        dialogBuilder.neutralText(getString(R.string.lbl_no_thanks));
        dialogBuilder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
            }
        });

        dialogBuilder.build().show();
    }

    /**
     * Returns early when detached. The listener is removed before setChecked so loading the stored
     * value (default true) writes nothing back. A listener that saves and refreshes as in
     * initViews is then reattached.
     */
    public void refreshAutoChangeBackground() {
        Context context = getContext();
        if (context == null) return;

        autoChangeBgToggle.setOnCheckedChangeListener(null);
        boolean enabled = preferenceHelper.getBooleanSPR("key_auto_change_bg", context, true);
        autoChangeBgToggle.setChecked(enabled);

        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    preferenceHelper.saveBooleanSPR(
                            "key_auto_change_bg",
                            true,
                            getActivity()
                    );

                    ((MainActivity) getActivity()).refreshBackground();

                } else {
                    disableAutoChangeBackground();
                }
            }
        });
    }

    /**
     * Replaces the reference captured in onAttach.
     */
    public void setCallbacks(NavigationCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Must be set before the lock toggle or its off dialog is used, since both call it.
     */
    public void setWeatherListener(LockStateListener weatherListener) {
        this.weatherListener = weatherListener;
    }

    /**
     * Re-syncs the toggle from KEY_FAHRENHEIT_TEMPERATURE. If the state changes, the listener
     * runs: in remember mode it writes the same value back, re-arms an active ongoing notification
     * and refreshes.
     */
    @Override
    public void refreshTemperatureToggle() {
        super.refreshTemperatureToggle();
        boolean isTemperatureF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity()));
        temperatureToggle.setChecked(isTemperatureF
        );
    }

    /**
     * Re-syncs from KEY_FORMAT_TIME_12H. In remember mode, a change reruns the listener, which
     * also pushes widget updates.
     */
    @Override
    public void refreshTimeFormatToggle() {
        super.refreshTimeFormatToggle();
        boolean isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity()));
        timeFormatToggle.setChecked(isTimeFormat12);
    }

    @Override
    public void refreshDistanceToggle() {
        super.refreshDistanceToggle();
        boolean isDistanceKm = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity()));
        distanceToggle.setChecked(isDistanceKm);
    }

    /**
     * Stores the drawer view and layout in the static fields and builds the toggle. onDrawerOpened
     * persists the learned flag the first time and invalidates the options menu, as onDrawerClosed
     * does. Both check isAdded because they may run while the fragment is detached.
     */
    public void setUpDrawer(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    if (!NavigationDrawerFragment.this.userLearnedDrawer) {
                        NavigationDrawerFragment.this.userLearnedDrawer = true;
                        PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
                    }
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        };

        // Posted so it runs after the current layout pass. syncState then matches the toggle to
        // the drawer's open state, with the drawer indicator turned off.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Records the position for onSaveInstanceState and closes the drawer only when asked and a
     * layout exists. It forwards the position to the host while callbacks are attached.
     */
    public void selectItem(int position, boolean close) {
        selectedPosition = position;
        if (drawerLayout != null && close) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(position);
        }
    }
}
