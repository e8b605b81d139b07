/*
 * Binds one row per DataDay, showing the short weekday name, a weather icon, and the chance of
 * precipitation as a percentage with a rain or snow icon. The precipitation part sits in its own
 * container, which is hidden when filling it throws. Tapping the day area reports the row's
 * position to the optional HourItemListener.
 */
package com.bridatro.live.weather.forecast.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.models.weather.DataDay;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.HourItemListener;

import java.util.ArrayList;

public class RainChanceAdapter extends RecyclerView.Adapter<RainChanceAdapter.RainChanceViewHolder> {

  private Context context;
  private ArrayList<DataDay> days;
  private String timeZone;
  private HourItemListener listener;

  public RainChanceAdapter(Context context, ArrayList<DataDay> days, String timeZone,
      HourItemListener listener) {
    this.context = context;
    this.days = days;
    this.timeZone = timeZone;
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return days.size();
  }

  @Override
  public void onBindViewHolder(RainChanceViewHolder holder, final int position) {
    DataDay day = days.get(position);
    // The day's time is multiplied by 1000 before formatting, and the "EEE" pattern gives the
    // abbreviated weekday name in the given time zone.
    String formattedDay = WeatherUtils.formatDate(day.getTime() * 1000L, timeZone, "EEE");

    holder.dayText.setText(formattedDay);
    holder.iconView.setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));
    try {
      // The probability is taken as a fraction: 0.374 becomes 37.4, rounds to 37 and is shown as
      // "37%".
      long percent = Math.round(day.getPrecipProbability() * 100.0);
      holder.rainChanceText.setText(percent + "%");
      // The precipitation type is compared case-insensitively, so "Snow" also gets the snow icon;
      // a null or any other type gets the rain icon.
      if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
        holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
      } else {
        holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
      }
      // Set visible explicitly because a recycled holder may still have the container hidden from
      // an earlier failed bind.
      holder.rainChanceContainer.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      // Any exception while filling the precipitation part hides only that part instead of failing
      // the whole row.
      holder.rainChanceContainer.setVisibility(View.GONE);
    }

    holder.dayContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With no listener, taps on the day area do nothing.
        if (listener != null) {
          listener.onItemClick(view, position, false);
        }
      }
    });
  }

  @Override
  public RainChanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
    return new RainChanceViewHolder(view);
  }

  public class RainChanceViewHolder extends RecyclerView.ViewHolder {

    public TextView dayText;
    public ImageView iconView;
    public RelativeLayout dayContainer;
    public TextView rainChanceText;
    public ImageView rainChanceIcon;
    public LinearLayout rainChanceContainer;

    public RainChanceViewHolder(View itemView) {
      super(itemView);
      dayText = itemView.findViewById(R.id.tv_day_of_week);
      iconView = itemView.findViewById(R.id.iv_summary);
      dayContainer = itemView.findViewById(R.id.rl_day_of_week);
      rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
      rainChanceIcon = itemView.findViewById(R.id.ivIconRainChance);
      rainChanceContainer = itemView.findViewById(R.id.llRainChance);
    }
  }
}
