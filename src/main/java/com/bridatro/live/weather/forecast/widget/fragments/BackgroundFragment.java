/*
 * Inflates the shared list layout, shows the place name, and sets an HourlyAdapter over the hours
 * passed in the arguments. It then attaches the main banner to the bottom container. refreshBanner
 * can be called again later and does nothing until the view exists.
 */
package com.bridatro.live.weather.forecast.widget.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.adapter.HourlyAdapter;
import com.bridatro.live.weather.forecast.widget.models.weather.DataHour;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;

import java.util.ArrayList;

/**
 * The hourly forecast of a place, one row an hour (arguments KEY_HOURLY, KEY_OFFSET,
 * KEY_ADDRESS_NAME), with the banner under it.
 */
public class BackgroundFragment extends BaseWeatherFragment {
    /**
     * Assigned in onCreateView and null before it, which refreshBanner checks.
     */
    private ViewGroup bannerLayout;

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weather_list, container, false);
        // The fragment has to be created with arguments holding all three keys, since they are
        // read without a fallback here.
        Bundle arguments = getArguments();
        String addressName = arguments.getString("KEY_ADDRESS_NAME");
        ((TextView) rootView.findViewById(R.id.tv_address_name)).setText(addressName);
        // The hours arrive as a Serializable ArrayList, hence the unchecked cast.
        ArrayList<DataHour> hours = (ArrayList<DataHour>) arguments.getSerializable("KEY_HOURLY");
        ((ListView) rootView.findViewById(R.id.lv_weather)).setAdapter(new HourlyAdapter(getActivity(), hours, addressName,
                arguments.getInt("KEY_OFFSET"), isFahrenheit(), false, is12HourFormat()));
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        refreshBanner();
        return rootView;
    }

    public void refreshBanner() {
        if (bannerLayout != null) {
            AdHelper.attachAdView(bannerLayout, AdPlacements.mainBannerLayout);
        }
    }
}
