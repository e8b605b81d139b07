package com.bridatro.live.weather.forecast.widget.adapter;

import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bridatro.live.weather.forecast.widget.fragments.WeatherHomeFragment;
import com.bridatro.live.weather.forecast.widget.models.location.Address;

import java.util.ArrayList;

/**
 * Pages wrap around. With more than one address, position 0 repeats the last address and position
 * n+1 repeats the first. For 3 addresses, positions 0..4 map to addresses 2, 0, 1, 2, 0.
 */
public class LocationPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();

    SparseArray<Fragment> fragments = new SparseArray<>();

    public LocationPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        initFragments();
    }

    /**
     * Every slot starts empty. getItem() creates each fragment on first request and reuses it after
     * that.
     */
    private void initFragments() {
        fragments.clear();

        // Number of addresses
        int count = addresses.size();

        // 2 extra items for infinite loop in ViewPager
        // (first and last must belong to the opposite ends to create infinite loop)
        if (count > 1) {
            count += 2;
        }

        for (int i = 0; i < count; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public Fragment getItem(int position) {

        int addressPosition = getAddressIndex(position);

        if (fragments.get(position) == null) {
            // The flag passed here is false only at position 1, the first real page.
            fragments.put(position , WeatherHomeFragment.newInstance(addresses.get(addressPosition), (position != 1), addressPosition));
        }
        return fragments.get(position);
    }

    /**
     * With one address there are no end copies, and the only page, position 0, maps to index 0.
     */
    public int getAddressIndex(int position) {
        int addressPosition = addresses.size();
        if (position == 0) {
            --addressPosition;
        } else if (position == ++addressPosition) {
            addressPosition = 0;
        } else {
            addressPosition = position - 1;
        }
        return addressPosition;
    }

    @Override
    public int getCount() {
        // Number of addresses
        int count = addresses.size();
        // 2 extra items for infinite loop in ViewPager
        // (first and last must belong to the opposite ends to create infinite loop)
        if (count > 1) {
            count += 2;
        }
        return count;
    }

    public void onPageSelected(int position) {

        // True only for real pages, not the looping copies at both ends
        boolean isRealPage = false;

        // Number of addresses
        int count = addresses.size();
        int addressPosition;
        if (position == 0) {
            addressPosition = count - 1;
            // With one address there are no copies: position 0 is its page.
            isRealPage = count == 1;
        } else if (position == count + 1) {
            addressPosition = 0;
        } else {
            addressPosition = position - 1;
            isRealPage = true;
        }

        // Nothing happens if the fragment at this position has not been created yet.
        if (fragments.get(position) != null && isRealPage) {
            ((WeatherHomeFragment)fragments.get(position)).applyAddress(addresses.get(addressPosition), (addressPosition == 0));
            ((WeatherHomeFragment)fragments.get(position)).showAdsIfNeeded();
        }
    }

    /**
     * Unlike onPageSelected, this also updates the end copies, keeping them in step with the pages
     * they repeat.
     */
    public void setFragmentAddress(int position) {
        int count = addresses.size();
        int addressPosition;

        if (position == 0) {
            addressPosition = count - 1;
        } else if (position == count + 1) {
            addressPosition = 0;
        } else {
            addressPosition = position - 1;
        }

        if (fragments.get(position) != null) {
            ((WeatherHomeFragment)fragments.get(position)).applyAddress(addresses.get(addressPosition), (addressPosition == 0));
        }
    }

    public int getAddressCount() {
        if (addresses == null) {
            return 0;
        } else {
            return addresses.size();
        }
    }

    public void refreshFragment(int position) {
        int count = addresses.size();
        // This uses the same real-page test as onPageSelected.
        boolean isRealPage = count == 1 || (position != 0 && position != count + 1);

        if (fragments.get(position) != null && isRealPage) {
            ((WeatherHomeFragment)fragments.get(position)).showAdsIfNeeded();
        }
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * The address list changed in place: every page is built again for it.
     */
    public void reloadPages() {
        initFragments();
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
