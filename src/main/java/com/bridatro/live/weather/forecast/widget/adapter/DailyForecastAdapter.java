/*
 * Binds one row per DataDay into a daily forecast list: the date, a weather icon, and the day's
 * minimum and maximum temperature. Temperatures arrive in Fahrenheit and are either shown rounded
 * as they are or converted with WeatherUtils.fahrenheitToCelsius, depending on the flag fixed at
 * construction. Two optional listeners share the row. A tap anywhere on the row goes to the
 * ClickHandler, while a tap on the date text goes to the HourItemListener with the row's position.
 * When that day listener is present, the date is underlined to set it apart.
 */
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

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyForecastViewHolder> {

    /**
     * Used by WeatherUtils.formatDate to build the date text.
     */
    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private boolean isFahrenheit;
    /**
     * Both listeners may be null; every use checks them first.
     */
    private ClickHandler rowListener;
    private HourItemListener dayListener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean isFahrenheit, ClickHandler rowListener, HourItemListener dayListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.isFahrenheit = isFahrenheit;
        this.rowListener = rowListener;
        this.dayListener = dayListener;
    }

    public class DailyForecastViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTempText, maxTempText;
        public ImageView iconView;
        public RelativeLayout container;

        public DailyForecastViewHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.tvDayItem);
            minTempText = itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = itemView.findViewById(R.id.tvMaxTemperature);
            iconView = itemView.findViewById(R.id.ivIconDay);
            container = itemView.findViewById(R.id.rl_day);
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
        // The date is underlined only when a day listener exists, since only then does tapping the
        // date do anything.
        if (dayListener != null) {
            // Android N added the flags argument to Html.fromHtml; older versions fall back to the
            // one-argument form.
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
        // Rounded in both units here only to choose the padding; the displayed text is rounded
        // again from the source value.
        long maxFahrenheit = Math.round(day.getTemperatureMax());
        long minFahrenheit = Math.round(day.getTemperatureMin());
        long maxCelsius = Math.round(
                WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minCelsius = Math.round(
                WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));


        // In Fahrenheit the values are shown as received. Otherwise they pass through
        // WeatherUtils.fahrenheitToCelsius.
        if (isFahrenheit) {
            // Values from 0 to 9 get a leading zero so single digits take two characters: 7.4
            // rounds to 7 and shows "07", 10 shows "10", and -3 shows "-3" unpadded. A value such
            // as -0.4 rounds to 0 and shows "00".
            if (minFahrenheit < 10 && minFahrenheit >= 0) {
                holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }
            if (maxFahrenheit < 10 && maxFahrenheit >= 0) {
                holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(
                        day.getTemperatureMax()));
            }
        } else {
            // The Celsius branch applies the same padding rule to the converted values, testing
            // the maximum before the minimum.
            if (maxCelsius < 10 && maxCelsius >= 0) {
                holder.maxTempText.setText("0" + Math.round(
                        WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(
                        WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }
            if (minCelsius < 10 && minCelsius >= 0) {
                holder.minTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // Row taps always pass false as the second argument, whatever the position.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rowListener != null) {
                    rowListener.onDayOrHourClick(v, false);
                }
            }
        });

        // The position is the one captured at bind time, and the row reports it until it is bound
        // again.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dayListener != null) {
                    dayListener.onItemClick(view, position, false);
                }
            }
        });
    }

    @Override
    public DailyForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent for layout parameters but without attaching, since
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new DailyForecastViewHolder(view);
    }

}
