/*
 * Shows the saved locations in a list and lets the user add one through a search screen, delete
 * several in an edit mode, switch automatic current-location detection on or off, and pick a
 * location to return to the caller. The address list is read from Preference on start, after an
 * add, and after a delete in edit mode, and each read builds a fresh LocationListAdapter over it.
 * Each of these changes sets addressListChanged, refreshes the widgets and starts the notification
 * service when ongoing notifications are on. Back navigation calls onBack, which sets RESULT_OK
 * only when a saved or detected location remains. A row click instead returns the chosen address
 * directly.
 */
package com.bridatro.live.weather.forecast.widget.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.FeatureFlags;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.adapter.LocationListAdapter;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.service.NotificationService;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.utils.DisplayUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;
import com.bridatro.live.weather.forecast.widget.weather.HourItemListener;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements HourItemListener, LocationListAdapter.OnDataChangeListener {

    private Context context;
    private RecyclerView locationList;
    Toolbar toolbar;
    private ImageView deleteLocationButton;
    private LocationListAdapter adapter;
    /**
     * Backs the adapter. Each reload from preferences replaces it with a new list rather than
     * editing it.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private LinearLayout addLocationLayout;

    private ToggleButton currentLocationToggle;
    private LinearLayout bannerLayout;

    private ImageView editButton;
    /**
     * True while rows can be selected for deletion. The edit and delete buttons show opposite
     * states while it is on.
     */
    private boolean editMode = false;
    private boolean currentLocationEnabled = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Set by any add, delete or detection change and sent back as the KEY_ADDRESS_LIST_BE_CHANGED
     * extra by onBack and onItemClick.
     */
    private boolean addressListChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        setContentView(R.layout.activity_history_location);
        try {
            // On Lollipop and later the content is drawn under a transparent status bar, so
            // main_view is padded down by the status bar height to keep it clear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(Color.TRANSPARENT);
                ((RelativeLayout) findViewById(R.id.main_view)).setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception e) {
            // A failure here only loses the edge-to-edge look; the rest of onCreate still runs.
            e.printStackTrace();
        }


        initViews();
        // The banner is requested only when the flag is on and a network is available at creation.
        // It is not retried later.
        if (FeatureFlags.bannerEnabled
                && UtilsLib.isNetworkConnect(getContext())) {
            loadBanner();
        }
    }

    private void onBack() {

        boolean hasAddLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());

        // && binds tighter than ||, so leaving is allowed when the saved list is non-null and the
        // in-memory list is not empty, or whenever detection is on. For example, with no saved
        // addresses and detection off, the toast shows instead.
        if (Preference.getAddressList(getContext()) != null && (addressList == null || addressList.size() != 0) || hasAddLocation) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            if (addressListChanged)
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        } else {
            Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 115 is the request code used when the add row opens SearchLocationActivity.
        if (resultCode == Activity.RESULT_OK && requestCode == 115) {
            addressListChanged = true;
            addressList = Preference.getAddressList(MyLocationActivity.this);
            if (addressList == null || (addressList != null && addressList.size() == 0)) {
                addressList = new ArrayList<>();
            }
            // Selections from the old adapter are carried into the new one, so a selection made in
            // edit mode survives adding a location.
            List<String> savedAddresses = new ArrayList<>();
            if (adapter != null) {
                savedAddresses = adapter.getSelectedAddresses();
            }
            adapter = new LocationListAdapter(this, addressList, editMode, MyLocationActivity.this, MyLocationActivity.this);

            adapter.setSelectedAddresses(savedAddresses);
            locationList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // An empty list hides both edit and delete. Outside edit mode, a non-empty list shows
            // edit; in edit mode, the delete button keeps its state.
            if (addressList == null || addressList.size() == 0) {
                editButton.setVisibility(View.GONE);
                deleteLocationButton.setVisibility(View.GONE);
            } else if (!editMode) {
                editButton.setVisibility(View.VISIBLE);
            }

            WeatherUtils.updateWidgets(getContext());
            startNotificationService();
        }
    }

    @Override
    public void onBackPressed() {
        // onBack runs first so its result and change flag are set before the default back
        // handling.
        onBack();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public synchronized void finishActivity() {
        // Routes this finish request through onBack, so the same exit check and result apply.
        onBack();
    }

    private void initViews() {

        // A null or empty saved list becomes a fresh empty list, so later size and get calls need
        // no null check.
        addressList = Preference.getAddressList(this);
        if (addressList == null || (addressList != null && addressList.size() == 0)) {
            addressList = new ArrayList<>();
        }

        toolbar = findViewById(R.id.toolbar_edit);
        bannerLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editButton = findViewById(R.id.iv_edit_location);
        deleteLocationButton = findViewById(R.id.iv_delete_location);
        locationList = findViewById(R.id.rv_my_location);

        // The adapter gets this activity both as its item listener and as its data-change
        // listener.
        adapter = new LocationListAdapter(this, addressList, editMode, MyLocationActivity.this, MyLocationActivity.this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        locationList.setLayoutManager(linearLayoutManager);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Delete only appears once edit mode is entered.
        deleteLocationButton.setVisibility(View.GONE);

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The toggle is set before its listener is attached below, so restoring the saved state
        // does not write the preference or refresh widgets.
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        currentLocationToggle.setChecked(currentLocationEnabled);
        TextView autoDetectionText = findViewById(R.id.auto_detection_text);

        if (currentLocationEnabled) autoDetectionText.setTextColor(Color.WHITE);
        else autoDetectionText.setTextColor(Color.BLACK);


        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addressListChanged = true;
                if (isChecked) {
                    // KEY_CURRENT_LOCATION is also read by onBack, so switching detection on lets
                    // the user leave even with no saved addresses.
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                    currentLocationEnabled = true;
                    autoDetectionText.setTextColor(Color.WHITE);
                } else {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
                    currentLocationEnabled = false;
                    autoDetectionText.setTextColor(Color.BLACK);
                }
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, 3);
                WeatherUtils.updateWidgets(getContext());
                startNotificationService();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });

        deleteLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // An empty selection acts as a cancel: edit mode ends, selection turns off and
                    // the edit button returns. Otherwise, deleting the selected rows is handed to
                    // the adapter.
                    if (adapter.isSelectionEmpty()) {
                        editMode = false;
                        deleteLocationButton.setVisibility(View.GONE);
                        editButton.setVisibility(View.VISIBLE);
                        adapter.setSelectionMode(false);
                    } else {
                        adapter.confirmDelete(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // The result comes back to onActivityResult under request code 115.
                startActivityForResult(intent, 115);
            }
        });

        // Edit mode is offered only when there are addresses to delete.
        editButton.setVisibility(addressList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void loadBanner() {
        AdHelper.attachAdView(bannerLayout, AdPlacements.mainBannerLayout);
    }

    private void enterEditMode() {
        // Does nothing if edit mode is already on. Otherwise it swaps edit for delete and turns on
        // row selection, building an adapter only if none exists.
        if (!editMode) {
            editMode = true;
            editButton.setVisibility(View.GONE);
            deleteLocationButton.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (adapter == null) {
                adapter = new LocationListAdapter(this, addressList, editMode, MyLocationActivity.this, MyLocationActivity.this);
                locationList.setAdapter(adapter);
            } else {
                adapter.setSelectionMode(editMode);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void startNotificationService() {
        // The service is started only when the ongoing-notification preference is on.
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", MyLocationActivity.this))
            startService(new Intent(MyLocationActivity.this, NotificationService.class));
    }

    /**
     * Adapter callback after its data changes. In edit mode, where the selected addresses were
     * removed from preferences only, addressList is read again from preferences and the adapter is
     * rebuilt.
     */
    @Override
    public void onDataChanged() {
        if (editMode) {
            List<Address> savedAddresses = Preference.getAddressList(getContext());
            if (savedAddresses == null || (savedAddresses != null && savedAddresses.size() == 0)) {
                addressList = new ArrayList<>();
            } else {
                addressList = new ArrayList<>(savedAddresses);
            }
            adapter = new LocationListAdapter(this, addressList, editMode, MyLocationActivity.this, MyLocationActivity.this);
            locationList.setAdapter(adapter);
        }
        // addressListChanged is set whether or not edit mode was on. An empty list hides both
        // buttons, but editMode keeps its value.
        addressListChanged = true;
        if (addressList.size() == 0) {
            editButton.setVisibility(View.GONE);
            deleteLocationButton.setVisibility(View.GONE);
        }
        WeatherUtils.updateWidgets(getContext());
        startNotificationService();
    }

    @Override
    public void onItemClick(View itemView, int position, boolean isLongClick) {
        // Only a click on the row's ll_my_location view selects a location. The long-click flag is
        // not consulted.
        if (itemView.getId() == R.id.ll_my_location) {
            Intent intent = new Intent();
            if (addressListChanged)
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            // position indexes addressList, the same list every adapter here is built over.
            intent.putExtra("KEY_FORMATTED_ADDRESS", addressList.get(position).getFormatted_address());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }
}
