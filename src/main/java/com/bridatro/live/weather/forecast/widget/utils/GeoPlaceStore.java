/*
 * Keeps geocoded places and city lists for later lookup. Saved places live as one JSON object in
 * the "GEO_PLACES" shared preference, keyed by "latitude,longitude" text. savePlace adds an entry
 * in the background while loadPlace reads synchronously, so a load right after a save may not see
 * the new entry yet. The insert methods parse delimited city records into model lists and hand
 * them to ApplicationModules. loadDefaultCities seeds local cities from an asset only when that
 * table is empty.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bridatro.live.weather.forecast.widget.database.ApplicationModules;
import com.bridatro.live.weather.forecast.widget.models.FamousCity;
import com.bridatro.live.weather.forecast.widget.models.GeoPlace;
import com.bridatro.live.weather.forecast.widget.models.LocalCity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeoPlaceStore {


    /**
     * Saves run one at a time, so none overwrites another. The first save for a
     * "latitude,longitude" key wins; later saves for the same key are ignored.
     */
    public static void savePlace(final Context context, final GeoPlace place) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String place_data = SharedPreference.getString(context, "GEO_PLACES", "{}");
                try {
                    JSONObject json = new JSONObject(place_data);
                    StringBuilder key = new StringBuilder();
                    key.append(place.latitude);
                    key.append(",");
                    key.append(place.longitude);
                    // The key is the text of the coordinates joined by a comma, and loadPlace must
                    // build identical text: "21.0285" and "21.02850" are different keys.
                    if (!json.has(key.toString().trim())) {
                        // The place goes through Gson to JSON text and back into a JSONObject, so
                        // it nests as an object rather than as a quoted string.
                        String gson_data = new Gson().toJson(place);
                        JSONObject gson_object = new JSONObject(gson_data);

                        DebugLog.loge("Save Place:\n" + gson_object.toString());

                        json.put(key.toString().trim(), gson_object);
                        // The whole map is rewritten each time, and it grows with every distinct
                        // coordinate saved.
                        SharedPreference.setString(context, "GEO_PLACES", json.toString());
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static void insertFamousCities(Context context, String raw_json) {
        try {
            DebugLog.logd("insertFamousCities: \n" + raw_json);
            if (context == null || raw_json == null || raw_json.isEmpty()) {
                return;
            }

            // Records are separated by the literal token "[dev]", with the brackets escaped for
            // the regex, and fields by ";". Field 0 is ignored; fields 1 to 4 are country, city,
            // latitude and longitude, each with double quotes stripped.
            String[] split = raw_json.split("\\[dev\\]");
            List<FamousCity> cities = new ArrayList<>();
            for (int i = 0; i < split.length; i++) {
                try {
                    String[] city_data = split[i].split("\\;");

                    String country = city_data[1].replaceAll("\"", "");
                    String city = city_data[2].replaceAll("\"", "");

                    String address = city + ", " + country;
                    // For a record 0;"Spain";"Madrid";"40.4";"-3.7" this yields address "Madrid,
                    // Spain", latitude 40.4 and longitude -3.7.
                    double latitude = Double.parseDouble(city_data[3].replaceAll("\"", ""));
                    double longitude = Double.parseDouble(city_data[4].replaceAll("\"", ""));

                    // When city and country match, for example both "Monaco", the address is just
                    // the country.
                    if (city.equals(country)) {
                        address = country;
                    }

                    FamousCity famousCity = new FamousCity();
                    famousCity.address_name = address;
                    famousCity.search_name = WeatherUtils.toSearchName(address);
                    famousCity.city_name = city;
                    famousCity.country_name = country;
                    famousCity.latitude = latitude;
                    famousCity.longitude = longitude;

                    cities.add(famousCity);
                } catch (NumberFormatException exception) {
                    DebugLog.loge(exception);
                }
            }

            ApplicationModules.getInstance()
                    .insertFamousCity(context, cities);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public static void insertLocalCities(Context context, String raw_json) {
        try {
            if (context == null || raw_json == null || raw_json.isEmpty()) {
                return;
            }

            // Uses the same record format as insertFamousCities, but the address always keeps both
            // parts, even when city equals country.
            String[] split = raw_json.split("\\[dev\\]");
            List<LocalCity> cities = new ArrayList<>();
            for (int i = 0; i < split.length; i++) {
                try {
                    String[] city_data = split[i].split("\\;");

                    String country = city_data[1].replaceAll("\"", "");
                    String city = city_data[2].replaceAll("\"", "");

                    String address = city + ", " + country;
                    double latitude = Double.parseDouble(city_data[3].replaceAll("\"", ""));
                    double longitude = Double.parseDouble(city_data[4].replaceAll("\"", ""));

                    LocalCity localCity = new LocalCity();
                    localCity.address_name = address;
                    localCity.search_name = WeatherUtils.toSearchName(address);
                    localCity.city_name = city;
                    localCity.country_name = country;
                    localCity.latitude = latitude;
                    localCity.longitude = longitude;

                    cities.add(localCity);
                } catch (NumberFormatException exception) {
                    DebugLog.loge(exception);
                }
            }
            ApplicationModules.getInstance()
                    .insertLocalCities(context, cities);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public static GeoPlace loadPlace(Context context, String latitude, String longitude) {
        StringBuilder key = new StringBuilder();
        String place_data = SharedPreference.getString(context, "GEO_PLACES", "{}");

        key.append(latitude);
        key.append(",");
        key.append(longitude);

        try {
            JSONObject json = new JSONObject(place_data);
            if (json.has(key.toString().trim())) {
                JSONObject gson_object = json.getJSONObject(key.toString().trim());

                Type type = new TypeToken<GeoPlace>() {
                }.getType();
                GeoPlace place = new Gson().fromJson(String.valueOf(gson_object), type);

                DebugLog.loge("Get Place:\n" + gson_object);

                return place;
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        // Returns null when the key is missing, the stored JSON cannot be parsed, or Gson fails.
        return null;

    }

    public static void loadDefaultCities(Context context, String country_name) {
        try {

            if (context == null || country_name == null || country_name.isEmpty()) {
                return;
            }

            // The country must appear in CountryList, compared ignoring case; the asset is then
            // read under the name as passed in, not under the list's spelling.
            for (int i = 0; i < CountryList.countries.length; i++) {
                if (CountryList.countries[i].equalsIgnoreCase(country_name)) {

                    List<LocalCity> list = ApplicationModules.getInstance()
                            .getLocalCities(context);

                    // Any existing local city stops the call, so seeding runs only into an empty
                    // table.
                    if (list != null && !list.isEmpty()) {
                        return;
                    }
                    String data = WeatherUtils.readAssetFile(context, country_name);
                    insertLocalCities(context, data);

                    break;
                }
            }

        } catch (Exception error) {
            DebugLog.loge(error);
        }
    }
}
