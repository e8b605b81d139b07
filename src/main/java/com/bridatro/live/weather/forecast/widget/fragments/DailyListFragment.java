/*
 * Inflates the same list layout as the hourly screen, shows the place name, and sets a
 * WeatherDetailsAdapter over the days from the arguments with their timezone and offset. It then
 * attaches the main banner at the bottom. refreshBanner may be called again at any time and is
 * skipped while no view exists.
 */
package com.bridatro.live.weather.forecast.widget.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.adapter.WeatherDetailsAdapter;
import com.bridatro.live.weather.forecast.widget.models.weather.DataDay;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;

import java.util.ArrayList;

/**
 * The daily forecast of a place, one row a day (arguments KEY_DAY, KEY_TIMEZONE, KEY_OFFSET,
 * KEY_ADDRESS_NAME), with the banner under it.
 */
public class DailyListFragment extends BaseWeatherFragment {
    /**
     * Null until onCreateView runs, so refreshBanner guards on it.
     */
    private ViewGroup bannerLayout;

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weather_list, container, false);
        // Arguments must be set when the fragment is created, since every key is read without a
        // fallback.
        Bundle arguments = getArguments();
        ((TextView) rootView.findViewById(R.id.tv_address_name)).setText(arguments.getString("KEY_ADDRESS_NAME"));
        // The days come back as a Serializable ArrayList, hence the unchecked cast.
        ArrayList<DataDay> days = (ArrayList<DataDay>) arguments.getSerializable("KEY_DAY");
        ((ListView) rootView.findViewById(R.id.lv_weather)).setAdapter(new WeatherDetailsAdapter(getActivity(), days,
                arguments.getString("KEY_TIMEZONE"), arguments.getInt("KEY_OFFSET"), isFahrenheit(), false, false));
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
