/*
 * Reads and writes the app's cached data through one Gson instance, each kind under its own
 * SharedPreferences file and key. read returns null for a missing key, and readList turns that
 * into an empty list. Writes serialize the whole value and go through apply, so saving a list or
 * map replaces what was there. searchLocal runs on its own thread, merges cached server results
 * with the two bundled city lists, and replies on the main looper. The static methods build the
 * place list from settings kept through PreferenceHelper and Preference.
 */
package com.bridatro.live.weather.forecast.widget.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bridatro.live.weather.forecast.widget.models.FamousCity;
import com.bridatro.live.weather.forecast.widget.models.LocalCity;
import com.bridatro.live.weather.forecast.widget.models.location.Address;
import com.bridatro.live.weather.forecast.widget.models.location.Geometry;
import com.bridatro.live.weather.forecast.widget.models.location.Location;
import com.bridatro.live.weather.forecast.widget.models.search.SearchAddress;
import com.bridatro.live.weather.forecast.widget.models.search.SearchAddressEntity;
import com.bridatro.live.weather.forecast.widget.models.weather.WeatherEntity;
import com.bridatro.live.weather.forecast.widget.utils.WeatherUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's stored data: the places shown, the weather cache keyed by "lat,lng", the hourly cache
 * keyed by the day's time, the bundled cities and earlier search results. Kept as Gson text in
 * SharedPreferences files.
 */
public class ApplicationModules {
    public static final int IS_NEED_UPDATE_CURRENT = 1;
    private static final String WEATHER_FILE = "weather_data";
    private static final String HOURLY_FILE = "hourly_weather_data";
    private static final String CITIES_FILE = "cities_data";
    /**
     * Created lazily by the synchronized getInstance, so all callers share one instance and its
     * Gson.
     */
    private static ApplicationModules instance;
    private final Gson gson = new Gson();

    public interface SearchLocalListener {
        void onSuccess(String searchedText, List<Address> addresses);
    }

    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The places shown: the current location first while KEY_CURRENT_LOCATION is on (without geometry
     * until it is known), then the saved places.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            // When the setting is on but no location has been saved yet, a placeholder with an
            // empty name and no geometry still takes the first slot. The saved places therefore
            // keep their positions when the location arrives.
            if (current == null) {
                current = new Address("", false);
                current.isCurrentAddress = true;
            }
            addresses.add(current);
        }
        addresses.addAll(Preference.getAddressList(context));
        return addresses;
    }

    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (address != null) {
            // Set on every read, so callers can tell this entry from saved places whatever was
            // stored.
            address.isCurrentAddress = true;
        }
        return address;
    }

    public static String getAddressId(Address address) {
        // Needs geometry, so the placeholder from getAddressList cannot be keyed here.
        Location location = address.getGeometry().getLocation();
        return WeatherUtils.formatLocationKey(location.getLat(), location.getLng());
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        return read(context, WEATHER_FILE, key, WeatherEntity.class);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weather) {
        write(context, WEATHER_FILE, key, weather);
    }

    public WeatherEntity getHourlyWeatherData(Context context, long time) {
        // The key is the decimal text of time, so time 86400 reads key "86400".
        // saveHourlyWeatherData has to write under the same text.
        return read(context, HOURLY_FILE, String.valueOf(time), WeatherEntity.class);
    }

    public void saveHourlyWeatherData(Context context, String id, WeatherEntity weather) {
        write(context, HOURLY_FILE, id, weather);
    }

    /** Drops the hourly days that ended more than a day ago. */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(HOURLY_FILE, Context.MODE_PRIVATE);
        // Keys are epoch seconds and the cutoff is now minus 172800 seconds (two days). At now =
        // 1,000,000 s, every key below 827,200 is dropped.
        long dayAgo = System.currentTimeMillis() / 1000 - 2 * 24 * 3600;
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            try {
                if (Long.parseLong(key) < dayAgo) {
                    editor.remove(key);
                }
            } catch (NumberFormatException e) {
                // A key that isn't a number cannot come from getHourlyWeatherData's String.valueOf
                // lookup, so it is dropped as well.
                editor.remove(key);
            }
        }
        // All removals are collected in one editor and applied together after the loop.
        editor.apply();
    }

    public List<FamousCity> getFamousCities(Context context) {
        return readList(context, "FAMOUS_CITIES", new TypeToken<List<FamousCity>>() {
        }.getType());
    }

    public void insertFamousCity(Context context, List<FamousCity> cities) {
        write(context, CITIES_FILE, "FAMOUS_CITIES", cities);
    }

    public List<LocalCity> getLocalCities(Context context) {
        return readList(context, "LOCAL_CITIES", new TypeToken<List<LocalCity>>() {
        }.getType());
    }

    public void insertLocalCities(Context context, List<LocalCity> cities) {
        write(context, CITIES_FILE, "LOCAL_CITIES", cities);
    }

    public void saveAddressSearched(Context context, SearchAddress searchAddress) {
        // Read-modify-write of the whole map. A search with the same key replaces the earlier one,
        // and the full map is written back.
        Map<String, SearchAddress> searched = getSearchedAddresses(context);
        searched.put(searchAddress.key, searchAddress);
        write(context, CITIES_FILE, "SEARCHED_ADDRESSES", searched);
    }

    /**
     * The bundled cities and earlier server results whose names contain the query, and every result
     * of an earlier server search for the same text, answered on the main thread.
     */
    public void searchLocal(final Context context, final String query, final SearchLocalListener listener) {
        // Preference reads and Gson parsing run off the caller's thread, and each call starts a
        // new thread. The reply carries the original query so the listener can match it to its
        // request.
        new Thread(() -> {
            String key = WeatherUtils.toSearchName(query);
            // Keyed by address_name. A later source with the same name replaces the value, but the
            // name keeps its first position, so a bundled city can replace a searched result in
            // place.
            Map<String, Address> found = new LinkedHashMap<>();
            // An empty normalized key skips all matching, yet an empty list is still posted.
            if (!key.isEmpty()) {
                for (SearchAddress searchAddress : getSearchedAddresses(context).values()) {
                    for (SearchAddressEntity entity : searchAddress.results) {
                        // A stored search whose key equals this key contributes all its results.
                        // Other searches contribute only results whose normalized name contains
                        // the key.
                        if (key.equals(searchAddress.key) || WeatherUtils.toSearchName(entity.address_name).contains(key)) {
                            found.put(entity.address_name, toAddress(entity.address_name, "", entity.latitude, entity.longitude));
                        }
                    }
                }
                for (FamousCity city : getFamousCities(context)) {
                    if (city.search_name.contains(key)) {
                        found.put(city.address_name, toAddress(city.address_name, city.country_name, city.latitude, city.longitude));
                    }
                }
                for (LocalCity city : getLocalCities(context)) {
                    if (city.search_name.contains(key)) {
                        found.put(city.address_name, toAddress(city.address_name, city.country_name, city.latitude, city.longitude));
                    }
                }
            }
            List<Address> addresses = new ArrayList<>(found.values());
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(query, addresses));
        }).start();
    }

    private Map<String, SearchAddress> getSearchedAddresses(Context context) {
        Map<String, SearchAddress> searched = read(context, CITIES_FILE, "SEARCHED_ADDRESSES",
                new TypeToken<LinkedHashMap<String, SearchAddress>>() {
                }.getType());
        // A missing entry gives a fresh map, so saveAddressSearched can always put into it.
        return searched == null ? new LinkedHashMap<>() : searched;
    }

    private static Address toAddress(String name, String country, double lat, double lng) {
        // Bundled cities pass their country, while searched results pass an empty one.
        Address address = new Address(name, false);
        address.country = country;
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private <T> List<T> readList(Context context, String key, Type type) {
        List<T> list = read(context, CITIES_FILE, key, type);
        return list == null ? new ArrayList<>() : list;
    }

    private <T> T read(Context context, String file, String key, Type type) {
        String json = context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
        // Null when the key is absent, otherwise the parsed value of the requested type.
        return json == null ? null : gson.fromJson(json, type);
    }

    private void write(Context context, String file, String key, Object value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, gson.toJson(value)).apply();
    }
}
