/*
 * Binds a list of hours to RecyclerView rows. Each row shows a weather icon, a rounded temperature
 * in the chosen scale, and the hour formatted with a fixed time zone offset as 24-hour or 12-hour
 * text. The adapter keeps the list reference and the display flags given at construction and reads
 * them on every bind. It never changes the list, so callers that replace or edit it must notify
 * the adapter themselves. onCreateViewHolder inflates each row and caches its views in the holder,
 * and onBindViewHolder refills those views and reattaches click and touch listeners each time a
 * recycled row is shown.
 */
package com.bridatro.live.weather.forecast.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.models.weather.DataHour;
import com.bridatro.live.weather.forecast.widget.utils.DateUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.ClickHandler;
import com.bridatro.live.weather.forecast.widget.weather.ItemTouchListener;

import java.util.ArrayList;

public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourlyViewHolder> {
    /**
     * Offset passed unchanged to DateUtils.formatWithOffset for every row's time label.
     */
    private int timeZoneOffset = 0;
    private ArrayList<DataHour> hours;
    private boolean use12Hour;
    private boolean isFahrenheit;
    private ClickHandler clickListener;
    private ItemTouchListener touchListener;
    /**
     * When true, every bound row hides its temperature and degree sign; the shorter constructor
     * leaves it false.
     */
    private boolean hideTemperature = false;

    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean isFahrenheit, boolean use12Hour, ClickHandler clickListener, ItemTouchListener touchListener) {
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean isFahrenheit, boolean use12Hour, ClickHandler clickListener, ItemTouchListener touchListener, boolean hideTemperature) {
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.hideTemperature = hideTemperature;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; its current size is read on every call, so edits to the
        // shared list are seen only once the adapter is notified.
        return this.hours.size();
    }

    @Override
    public void onBindViewHolder(HourlyViewHolder holder, final int position) {
        DataHour hour = this.hours.get(position);
        holder.iconImage.setImageResource(WeatherUtils.getWeatherIconResource(hour.getIcon()));

        // Temperatures are shown as stored in Fahrenheit, or passed through fahrenheitToCelsius,
        // rounded to whole degrees.
        if (isFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }

        // Both branches set visibility because a recycled holder may still carry the hidden or
        // shown state of the row it displayed before.
        if(hideTemperature) {
            holder.temperatureText.setVisibility(View.GONE);
            holder.degreeText.setVisibility(View.GONE);
        } else {
            holder.temperatureText.setVisibility(View.VISIBLE);
            holder.degreeText.setVisibility(View.VISIBLE);
        }

        if (!use12Hour) {
            // The long literal keeps the seconds-to-milliseconds scaling in long arithmetic, so
            // large epoch values are not truncated to int range.
            holder.timeText.setText(DateUtils.formatWithOffset(hour.getTime()*1000L,timeZoneOffset,"HH:mm"));
        } else {
            // Every period is stripped from the 12-hour text, so a locale that writes "02:30 p.m."
            // shows "02:30 pm"; the case of the marker is left as formatted.
            holder.timeText.setText(DateUtils.formatWithOffset(hour.getTime()*1000L,timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));
        }

        // A fresh listener replaces the one the recycled holder had; clicks always pass false as
        // the second argument and carry no position.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (HourlyForecastAdapter.this.clickListener != null) {
                    HourlyForecastAdapter.this.clickListener.onDayOrHourClick(view, false);
                }
            }
        });

        // position is the value captured at this bind and is refreshed when the row is rebound;
        // returning false leaves the touch unconsumed, so the click listener above still fires.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (HourlyForecastAdapter.this.touchListener != null) {
                    HourlyForecastAdapter.this.touchListener.onItemTouch(view, position);
                }
                return false;
            }
        });
    }

    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourlyViewHolder(view);
    }

    /**
     * Caches the row's views, looked up once at creation, so each bind avoids repeated
     * findViewById calls.
     */
    public class HourlyViewHolder extends RecyclerView.ViewHolder{
        public TextView timeText;
        public TextView temperatureText;
        public ImageView iconImage;
        private LinearLayout hourLayout;
        private TextView degreeText;

        public HourlyViewHolder(View view) {
            super(view);
            this.timeText = view.findViewById(R.id.tvHourItem);
            this.temperatureText = view.findViewById(R.id.tvTemperature);
            this.iconImage = view.findViewById(R.id.ivIconHourly);
            this.hourLayout = view.findViewById(R.id.ll_hour);
            this.degreeText = view.findViewById(R.id.degree_symbol);
        }
    }
}
