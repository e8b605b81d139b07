/*
 * Passes each selected position to the adapter. After a swipe comes to rest, it moves the pager
 * silently off either end copy onto the matching real page. The address list is read on every
 * settle, so it must hold the same places as the adapter: n places mean n + 2 pages.
 */
package com.bridatro.live.weather.forecast.widget.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.bridatro.live.weather.forecast.widget.adapter.LocationPagerAdapter;
import com.bridatro.live.weather.forecast.widget.models.location.Address;

import java.util.ArrayList;

/**
 * The home pager's page changes: the page that comes into view loads its place, and the copies at
 * both ends (page 0 repeats the last place, page n+1 the first) jump to the page they repeat once the
 * swipe settles, so the pages wrap around.
 */
public class WeatherPageChangeListener implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private final LocationPagerAdapter adapter;
    private final ArrayList<Address> addresses;

    public WeatherPageChangeListener(ViewPager viewPager, LocationPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        adapter.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = addresses.size();
        // Jumping only at rest keeps the swipe animation from being cut short. With fewer than two
        // places there is nothing to wrap to.
        if (state != ViewPager.SCROLL_STATE_IDLE || count < 2) {
            return;
        }
        // With 3 places the pages run 0 to 4: settling on 0 moves to 3, the last place, and
        // settling on 4 moves to 1, the first. Passing false skips the animation so the jump is
        // not seen, and the change fires onPageSelected again for the real page.
        int current = viewPager.getCurrentItem();
        if (current == 0) {
            viewPager.setCurrentItem(count, false);
        } else if (current == count + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
