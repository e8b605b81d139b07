/*
 * Binds one daily bar-chart column per BarChartItem, showing its min and max temperatures and a
 * bar whose height is scaled from the item's progress. onCreateViewHolder inflates the column
 * layout and the holder looks up its three views once. onBindViewHolder then fills the two labels
 * and resizes the bar through setBarHeight.
 */
package com.bridatro.live.weather.forecast.widget.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.ChartViewHolder> {

  private Context context;
  private List<BarChartItem> items;

  public BarChartAdapter(Context context, List<BarChartItem> items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public void onBindViewHolder(ChartViewHolder holder, int position) {
    StringBuilder min_temps = new StringBuilder();
    StringBuilder max_temps = new StringBuilder();
    // A leading space is added here and removed again by trim, so the label ends up as just the
    // number and its mark.
    min_temps.append(" ").append(items.get(position).min);
    max_temps.append(" ").append(items.get(position).max);

    // On Lollipop and later the Unicode modifier small letter o is appended after each value as a
    // degree mark; older versions show the bare number.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      min_temps.append("\u1D52");
      max_temps.append("\u1D52");
    }

    holder.minTempView.setText(min_temps.toString().trim());
    holder.maxTempView.setText(max_temps.toString().trim());
    setBarHeight(holder.chartView, items.get(position));
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View convertView = LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false);
    return new ChartViewHolder(convertView);
  }

  /**
   * Full height is 165 dp converted to pixels; the bar gets that divided by progressMax and
   * multiplied by progress. For example, 495 px full height, progressMax 10 and progress 4 give
   * 495 / 10 × 4, about two fifths of the full height.
   */
  private void setBarHeight(View chartView, BarChartItem item) {
    try {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
          chartView.getLayoutParams();
      params.height =
          (UtilsLib.convertDPtoPixel(context, 165) / item.progressMax) * item.progress;
      chartView.setLayoutParams(params);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  public class ChartViewHolder extends RecyclerView.ViewHolder {

    public TextView maxTempView;
    public TextView minTempView;
    public ImageView chartView;

    public ChartViewHolder(View itemView) {
      super(itemView);
      maxTempView = itemView.findViewById(R.id.tv_temp_max);
      minTempView = itemView.findViewById(R.id.tv_temp_min);
      chartView = itemView.findViewById(R.id.iv_chart_item_daily);
    }
  }
}
