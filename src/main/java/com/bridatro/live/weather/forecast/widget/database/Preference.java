/*
 * Keeps the saved places as one Gson list under KEY_ADDRESS_LIST through PreferenceHelper. Every
 * change loads the list, edits it and writes the whole list back.
 */
package com.bridatro.live.weather.forecast.widget.database;

import android.content.Context;

import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The places the user saved, in the order they were added (without the current location or the ad
 * page).
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    public static ArrayList<Address> getAddressList(Context context) {
        @SuppressWarnings("unchecked")
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // A missing key gives an empty list, so callers never get null.
        return addresses == null ? new ArrayList<>() : addresses;
    }

    public static void addDataBase(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        // Appended without checking for an equal place, so the same place can be stored twice.
        addresses.add(address);
        save(context, addresses);
    }

    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        // Only the first place whose formatted address matches is removed. The list is written
        // back even when nothing matched.
        for (int i = 0; i < addresses.size(); i++) {
            if (formattedAddress.equals(addresses.get(i).getFormatted_address())) {
                addresses.remove(i);
                break;
            }
        }
        save(context, addresses);
    }

    public static void removeDataBase(Context context, int index) {
        ArrayList<Address> addresses = getAddressList(context);
        // An index outside the list changes nothing and skips the write.
        if (index >= 0 && index < addresses.size()) {
            addresses.remove(index);
            save(context, addresses);
        }
    }

    private static void save(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
