/*
 * Shows the hourly forecast for one place and moment passed in through the newInstance arguments.
 * onCreate reads those arguments and creates the WeatherFetcher; onCreateView inflates the layout,
 * sets up the toolbar and banner, then calls loadWeather, which renders stored data at once or
 * starts a fetch that ends in onSuccess or onError. showWeather fills a ListView through
 * HourlyAdapter and adds a header holding a horizontal RecyclerView of hours and a line chart
 * sized to match it. The chart draws each hour's temperature and a flat line at the coldest hour,
 * both moved down by that minimum, and maps the moved values back to real degrees for its labels.
 */
package com.bridatro.live.weather.forecast.widget.fragments;

import com.bridatro.live.weather.forecast.widget.utils.JsonUtils;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.github.mikephil.charting.charts.LineChart;
import com.bridatro.live.weather.forecast.widget.MainActivity;
import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.adapter.HourlyAdapter;
import com.bridatro.live.weather.forecast.widget.adapter.HourlyForecastAdapter;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.database.PreferenceHelper;
import com.bridatro.live.weather.forecast.widget.models.weather.DataHour;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.network.RequestType;
import com.bridatro.live.weather.forecast.widget.network.WeatherFetcher;
import com.bridatro.live.weather.forecast.widget.utils.AdHelper;
import com.bridatro.live.weather.forecast.widget.utils.DateUtils;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.AdPlacements;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HourlyForecastFragment extends BaseWeatherFragment {

    private String addressName;

    private LinearLayout bannerLayout;

    private View rootView;

    private View progressView;

    private TextView addressNameText;

    private TextView hourlyTimeText;

    private ListView hourListView;

    /**
     * In seconds, since showWeather multiplies it by 1000 before formatting; it is also the lookup
     * key for stored hourly data and the time sent with the network request.
     */
    private long time;
    /**
     * Created in onCreate only when the arguments carry an address; otherwise it stays null and
     * onCreateView never reaches loadWeather.
     */
    private WeatherFetcher weatherRequester;
    private double latitude;
    private double longitude;

    private Toolbar toolbar;

    private RelativeLayout relativeLayout;

    private HourlyAdapter hourlyAdapter;
    private HourlyForecastAdapter chartAdapter;

    /**
     * UTC offset in milliseconds, derived from the forecast's offset in hours: 5.5 hours gives 5.5
     * × 60 × 60 × 1000 = 19,800,000. Stays 0 until a parse succeeds.
     */
    private int offsetMillis = 0;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Ensures the date title is set only from the first entity shown.
     */
    private boolean timeTitleSet = false;

    /**
     * This one list instance is handed to both adapters; setHourlyData refills it in place rather
     * than replacing it.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();

    /**
     * The keys written here are the ones onCreate reads back; without "address_name" the fragment
     * shows no layout of its own.
     */
    public static HourlyForecastFragment newInstance(String address, String timezone, double latitude, double longitude, long time) {
        Bundle bundle = new Bundle();
        DebugLog.loge("address_name: " + address);
        bundle.putString("address_name", address);
        bundle.putString("timeZone", timezone);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putLong("time", time);
        HourlyForecastFragment hourlyForecastFragment = new HourlyForecastFragment();
        hourlyForecastFragment.setArguments(bundle);
        return hourlyForecastFragment;
    }

    /**
     * Reads values[0] first, so the array must hold at least one element; an empty one throws
     * ArrayIndexOutOfBoundsException. For [12, 15, 9] it returns 9.
     */
    private float findMin(float[] values) {
        float min = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= min) {
                min = values[i];
            }
        }
        return min;
    }

    /**
     * Requires rootView to be inflated. The toolbar becomes the support action bar of the activity
     * from getContext(), cast to AppCompatActivity, with an up arrow; the progress view shown here
     * is hidden later by loadWeather or a network callback.
     */
    private void initViews() {
        this.progressView = this.rootView
                .findViewById(R.id.progressBar);
        this.toolbar = this.rootView
                .findViewById(R.id.toolbar_hourly);
        this.addressNameText = this.rootView
                .findViewById(R.id.tv_address_name);
        this.hourlyTimeText = this.rootView
                .findViewById(R.id.tv_hourly_time);
        this.hourListView = this.rootView
                .findViewById(R.id.lvHour);
        this.bannerLayout = this.rootView
                .findViewById(R.id.ll_banner_bottom);
        loadBanner();
        this.progressView
                .setVisibility(View.VISIBLE);
        this.addressNameText.setText(this.addressName);
        this.hourlyTimeText
                .setText(getContext().getString(R.string.title_hourly_weather));
        ((AppCompatActivity) getContext()).setSupportActionBar(this.toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Cached data for this time wins. The network is used only when nothing is cached and a
     * connection exists, and the result arrives in onSuccess or onError, which hide the progress
     * view.
     */
    public void loadWeather() {
        WeatherEntity weather = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), this.time);
        if (weather != null) {
            this.progressView.setVisibility(View.GONE);
            showWeather(weather);
        } else if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            this.progressView.setVisibility(View.GONE);
        } else {
            // The progress view stays visible; onSuccess or onError hides it when the request
            // ends.
            this.weatherRequester.fetchHourlyWeather(this.latitude, this.longitude, this.time);
        }
    }

    public void loadBanner() {
        AdHelper.attachAdView(this.bannerLayout, AdPlacements.mainBannerLayout);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // Without arguments or without the "address_name" key every field keeps its default,
        // including a null weatherRequester.
        if (arguments != null && arguments.containsKey("address_name")) {
            this.addressName = arguments.getString("address_name");
            arguments.getString("timeZone");
            this.latitude = arguments.getDouble("latitude");
            this.longitude = arguments.getDouble("longitude");
            this.time = arguments.getLong("time");
            this.weatherRequester = new WeatherFetcher(this);
            DebugLog.loge("address_name: " + this.addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A null address means onCreate found no usable arguments; the base Fragment view is
        // returned and no weather is loaded.
        if (this.addressName != null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_list_hourly, viewGroup, false);
            this.relativeLayout = this.rootView.findViewById(R.id.relHourly);
            // The MainActivity background is copied only when there is a host activity,
            // "key_auto_change_bg" is true (read with a default of true) and the background id is
            // non-zero; the host is cast to MainActivity.
            if (!(getActivity() == null || !this.preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true) || ((MainActivity) getActivity()).getBackgroundResId() == 0)) {
                this.relativeLayout.setBackgroundResource(((MainActivity) getActivity()).getBackgroundResId());
            }
            // initViews must run first, because loadWeather uses progressView and showWeather
            // writes to hourListView and hourlyTimeText.
            initViews();
            loadWeather();
            return this.rootView;
        }
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    /**
     * Builds two line series from parallel arrays, the temperatures and the flat minimum line. The
     * first call on a chart creates both datasets with styling and label formatters; later calls
     * keep the datasets at index 0 and 1 and only replace their entries.
     */
    private void setupChartData(Context context, LineChart chart, float[] datas, float[] minDatas) {
        ArrayList<Entry> baselineEntries = new ArrayList<>();
        // Both lines are shifted by the baseline maximum; the maps give back the real values for the labels.
        float[] shiftedBaseline = subtractValue(minDatas, findMax(minDatas));
        float[] shiftedTemperatures = subtractValue(datas, findMax(minDatas));
        final Map<Float, Float> minMap = new HashMap<>();
        final Map<Float, Float> maxMap = new HashMap<>();
        // With temperatures [12, 15, 9] and minimum line [9, 9, 9] the shift is 9: baseline points
        // become (0,0), (1,0), (2,0) and temperature points (0,3), (1,6), (2,0); minMap holds 0→9
        // and maxMap holds 3→12, 6→15, 0→9.
        for (int i = 0; i < shiftedBaseline.length; i++) {
            minMap.put(shiftedBaseline[i], minDatas[i]);
            baselineEntries.add(new Entry(i, shiftedBaseline[i]));
        }
        ArrayList<Entry> temperatureEntries = new ArrayList<>();
        for (int i = 0; i < shiftedTemperatures.length; i++) {
            maxMap.put(shiftedTemperatures[i], datas[i]);
            temperatureEntries.add(new Entry(i, shiftedTemperatures[i]));
        }
        if (chart.getData() == null || chart.getData().getDataSetCount() <= 0) {
            LineDataSet baselineSet = new LineDataSet(baselineEntries, "DataSet 1");
            baselineSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            baselineSet.setColor(ColorTemplate.getHoloBlue());
            baselineSet.setCircleColor(Color.WHITE);
            baselineSet.setLineWidth(1.0f);
            baselineSet.setCircleRadius(3.0f);
            baselineSet.setFillAlpha(65);
            baselineSet.setFillColor(ColorTemplate.getHoloBlue());
            baselineSet.setHighLightColor(Color.rgb(244, 117, 117));
            baselineSet.setDrawCircleHole(false);
            // Circles and value labels are off for the flat line, so only the temperature line
            // shows degree labels.
            baselineSet.setDrawCircles(false);
            baselineSet.setHighlightEnabled(false);
            baselineSet.setDrawValues(false);
            baselineSet.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int index, ViewPortHandler viewPortHandler) {
                    try {
                        // value is the point's shifted y; the lookup restores the real degree and
                        // intValue drops any fraction. A value missing from the map makes get
                        // return null, and the resulting exception is caught so the label is
                        // empty.
                        return minMap.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            LineDataSet temperatureSet = new LineDataSet(temperatureEntries, "DataSet 2");
            temperatureSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            temperatureSet.setColor(Color.rgb(255, 255, 0));
            temperatureSet.setCircleColor(Color.WHITE);
            temperatureSet.setLineWidth(0.5f);
            temperatureSet.setCircleRadius(3.0f);
            temperatureSet.setFillAlpha(65);
            temperatureSet.setFillColor(ColorTemplate.getHoloBlue());
            temperatureSet.setDrawCircleHole(false);
            temperatureSet.setHighLightColor(Color.rgb(244, 117, 117));
            temperatureSet.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int index, ViewPortHandler viewPortHandler) {
                    try {
                        // Same lookup against maxMap; in the example above a point at 6 is
                        // labelled "15°".
                        return maxMap.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            LineData lineData = new LineData(baselineSet, temperatureSet);
            lineData.setValueTextColor(Color.WHITE);
            // Label text is 6 dp converted to pixels for the screen density.
            lineData.setValueTextSize(UtilsLib.convertDPtoPixel(context, 6));
            chart.setData(lineData);
        } else {
            // Relies on the order set in the LineData constructor above: baseline first,
            // temperatures second.
            DataSet baselineSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            DataSet temperatureSet = (LineDataSet) chart.getData().getDataSetByIndex(1);
            baselineSet.setValues(baselineEntries);
            temperatureSet.setValues(temperatureEntries);
            // Both the data object and the chart are notified so the new entries are taken into
            // account on the next draw.
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        }
    }

    private void setHourlyData(List<DataHour> list) {
        // A null list leaves the previous hours in place; otherwise the list is emptied and
        // refilled.
        if (list != null) {
            this.hourlyData.clear();
            this.hourlyData.addAll(list);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            try {
                // Text that is not a number leaves the earlier offset unchanged.
                this.offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (NumberFormatException unused) {
            }
            if (!this.timeTitleSet) {
                this.hourlyTimeText.setText(DateUtils.formatLongDate(this.time * 1000, this.offsetMillis, getContext()));
                this.timeTitleSet = true;
            }
            List<DataHour> data = weatherEntity.getHourly().getData();
            setHourlyData(data);
            String timezone = weatherEntity.getTimezone();
            this.hourlyAdapter = new HourlyAdapter(getActivity(), this.hourlyData, timezone, this.offsetMillis, isFahrenheit(), isKmDistance(), is12HourFormat());
            this.hourListView.setAdapter(this.hourlyAdapter);
            // The chart header is inflated without a parent and added to the list; its
            // RecyclerView and chart are found inside it.
            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
            this.hourListView.addHeaderView(headerView);
            RecyclerView hourRecyclerView = headerView.findViewById(R.id.rvHour);
            LineChart lineChart = headerView.findViewById(R.id.chart_hour);
            LinearLayout linearLayout = headerView.findViewById(R.id.chart_hour_wrapper);
            ArrayList<DataHour> firstDayHours = new ArrayList<>();
            for (int i = 0; i < Math.min(24, this.hourlyData.size()); i++) {
                firstDayHours.add(this.hourlyData.get(i));
            }
            // The header's hour list and chart receive the whole hourlyData list, in the same
            // order as the ListView rows.
            setupViews(getActivity(), lineChart, linearLayout, hourRecyclerView, this.hourlyData, this.offsetMillis, isFahrenheit(), is12HourFormat());
            this.hourlyAdapter.notifyDataSetChanged();
            // With no hours the list is hidden and MainActivity switches to the search-location
            // background; otherwise the list is shown.
            if (this.hourlyData.size() == 0) {
                this.hourListView.setVisibility(View.GONE);
                this.mainActivity.setBackgroundRes(R.drawable.bg_search_location);
            } else {
                this.hourListView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType weatherRequestType, String response, String id) {
        super.onSuccess(weatherRequestType, response, id);
        // The progress view is hidden for every request type, before the type is checked.
        this.progressView.setVisibility(View.GONE);
        if (weatherRequestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Only hourly responses mark the fetcher as no longer loading.
            this.weatherRequester.setLoading(false);
            WeatherEntity weather = JsonUtils.fromJson(response, WeatherEntity.class);
            // A null entity, or one without currently data, is neither shown nor stored.
            if (weather != null) {
                try {
                    if (weather.getCurrently() != null) {
                        // Display comes before storing; if showWeather throws, the exception is
                        // logged and the entity is not saved under the callback's id.
                        showWeather(weather);
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), id, weather);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType weatherRequestType, int status, String result) {
        super.onError(weatherRequestType, status, result);
        // A failure only hides the progress view; nothing else is shown.
        this.progressView.setVisibility(View.GONE);
    }

    private void setupViews(Activity activity, LineChart lineChart, LinearLayout linearLayout, RecyclerView recyclerView, ArrayList<DataHour> hours, int offset, boolean isFahrenheit, boolean is12HourFormat) {
        // The row list is set up before the chart, which measures the RecyclerView to size itself.
        setupHourlyList(activity, recyclerView, hours, offset, isFahrenheit, is12HourFormat);
        setupChart(activity, lineChart, recyclerView, linearLayout, hours, isFahrenheit);
    }

    private void setupHourlyList(Context context, RecyclerView recyclerView, ArrayList<DataHour> hours, int offset, boolean isFahrenheit, boolean is12HourFormat) {
        this.chartAdapter = new HourlyForecastAdapter(context, hours, offset, isFahrenheit, is12HourFormat, null, null, true);
        // Horizontal and not reversed, so the first hour sits at the left.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this.chartAdapter);
        this.chartAdapter.notifyDataSetChanged();
    }

    private void setupChart(Activity activity, LineChart chart, RecyclerView recyclerView, LinearLayout linearLayout, ArrayList<DataHour> hours, boolean isFahrenheit) {
        // Every element of minTemperatures holds the overall minimum, giving a flat baseline at
        // the coldest hour. Temperatures are rounded to whole degrees, and converted with
        // WeatherUtils.fahrenheitToCelsius unless Fahrenheit is chosen.
        float[] temperatures = new float[hours.size()];
        float[] minTemperatures = new float[hours.size()];
        if (isFahrenheit) {
            for (int i = 0; i < hours.size(); i++) {
                temperatures[i] = Math.round(hours.get(i).getTemperature());
            }
            for (int i = 0; i < temperatures.length; i++) {
                minTemperatures[i] = findMin(temperatures);
            }
        } else {
            for (int i = 0; i < hours.size(); i++) {
                temperatures[i] = Math.round(WeatherUtils.fahrenheitToCelsius(hours.get(i).getTemperature()));
            }
            for (int i = 0; i < temperatures.length; i++) {
                minTemperatures[i] = findMin(temperatures);
            }
        }
        configureChart(activity, chart, recyclerView, linearLayout, temperatures, minTemperatures);
        chart.setVisibility(View.VISIBLE);
    }

    private void configureChart(Activity activity, LineChart lineChart, RecyclerView recyclerView, LinearLayout linearLayout, float[] temperatures, float[] minTemperatures) {
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragDecelerationFrictionCoef(0.9f);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(true);
        lineChart.setPinchZoom(true);
        Legend legend = lineChart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextSize(11.0f);
        legend.setTextColor(Color.WHITE);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setEnabled(false);
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextSize(11.0f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);
        YAxis axisLeft = lineChart.getAxisLeft();
        axisLeft.setTextColor(ColorTemplate.getHoloBlue());
        // The axis spans the shifted data with one unit of margin: for [12, 15, 9] the shifted
        // temperatures peak at 6 and the baseline sits at 0, so the left axis runs from -1 to 7.
        // The minimum line is constant, so its maximum and minimum are equal.
        axisLeft.setAxisMaximum(findMax(subtractValue(temperatures, findMax(minTemperatures))) + 1.0f);
        axisLeft.setAxisMinimum((findMin(subtractValue(minTemperatures, findMax(minTemperatures))) - 1.0f));
        axisLeft.setDrawGridLines(false);
        axisLeft.setGranularityEnabled(true);
        axisLeft.setEnabled(false);
        YAxis axisRight = lineChart.getAxisRight();
        axisRight.setTextColor(Color.RED);
        // The right axis is hidden, and both datasets are bound to the left axis, so this fixed
        // -10 to 50 range does not place any points.
        axisRight.setAxisMaximum(50.0f);
        axisRight.setAxisMinimum(-10.0f);
        axisRight.setDrawGridLines(false);
        axisRight.setDrawZeroLine(false);
        axisRight.setGranularityEnabled(false);
        axisRight.setEnabled(false);
        // A single row view is inflated only to be measured; it is never added to the screen.
        View inflateView = inflateView(activity, R.layout.item_hour_view);
        int dimens = 0;
        try {
            // If the dimension cannot be read, dimens stays 0 and the padding below is exactly
            // half a row on each side.
            dimens = (int) activity.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Left padding is half a row width minus dimens and right padding is half a row width, so
        // the line runs near the centre of the first row to the centre of the last. With a 120 px
        // row and dimens 30, left is 30 and right is 60.
        linearLayout.setPadding((measureWidth(inflateView) / 2) - dimens, 0, measureWidth(inflateView) / 2, 0);
        // Minimum width is the RecyclerView's measured width less one row plus twice dimens: 1440
        // − 120 + 60 = 1380 px with the example numbers.
        lineChart.setMinimumWidth((measureWidth(recyclerView) - measureWidth(inflateView)) + (dimens * 2));
        try {
            // If the dimension lookup throws, the chart keeps its default minimum height.
            lineChart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        lineChart.setDrawBorders(false);
        // These later settings take precedence over the touch setup above: pinch and double-tap
        // zoom are off and neither axis can scale, while dragging stays on.
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.invalidate();
        // Data is attached only after the axes and sizes are set, and this is the only caller of
        // setupChartLines.
        setupChartLines(activity, lineChart, temperatures, minTemperatures);
    }

    private float findMax(float[] values) {
        // Same precondition as findMin: at least one element. For [12, 15, 9] it returns 15.
        float max = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= max) {
                max = values[i];
            }
        }
        return max;
    }

    /**
     * Returns a new array and leaves the input unchanged: [12, 15, 9] minus 9 gives [3, 6, 0].
     */
    private float[] subtractValue(float[] values, float amount) {
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] - amount;
        }
        return result;
    }

    private void setupChartLines(Context context, LineChart lineChart, float[] temperatures, float[] minTemperatures) {
        setupChartData(context, lineChart, temperatures, minTemperatures);
        // Highlighting is turned off for all data at once; the loop then draws both series as
        // straight segments with filled areas, using the fill colour and alpha chosen in
        // setupChartData.
        lineChart.getData().setHighlightEnabled(false);
        for (Iterator iterator = lineChart.getData().getDataSets().iterator(); iterator.hasNext();) {
            LineDataSet dataSet = (LineDataSet) iterator.next();
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            dataSet.setDrawFilled(true);
        }
    }

    private View inflateView(Context context, int layoutId) {
        // Inflating with a null root gives a detached view, and the layout's root layout_
        // attributes are not applied.
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
    }

    private int measureWidth(View view) {
        // UNSPECIFIED with size 0 yields the view's natural width,
        // unconstrained by any parent.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }
}
