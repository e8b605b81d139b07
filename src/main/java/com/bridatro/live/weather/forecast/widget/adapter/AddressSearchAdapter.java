/*
 * Supplies rows for a list of address search results, showing each address's formatted text in a
 * reused row view. getView inflates a row only when no recycled view is offered, and keeps the
 * looked-up child views in a holder stored as the view's tag so recycled rows skip the lookups.
 * Tapping a row reports its position to the HourItemListener given at construction, always with
 * false as the third argument.
 */
package com.bridatro.live.weather.forecast.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.weather.HourItemListener;

import java.util.ArrayList;

public class AddressSearchAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private HourItemListener listener;

    public AddressSearchAdapter(Context context, ArrayList<Address> addresses, HourItemListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    /**
     * Caches the row's child views; one instance lives in the tag of each inflated row.
     */
    public class AddressViewHolder {
        TextView addressText;
        LinearLayout container;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AddressViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new AddressViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's layout parameters from the XML are not
            // resolved against the list.
            convertView = inflater.inflate(R.layout.item_search_location, null);
            viewHolder.addressText = convertView.findViewById(R.id.tv_info_location_search);
            viewHolder.container = convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AddressViewHolder) convertView.getTag();
        }

        final Address address = addresses.get(position);
        viewHolder.addressText.setText(address.getFormatted_address());

        // A new listener is set on every bind, so a recycled row reports its current position
        // rather than the one it was first built for.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position, false);
            }
        });
        return convertView;
    }
}
