package com.bridatro.live.weather.forecast.widget.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.models.weather.DataDay;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.ClickHandler;
import com.bridatro.live.weather.forecast.widget.weather.HourItemListener;

import java.util.ArrayList;

/**
 * One row per day with min and max temperature. Values that round into 0..9 get a leading zero:
 * 7.4 shows "07", -0.4 rounds to 0 and shows "00", and -3 stays "-3".
 */
public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyForecastViewHolder> {

    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private boolean swapTemps;
    private ClickHandler dayListener;
    private HourItemListener listener;

    /**
     * The ClickHandler parameter is stored in dayListener and the HourItemListener parameter in
     * listener. Go by type, not by name.
     */
    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean swapTemps, ClickHandler listener, HourItemListener dayListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.swapTemps = swapTemps;
        this.dayListener = listener;
        this.listener = dayListener;
    }

    public class DailyForecastViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTempText, maxTempText;
        public ImageView iconView;
        public RelativeLayout container;

        public DailyForecastViewHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView.findViewById(R.id.tvDayItem);
            minTempText = (TextView) itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = (TextView) itemView.findViewById(R.id.tvMaxTemperature);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconDay);
            container = (RelativeLayout) itemView.findViewById(R.id.rl_day);
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public void onBindViewHolder(DailyForecastViewHolder holder, final int position) {
        DataDay day = days.get(position);
        String formattedDay = WeatherUtils.formatDate(day.getTime() , timeZone, context);
        // The day text is underlined only when an HourItemListener is set, which is the same case
        // in which tapping it does something.
        if (listener != null) {
            // fromHtml(String) is deprecated from API 24 onward, where the overload taking flags
            // is used instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                holder.dayText.setText(
                        Html.fromHtml("<u>" + formattedDay + "</u>" , Html.FROM_HTML_MODE_LEGACY));
            }else{
                holder.dayText.setText(
                        Html.fromHtml("<u>" + formattedDay + "</u>"));
            }
        } else {
            holder.dayText.setText(formattedDay);
        }
        holder.iconView.setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));
        // These rounded values only decide the zero padding. The text itself is built from a fresh
        // round of the same inputs.
        long max_temp_converted = Math.round(day.getTemperatureMax());
        long min_temp_converted = Math.round(day.getTemperatureMin());
        long max_temp_not_converted = Math.round(
                WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long min_temp_not_converted = Math.round(
                WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));


        // When swapTemps is true the values are shown as received. When false they pass through
        // WeatherUtils.fahrenheitToCelsius, whatever the variable names suggest.
        if (swapTemps) {
            if (min_temp_converted < 10 && min_temp_converted >= 0) {
                holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }
            if (max_temp_converted < 10 && max_temp_converted >= 0) {
                holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(
                        day.getTemperatureMax()));
            }
        } else {
            if (max_temp_not_converted < 10 && max_temp_not_converted >= 0) {
                holder.maxTempText.setText("0" + Math.round(
                        WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(
                        WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }
            if (min_temp_not_converted < 10 && min_temp_not_converted >= 0) {
                holder.minTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // Tapping the row reports to the ClickHandler without a position. Tapping the day text
        // reports the position to the HourItemListener. Both listeners are optional.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayListener != null) {
                    dayListener.onDayOrHourClick(v, false);
                }
            }
        });

        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDayOfWeekClick(view, position, false);
                }
            }
        });
    }

    @Override
    public DailyForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new DailyForecastViewHolder(view);
    }

}
