/*
 * Shows the saved locations as a list that works in two modes. In normal mode each row has a
 * delete button, and a tap reports the row position to the HourItemListener. In selection mode the
 * button is hidden, and taps toggle the row's formatted address in a selection list, highlighting
 * selected rows. Deletion goes through a confirmation dialog, which removes either the single row
 * or every selected address from storage through Preference and then tells the
 * OnDataChangeListener. The selection is keyed by formatted address text, not by position.
 */
package com.bridatro.live.weather.forecast.widget.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatro.live.weather.forecast.widget.R;
import com.bridatro.live.weather.forecast.widget.database.Preference;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.weather.HourItemListener;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {

    private Context context;
    /**
     * The initial empty list is replaced by the constructor's argument, which the adapter then
     * edits in place when a single row is deleted.
     */
    private ArrayList<Address> addresses = new ArrayList<Address>();
    private boolean selectionMode = false;
    /**
     * Shared by reference: getSelectedAddresses returns this live list, and setSelectedAddresses
     * swaps in the caller's own list.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private HourItemListener listener;
    private OnDataChangeListener changeListener;

    public LocationListAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode,
            HourItemListener listener, OnDataChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.listener = listener;
        this.changeListener = changeListener;
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = itemView.findViewById(R.id.ivDelete);
            container = itemView.findViewById(R.id.ll_my_location);
        }
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    /**
     * Removes each selected address from storage by its text, empties the selection and notifies
     * the listener; this adapter's own address list is left as it is.
     */
    private void deleteSelected() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        changeListener.onDataChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    /**
     * Storage is addressed by the same index as the in-memory list, so the row is removed from
     * both at that position.
     */
    private void deleteAddress(int position) {
        addresses.remove(position);
        Preference.removeDataBase(context,position);

        // Notifying the following range rebinds the rows after the removed one, so their click
        // listeners pick up their new, lower positions. For example, deleting position 2 of 5
        // rebinds the rows that move from 3 and 4 to 2 and 3.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, addresses.size());
        changeListener.onDataChanged();
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Switching mode in either direction drops the current selection, including a list handed in
     * through setSelectedAddresses.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, final int position) {
        // Reset first because holders are recycled; otherwise a row could keep the highlight of a
        // selected address it showed before.
        holder.container.setBackgroundColor(Color.TRANSPARENT);
        if (selectionMode) {
            holder.deleteButton.setVisibility(View.GONE);
            // Matching is by formatted address, so two rows with the same text highlight together.
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(addresses.get(position).getFormatted_address());
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(position);
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at tap time rather than at bind time; every mode change also
                // rebinds all rows.
                if (selectionMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    listener.onItemClick(v, position, false);
                }
            }
        });
    }

    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        // Rebinds every row so the highlight follows the new selection.
        notifyDataSetChanged();
    }

    /**
     * In selection mode the row's delete button is hidden, and a confirmed delete removes the
     * whole selection while position is ignored.
     */
    public void confirmDelete(final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.dialog_delete_address);
        alert.setMessage(R.string.dialog_msg_delete_address);
        alert.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (selectionMode) {
                    deleteSelected();
                } else {
                    deleteAddress(position);
                }
            }
        });
        // Cancel does nothing beyond closing the dialog.
        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
    }

    /**
     * Called after each deletion, once storage has been updated.
     */
    public interface OnDataChangeListener {
        void onDataChanged();
    }
}
