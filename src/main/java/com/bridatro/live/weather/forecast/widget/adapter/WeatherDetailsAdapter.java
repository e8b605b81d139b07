/*
 * Fills ListView rows with one day's detailed weather: icon, min and max temperature, wind chill,
 * dew point, wind speed and direction, precipitation amount and chance, humidity, cloud cover, UV
 * index, pressure and date labels. getView reuses rows through a DetailsViewHolder stored as the
 * view's tag. It then rewrites every field and visibility on each call, so a recycled row keeps
 * nothing from its previous day. Temperature follows the isFahrenheit flag given at construction.
 * Wind, precipitation and pressure units are read from PreferenceHelper on every getView, so a
 * unit change shows up as soon as rows are redrawn. The snow and rain chance labels come from
 * static fields on WeatherHomeFragment.
 */
package com.bridatro.live.weather.forecast.widget.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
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
import com.bridatro.live.weather.forecast.widget.models.weather.DataDay;
import com.bridatro.live.weather.forecast.widget.utils.DateUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailsAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<DataDay> days;
    private boolean isFahrenheit;
    /**
     * Zone name passed to formatDateLabel, while timeZoneOffset is what formatLongDate uses.
     */
    private String timeZone = "";
    private int timeZoneOffset = 0;

    public WeatherDetailsAdapter(Activity activity, ArrayList<DataDay> days, String timeZone, int timeZoneOffset, boolean isFahrenheit, boolean isHideTemperature, boolean isLight) {
        this.activity = activity;
        this.days = days;
        this.timeZone = timeZone;
        this.timeZoneOffset = timeZoneOffset;
        this.isFahrenheit = isFahrenheit;
    }

    @Override
    public int getCount() {
        return this.days.size();
    }

    @Override
    public Object getItem(int position) {
        return this.days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids stay tied to an item only while the list
        // order is unchanged.
        return position;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup root) {
        DetailsViewHolder holder;
        // A new row is inflated, its views are looked up once and the holder is attached as its
        // tag; a recycled row just reads that tag back.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list_details_wethear, null);

            holder = new DetailsViewHolder();
            holder.hourTime = convertView.findViewById(R.id.tvTimeHour);
            holder.date = convertView.findViewById(R.id.tvDateHourly);
            holder.humidity = convertView.findViewById(R.id.tvHumidity);
            holder.precipitation = convertView.findViewById(R.id.tvPrecipitation);
            holder.windSpeed = convertView.findViewById(R.id.tvWidSpeed);
            holder.precipProbability = convertView.findViewById(R.id.tvPrecipProbability);
            holder.uvIndex = convertView.findViewById(R.id.tvUvIndex);
            holder.windChill = convertView.findViewById(R.id.tvWillChill);
            holder.dewPoint = convertView.findViewById(R.id.tvDewPoint);
            holder.cloudCover = convertView.findViewById(R.id.tvCloudCover);
            holder.pressure = convertView.findViewById(R.id.tvPressure);
            holder.weatherIcon = convertView.findViewById(R.id.ivWeather);
            holder.temperature = convertView.findViewById(R.id.tvTemperature);
            holder.minTemperature = convertView.findViewById(R.id.tvMinTemperature);
            holder.maxTemperature = convertView.findViewById(R.id.tvMaxTemperature);
            holder.windDirection = convertView.findViewById(R.id.tvWindDrect);
            holder.day = convertView.findViewById(R.id.tvDay);
            holder.temperatureLayout = convertView.findViewById(R.id.llTemperature);
            holder.minMaxLayout = convertView.findViewById(R.id.llMinMaxTemperature);

            holder.blurImage = convertView.findViewById(R.id.img_blur);

            convertView.setTag(holder);
        } else {
            holder = (DetailsViewHolder) convertView.getTag();
            Log.d("holder", "" + convertView.getTag());
        }

        // These visibility settings run on every call, so fresh and recycled rows end in the same
        // state: blur overlay and single temperature hidden, and date, day and min/max shown.
        holder.blurImage.setVisibility(View.GONE);
        holder.date.setVisibility(View.VISIBLE);

        DataDay item = (DataDay) getItem(position);

        holder.day.setVisibility(View.VISIBLE);
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxLayout.setVisibility(View.VISIBLE);

        // DataDay temperatures are shown unconverted in Fahrenheit and passed through
        // fahrenheitToCelsius otherwise. Math.round gives the nearest whole number, e.g. 21.6 becomes "22".
        if (isFahrenheit) {
            holder.windChill.setText(this.activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(item.getApparentTemperatureMax())));
            holder.dewPoint.setText(this.activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(item.getDewPoint())));
            holder.maxTemperature.setText(String.valueOf(Math.round(item.getTemperatureMax())));
            holder.minTemperature.setText(String.valueOf(Math.round(item.getTemperatureMin())));
        } else {
            holder.windChill.setText(this.activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getApparentTemperatureMax()))));
            holder.dewPoint.setText(this.activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getDewPoint()))));
            holder.maxTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax()))));
            holder.minTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin()))));
        }

        // The preference is read for each row with 0 as the default. 0 converts mph to km/h, 1
        // shows the stored mph value, and any other value, e.g. 2, converts to metres per second.
        // Each result is rounded to a whole number.
        int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this.activity, 0);

        if (speedUnit == 0) {
            holder.windSpeed.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(item.getWindSpeed())) + " " + this.activity.getString(R.string.distance_km));
        } else if (speedUnit == 1) {
            holder.windSpeed.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(item.getWindSpeed()) + " " + "mi/h");
        } else {
            holder.windSpeed.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMetersPerSecond(item.getWindSpeed())) + " " + this.activity.getString(R.string.distance_mpers));
        }


        // Unit 0 gives millimetres via inchToMm with up to six decimals and no trailing
        // zeros, e.g. 0.254 becomes "0.254" and 1.0 becomes "1". Any other value shows the raw
        // intensity with four decimals labelled as inches. Both formats follow the default
        // locale's decimal separator.
        int precipitation = PreferenceHelper.getIntSPR("key_precipitation_unit", this.activity, 0);

        if (precipitation == 0) {
            DecimalFormat df = new DecimalFormat("#.######");

            holder.precipitation.setText(this.activity.getString(R.string.details_weather_precipitation) + " " + df.format(WeatherUtils.inchToMm(item.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            holder.precipitation.setText(this.activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", item.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }

        // Cloud cover is a fraction scaled to a rounded percentage, e.g. 0.755 gives 75.5, which
        // Math.round turns into "76%".
        holder.cloudCover.setText(this.activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(item.getCloudCover() * 100.00d) + "%");


        // formatDateLabel takes the seconds timestamp and the time zone name; its result goes to
        // the date view, while the day view stays visible but empty.
        String day = WeatherUtils.formatDateLabel(item.getTime(), timeZone, activity);
        holder.day.setText("");
        holder.date.setText(day);

        // Seconds are scaled to milliseconds in long arithmetic before formatting with the numeric
        // offset.
        holder.hourTime.setText(DateUtils.formatLongDate(item.getTime() * 1000L, timeZoneOffset, activity));

        holder.humidity.setText(this.activity.getString(R.string.details_weather_humidity) + " " + Math.round(item.getHumidity() * 100.00d) + "%");

        // Snow is chosen by a case-insensitive match on the precipitation type, and a null or any
        // other type uses the rain label. If anything in this block throws, the row falls back to
        // the generic probability label with the same percentage.
        try {
            if (item.getPrecipType() != null && item.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbability.setText(WeatherHomeFragment.snowChanceLabel + ": " + Math.round(item.getPrecipProbability() * 100.00d) + "%");
            } else {
                holder.precipProbability.setText(WeatherHomeFragment.rainChanceLabel + ": " + Math.round(item.getPrecipProbability() * 100.00d) + "%");
            }
        } catch (Exception e) {
            holder.precipProbability.setText(this.activity.getText(R.string.precip_probability_str) + " " + Math.round(item.getPrecipProbability() * 100.00d) + "%");
        }

        // The UV index is appended exactly as returned, without rounding.
        holder.uvIndex.setText(activity.getString(R.string.uv_index_str) + " " + item.getUvIndex());

        // Pressure defaults to 1, which shows the hPa value rounded to a whole number. 0 converts
        // to mmHg, 2 to atm and any other value to mbar, and those three converter results are
        // appended without rounding here.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this.activity, 1);

        if (pressureUnit == 0) {
            holder.pressure.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(item.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.pressure.setText(this.activity.getString(R.string.details_weather_pressure) + " " + Math.round(item.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressure.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(item.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.pressure.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(item.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }

        holder.temperature.setVisibility(View.GONE);
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(item.getIcon()));
        holder.windDirection.setText(this.activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(item.getWindBearing(), this.activity));

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types are declared while getItemViewType reports 0 for every row, so all rows
        // share one recycling pool.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Plain holder of a row's looked-up views, created once per inflated row and carried as that
     * row's tag.
     */
    public class DetailsViewHolder {
        TextView hourTime;
        TextView date;
        TextView humidity;
        TextView precipitation;
        TextView windSpeed;
        TextView precipProbability;
        TextView uvIndex;
        TextView windChill;
        TextView dewPoint;
        TextView cloudCover;
        TextView pressure;
        TextView temperature;
        TextView minTemperature;
        TextView maxTemperature;
        TextView windDirection;
        TextView day;

        ImageView weatherIcon;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;

        View blurImage;
    }
}
