/*
 * Binds a list of hourly weather records to list rows, one row per record in list order. getView
 * inflates a row once, caches its child views in a ViewHolder kept as the row's tag, and on every
 * bind fills them from the DataHour at that position. Temperature unit and clock format come from
 * constructor flags, while wind speed, precipitation and pressure units are read from preferences
 * on each bind. Source values are converted from Fahrenheit, mph, inches and hPa as needed, and
 * times are shifted by the stored zone offset.
 */
package com.bridatro.live.weather.forecast.widget.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.fragments.WeatherHomeFragment;
import com.bridatro.live.weather.forecast.widget.models.weather.DataHour;
import com.bridatro.live.weather.forecast.widget.utils.DateUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyAdapter extends BaseAdapter {
    /**
     * Offset applied to every row's time and date when they are formatted by DateUtils.
     */
    private int timeZoneOffset = 0;
    private Activity activity;
    private boolean use12HourClock;
    /**
     * The constructor keeps the caller's list itself rather than a copy, so changes to it show
     * once notifyDataSetChanged is called.
     */
    private ArrayList<DataHour> hours;
    private boolean useFahrenheit;

    /**
     * The activity is used both to inflate rows and to read string resources and preferences.
     */
    public HourlyAdapter(Activity activity, ArrayList<DataHour> hours, String city,
                         int timeZoneOffset,
                         boolean fahrenheitUnits, boolean underlineCity, boolean use12HourClock) {
        this.activity = activity;
        this.hours = hours;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = fahrenheitUnits;
        this.use12HourClock = use12HourClock;
    }

    @Override
    public int getCount() {
        return hours.size();
    }

    @Override
    public Object getItem(int position) {
        return hours.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null view means there is nothing to recycle, so the row is inflated and its children
        // looked up once, then stored in a ViewHolder so later binds skip findViewById.
        if (view == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_list_details_wethear, null);

            holder.timeView = view.findViewById(R.id.tvTimeHour);
            holder.dateView = view.findViewById(R.id.tvDateHourly);
            holder.humidityView = view.findViewById(R.id.tvHumidity);
            holder.precipitationView = view.findViewById(R.id.tvPrecipitation);
            holder.windSpeedView = view.findViewById(R.id.tvWidSpeed);
            holder.precipProbabilityView = view.findViewById(R.id.tvPrecipProbability);
            holder.uvIndexView = view.findViewById(R.id.tvUvIndex);
            holder.windChillView = view.findViewById(R.id.tvWillChill);
            holder.dewPointView = view.findViewById(R.id.tvDewPoint);
            holder.cloudCoverView = view.findViewById(R.id.tvCloudCover);
            holder.pressureView = view.findViewById(R.id.tvPressure);
            holder.weatherIcon = view.findViewById(R.id.ivWeather);
            holder.temperatureView = view.findViewById(R.id.tvTemperature);
            holder.windDirectionView = view.findViewById(R.id.tvWindDrect);
            holder.dayView = view.findViewById(R.id.tvDay);
            holder.temperatureUnitView = view.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = view.findViewById(R.id.llTemperature);
            holder.minMaxTemperatureLayout = view.findViewById(R.id.llMinMaxTemperature);
            holder.blurView = view.findViewById(R.id.img_blur);
            // The tag is how the else branch gets the holder back for a recycled row.
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        // Visibility is set on every bind, not only after inflation, so recycled and fresh rows
        // look the same: blur and day hidden, date and single temperature shown, min/max block
        // hidden.
        holder.blurView.setVisibility(View.GONE);
        holder.dateView.setVisibility(View.VISIBLE);

        DataHour item = (DataHour) getItem(position);
        holder.dayView.setVisibility(View.GONE);
        holder.temperatureLayout.setVisibility(View.VISIBLE);
        holder.minMaxTemperatureLayout.setVisibility(View.GONE);

        // Temperatures, dew point and apparent temperature are held in Fahrenheit and only rounded
        // in this branch; the other branch converts them first. Math.round rounds halves up, so
        // 72.5 shows as 73 and -0.5 as 0.
        if (useFahrenheit) {
            holder.dewPointView.setText(activity.getString(R.string.DewPoint) + ": " + (Math.round(item.getDewPoint())));
            holder.windChillView.setText(activity.getText(R.string.details_weather_wind_chill) + " " + (Math.round(item.getApparentTemperature())));
            holder.temperatureView.setText((Math.round(item.getTemperature())) + "");
            holder.temperatureUnitView.setText("F");
        } else {
            holder.dewPointView.setText(activity.getString(R.string.DewPoint) + ": " + Math.round(WeatherUtils.fahrenheitToCelsius(item.getDewPoint())));
            holder.windChillView.setText(activity.getText(R.string.details_weather_wind_chill) + " " + Math.round(WeatherUtils.fahrenheitToCelsius(item.getApparentTemperature())));
            holder.temperatureView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperature())) + "");
            holder.temperatureUnitView.setText("C");
        }

        // The unit preference is read on every bind, so a change shows on the next redraw without
        // rebuilding the adapter. 0 (the default) converts mph to km/h, 1 keeps mph, and any other
        // value converts to m/s.
        int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (speedUnit == 0) {
            holder.windSpeedView.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(item.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (speedUnit == 1) {
            holder.windSpeedView.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(item.getWindSpeed()) + " mi/h");
        } else {
            holder.windSpeedView.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMetersPerSecond(item.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        // 0 (the default) shows millimetres through the pattern "#.######", up to six decimals
        // with trailing zeros dropped, so 2.5 prints as 2.5; any other value shows inches with
        // exactly four decimals, so 0.1 prints as 0.1000.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        if (precipitationUnit == 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            holder.precipitationView.setText(activity.getString(R.string.details_weather_precipitation) + " " + decimalFormat.format(WeatherUtils.inchToMm(item.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            holder.precipitationView.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", item.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }

        // The record's time is in seconds; multiplying by 1000L turns it into milliseconds in long
        // arithmetic before the offset is applied.
        if (!use12HourClock) {
            holder.timeView.setText(DateUtils.formatWithOffset((item.getTime() * 1000L), timeZoneOffset, "HH:mm"));
        } else {
            // The 12-hour pattern adds an AM/PM marker, and removing every period turns a marker
            // written as "p.m." into "pm".
            holder.timeView.setText(DateUtils.formatWithOffset((item.getTime() * 1000L), timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));
        }

        holder.dateView.setText(DateUtils.formatLongDate(item.getTime() * 1000L, timeZoneOffset, activity));
        // Cloud cover and humidity are fractions: 0.734 becomes Math.round(73.4) = 73, shown as
        // "73%".
        holder.cloudCoverView.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(item.getCloudCover() * 100) + "%");
        holder.humidityView.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(item.getHumidity() * 100) + "%");

        try {
            // Only a type equal to "snow" after lowercasing, such as "Snow", picks the snow label;
            // null or any other type uses the rain label. Both labels are static fields of
            // WeatherHomeFragment.
            if (item.getPrecipType() == null || !item.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbabilityView.setText(WeatherHomeFragment.rainChanceLabel + ": " + Math.round(item.getPrecipProbability() * 100) + "%");
            } else {
                holder.precipProbabilityView.setText(WeatherHomeFragment.snowChanceLabel + ": " + Math.round(item.getPrecipProbability() * 100) + "%");
            }
        } catch (Exception ex) {
            // If building either label throws, the row falls back to the generic precipitation
            // probability string resource.
            holder.precipProbabilityView.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(item.getPrecipProbability() * 100) + "%");
        }

        // The UV index is shown as stored, without rounding.
        holder.uvIndexView.setText(activity.getString(R.string.uv_index_str) + " " + item.getUvIndex());

        // Pressure is held in hPa. The default 1 shows it rounded, 0 converts to mmHg, 2 to atm
        // and any other value to mbar; converted values are printed as WeatherUtils returns them
        // and are not rounded here.
        final int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.pressureView.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(item.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.pressureView.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(item.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressureView.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(item.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.pressureView.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(item.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }

        // The record's icon code is mapped to a drawable resource by WeatherUtils.
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(item.getIcon()));
        // The wind bearing is turned into a localized direction label using the activity's
        // resources.
        holder.windDirectionView.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(item.getWindBearing(), activity));

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 0, so all rows are recycled from one pool even though
        // getViewTypeCount declares two.
        return 0;
    }

    /**
     * Holds a row's child views so they are looked up once per inflated row; it is the object
     * stored as that row's tag.
     */
    public class ViewHolder {
        TextView temperatureUnitView;
        TextView timeView;
        TextView dateView;
        TextView humidityView;
        TextView precipProbabilityView;
        TextView precipitationView;
        TextView windSpeedView;
        TextView windChillView;
        TextView dewPointView;
        TextView cloudCoverView;
        TextView pressureView;
        TextView uvIndexView;
        TextView temperatureView;
        TextView windDirectionView;
        TextView dayView;
        ImageView weatherIcon;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        View blurView;
    }

}
