/*
 * Binds each RadarType to a grid cell showing its title and icon, and drives the highlight from
 * one selected type key. A cell whose type equals selectedType, ignoring case, gets the active
 * icon, the active background and black text; every other cell gets the plain icon and background
 * with white text. A tap on a cell passes its item to the DropMenuListener, and setSelectedType
 * rebinds every cell so the highlight follows the new key.
 */
package com.bridatro.live.weather.forecast.widget.activities.radar.menuadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.activities.radar.dropmenu.DropMenuListener;
import com.bridatro.live.weather.forecast.widget.models.radar.RadarType;

import java.util.List;

public class DropMenuAdapter extends RecyclerView.Adapter<DropMenuAdapter.DropMenuViewHolder> {



    /**
     * Held by reference, so changes made to the caller's list show here once the adapter is
     * notified.
     */
    private List<RadarType> types;
    private DropMenuListener listener;
    private String selectedType;
    private Context context;
    public DropMenuAdapter(Context context, List<RadarType> types, DropMenuListener listener,String selectedType) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }


    @Override
    public int getItemCount() {
        return types.size();
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // A full refresh is used because both the old and the new highlighted cells must rebind.
        notifyDataSetChanged();
    }

    @Override
    public DropMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new DropMenuViewHolder(view);
    }



    @Override
    public void onBindViewHolder(DropMenuViewHolder holder, int position) {

        final RadarType radarType = types.get(position);

        holder.titleView.setText(radarType.title);

        // Highlight the currently selected radar type
        if (radarType.type.equalsIgnoreCase(selectedType))
        {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        }
        else
        {
            holder.iconView.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        // Set on every bind, so a recycled holder reports the item it now shows rather than an
        // earlier one.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // All cells share one layout, so a single view type is returned.
        return 0;
    }




    public class DropMenuViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public DropMenuViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_type_map_radar);
            iconView = itemView.findViewById(R.id.iv_type_map_radar);
            container = itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
