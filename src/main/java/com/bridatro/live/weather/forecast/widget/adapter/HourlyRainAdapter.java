/*
 * Binds a list of hours to RecyclerView rows. Each row shows a weather icon, a rounded
 * precipitation chance with a rain or snow symbol, and the hour formatted with a fixed time zone
 * offset. The list and flags from construction are read on each bind. onCreateViewHolder inflates
 * the row and caches its views, and onBindViewHolder refills them and reattaches listeners for
 * recycled rows. The stored Context converts dp widths to pixels, so the time label can be widened
 * for 12-hour text.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyRainAdapter extends RecyclerView.Adapter<HourlyRainAdapter.HourlyRainViewHolder> {
    private int timeZoneOffset = 0;
    private ArrayList<DataHour> hours;
    private boolean use12Hour;
    private ClickHandler clickListener;
    private ItemTouchListener touchListener;
    /**
     * Needed by onBindViewHolder to turn dp widths into pixels for the time label.
     */
    protected Context context;

    public HourlyRainAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean isFahrenheit, boolean use12Hour, ClickHandler clickListener, ItemTouchListener touchListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    @Override
    public int getItemCount() {
        return this.hours.size();
    }

    @Override
    public void onBindViewHolder(HourlyRainViewHolder holder, final int position) {
        DataHour hour = this.hours.get(position);

        holder.iconImage.setImageResource(WeatherUtils.getWeatherIconResource(hour.getIcon()));

        // Any exception while filling the chance row hides the whole row instead of leaving it
        // half filled or failing the bind.
        try {
            // The probability fraction is scaled to a percentage and rounded, e.g. 0.374 becomes
            // 37.4 and shows "37%".
            holder.rainChanceText.setText(Math.round(hour.getPrecipProbability() * 100.00d) + "%");

            // The type is compared case-insensitively, so "Snow" or "SNOW" selects the snow icon;
            // a null or any other type falls back to the rain icon.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }

            // Set visible explicitly because a recycled holder may have had the row hidden by an
            // earlier failure.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The cast requires the time label's parent to be a LinearLayout; the same params object
        // is edited in either branch and reapplied below.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();

        if (!use12Hour) {
            // 24-hour text gets 50 dp and 12-hour text 70 dp, leaving room for the AM/PM marker.
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.timeText.setText(DateUtils.formatWithOffset(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 70);
            // The marker is lowercased before periods are removed, e.g. "02:30 PM" shows "02:30
            // pm" and "02:30 P.M." also ends as "02:30 pm".
            holder.timeText.setText(DateUtils.formatWithOffset(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }

        // Reassigning the params makes the view pick up the new width on its next layout pass.
        holder.timeText.setLayoutParams(layoutParams);

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (HourlyRainAdapter.this.clickListener != null) {
                    HourlyRainAdapter.this.clickListener.onDayOrHourClick(view, false);
                }
            }
        });
        // Returning false leaves the event unconsumed, so the click listener still runs; position
        // is the value captured at this bind.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                HourlyRainAdapter.this.touchListener.onItemTouch(view, position);
                return false;
            }
        });
    }

    @Override
    public HourlyRainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HourlyRainViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false));
    }

    public class HourlyRainViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public ImageView iconImage;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        private LinearLayout hourLayout;
        public LinearLayout rainChanceLayout;

        public HourlyRainViewHolder(View view) {
            super(view);
            this.timeText = view.findViewById(R.id.tvHourItem);
            this.iconImage = view.findViewById(R.id.ivIconHourly);
            this.rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            this.rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            this.hourLayout = view.findViewById(R.id.ll_hour);
            this.rainChanceLayout = view.findViewById(R.id.llRainChance);
        }
    }
}
