/*
 * Builds the two lock screen pages on demand, wires each button a layout contains to one
 * ClickHandler call, and fills the pages with the time, date and current conditions. Each live
 * page is kept in pages, so refreshPages can rebind them after setWeather or as the clock moves.
 * destroyItem empties the slot so that detached pages are skipped. release drops the context and
 * the handler, and bind reads the context.
 */
package com.bridatro.live.weather.forecast.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.models.weather.Currently;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.utils.IconHelper;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.bridatro.live.weather.forecast.widget.weather.ClickHandler;
import com.bridatro.live.weather.forecast.widget.weather.LockScreenClickListener;
import com.utility.UtilsLib;

/**
 * The lock screen's two pages: the clock with the current weather and the camera and unlock
 * buttons, then the details with the rate, share and done buttons. The buttons go to the
 * ClickHandler.
 */
public class LockScreenPagerAdapter extends PagerAdapter {
    /**
     * A page's position is its index here, and getCount follows the length.
     */
    private static final int[] LAYOUTS = {R.layout.item_lock_screen_main, R.layout.item_lock_screen_details};
    /**
     * One list serves both layouts. Each page wires only the ids it finds, so a new button needs
     * adding here and to a layout.
     */
    private static final int[] BUTTONS = {R.id.iv_camera_lock, R.id.iv_unlock, R.id.iv_rate_details_lock,
            R.id.iv_share_details_lock, R.id.tvDoneLock};

    public interface ScreenCallback {
        void disallowPagerIntercept();
    }

    private Context context;
    private WeatherEntity weather;
    private String address;
    private ClickHandler clickHandler;
    /**
     * One slot per position, holding the page view while the pager has it and null otherwise.
     */
    private final View[] pages = new View[LAYOUTS.length];

    public LockScreenPagerAdapter(Context context, WeatherEntity weather, String address, ClickHandler clickHandler,
                                  ScreenCallback screenCallback, LockScreenClickListener clickListener,
                                  IconHelper iconHelper, ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.address = address;
        this.clickHandler = clickHandler;
    }

    @Override
    public int getCount() {
        return LAYOUTS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false and added by hand below, because the pager checks in
        // isViewFromObject that the returned object is this very view.
        View page = LayoutInflater.from(context).inflate(LAYOUTS[position], container, false);
        for (int id : BUTTONS) {
            View button = page.findViewById(id);
            if (button != null) {
                // Every button makes the same call with the clicked view and false, so the handler
                // has only that view to tell the buttons apart.
                button.setOnClickListener(view -> clickHandler.onDayOrHourClick(view, false));
            }
        }
        pages[position] = page;
        bind(page);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pages[position] = null;
    }

    public void setWeather(WeatherEntity weather) {
        // Only stores the data. The pages show it after the next refreshPages or instantiateItem.
        this.weather = weather;
    }

    /** Shows the time and the weather again on the pages that exist. */
    public void refreshPages() {
        for (View page : pages) {
            if (page != null) {
                bind(page);
            }
        }
    }

    public void release() {
        context = null;
        clickHandler = null;
    }

    /**
     * Clock and date are written first, so they update even without weather. With no current
     * conditions the temperature reads "--" and the other fields keep what they showed before.
     */
    private void bind(View page) {
        // The 12-hour pattern gives text like "07:05 PM", the 24-hour one "19:05".
        setText(page, R.id.tv_time_lock, UtilsLib.getDateTime(System.currentTimeMillis(),
                WeatherUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm"));
        setText(page, R.id.tv_date_lock, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMM d"));
        Currently currently = weather == null ? null : weather.getCurrently();
        if (currently == null) {
            setText(page, R.id.tv_temperature_lock, "--");
            return;
        }
        // Currently holds Fahrenheit, so only the Celsius setting converts. Rounding comes after
        // conversion, so 71.6 shows as 72.
        double temperature = WeatherUtils.isFahrenheit(context) ? currently.getTemperature()
                : WeatherUtils.fahrenheitToCelsius(currently.getTemperature());
        setText(page, R.id.tv_temperature_lock, Math.round(temperature) + (WeatherUtils.isFahrenheit(context) ? "°F" : "°C"));
        setText(page, R.id.tv_summary_lock, WeatherUtils.translateSummary(currently.getSummary(), context));
        setText(page, R.id.tv_address_lock, address);
        // Humidity is a fraction: 0.655 times 100 is 65.5, which Math.round turns into 66%.
        setText(page, R.id.tv_details_lock, context.getString(R.string.details_weather_humidity) + " "
                + Math.round(currently.getHumidity() * 100) + "%\n" + context.getString(R.string.details_weather_wind_speed)
                + " " + WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
        ImageView icon = page.findViewById(R.id.iv_weather_lock);
        if (icon != null) {
            icon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
        }
    }

    /**
     * Ids missing from a layout are skipped, which lets one bind serve both pages.
     */
    private static void setText(View page, int id, String text) {
        TextView view = page.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }
}
