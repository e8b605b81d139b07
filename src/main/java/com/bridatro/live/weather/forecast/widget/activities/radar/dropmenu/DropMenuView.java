/*
 * Shows the radar types from RadarTypeLoader in a two-column grid and keeps the chosen type saved
 * in PreferenceHelper. The constructor runs initView, which inflates the layout, loads the types
 * and the stored choice, then builds a DropMenuAdapter over the same list. The adapter calls
 * onRadarTypeSelected on each tap, which saves the choice, moves the highlight and passes the type
 * on to the RadarTypeListener.
 */
package com.bridatro.live.weather.forecast.widget.activities.radar.dropmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.activities.radar.RadarTypeListener;
import com.bridatro.live.weather.forecast.widget.activities.radar.menuadapter.DropMenuAdapter;
import com.bridatro.live.weather.forecast.widget.base.BaseFrameLayout;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.radar.RadarType;
import com.bridatro.live.weather.forecast.widget.utils.radar.RadarTypeLoader;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class DropMenuView extends BaseFrameLayout implements DropMenuListener {

    private Context context;
    private DropMenuAdapter adapter;
    private RecyclerView recyclerView;
    private List<RadarType> radarTypes = new ArrayList<>();
    private RadarTypeListener listener;

    /**
     * Type key of the highlighted entry; it stays empty until loadRadarTypes reads or sets it.
     */
    private String selectedType = "";

    private View contentView;

    public DropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        initView();
    }

    /**
     * Clearing and refilling in place keeps the same list object that the adapter later holds.
     */
    private void loadRadarTypes() {
        radarTypes.clear();

        radarTypes.addAll(RadarTypeLoader.getRadarTypes(context));

        selectedType = PreferenceHelper.getRadarType(context);

        // Fall back to the first radar type when none has been stored yet
        if (selectedType.isEmpty()) {
            // An empty loader result makes get(0) throw, so at least one radar type is required
            // here.
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context,selectedType);
        }

    }

    protected void setupRecyclerView() {
        // Takes radarTypes and selectedType as they stand, so loadRadarTypes must have run first.
        adapter = new DropMenuAdapter(context, radarTypes, this,selectedType);
        recyclerView = contentView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

    }

    public void initView() {
        // Must run before setupRecyclerView, which looks up rv_drop_menu inside this inflated
        // view.
        contentView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(contentView);
        loadRadarTypes();
        setupRecyclerView();
    }



    @Override
    public void onRadarTypeSelected(RadarType type) {
        // An offline tap only shows a toast: nothing is saved, and the highlight and the listener
        // stay unchanged.
        if (!UtilsLib.isNetworkConnect(context))
        {
            UtilsLib.showToast(context,context.getString(R.string.network_not_found));
            return;
        }
        selectedType = type.type;
        PreferenceHelper.setRadarType(context,selectedType);
        // Redraws every item, so the old highlight clears and the tapped item lights up.
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeChanged(type);
    }
}
