// Stand-in for the weather relay server (relay.weather-service.example) and the services behind it (the IP
// lookup, Google geocoding, Dark Sky forecasts), which can't be had here. A small HTTP server on 127.0.0.1:
//   GET /api.php?param=<URL-safe Base64 of "version=1&type=N&app_id=...&request=<URL>">, replies the same way:
//     type 1: a new API key for the IP lookup;
//     type 4: Google geocode JSON for "address=" (the gazetteer cities whose names match) or "latlng=" (the
//             nearest city);
//     type 2 and 5: a Dark Sky forecast (us units) computed from the coordinates and the time, now or at the
//             given time.
//   GET /me?auth=<key>: the IP lookup, this machine's place (the city named at start) for a key it issued.
// Start: java -cp target/classes relay.WeatherRelay [port] [city]
package relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeatherRelay {
    /** One gazetteer line. */
    static class City {
        String name, region, country, code, zone;
        double lat, lng;
    }

    private final HttpServer server;
    private final List<City> cities = new ArrayList<>();
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final City home;

    public WeatherRelay(int port, String homeCity) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherRelay.class.getResourceAsStream("cities.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                String[] f = line.split(";");
                City city = new City();
                city.name = f[0];
                city.region = f[1];
                city.country = f[2];
                city.code = f[3];
                city.lat = Double.parseDouble(f[4]);
                city.lng = Double.parseDouble(f[5]);
                city.zone = f[6];
                cities.add(city);
            }
        }
        home = cities.stream().filter(c -> c.name.equalsIgnoreCase(homeCity)).findFirst().orElse(cities.get(0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api.php", this::relay);
        server.createContext("/me", this::ipLookup);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherRelay relay = new WeatherRelay(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "Paris");
        System.out.println("Weather relay on http://127.0.0.1:" + relay.getPort() + "/api.php");
    }

    private void relay(HttpExchange exchange) throws IOException {
        String query = param(exchange.getRequestURI().getRawQuery(), "param");
        String request = query == null ? "" : new String(Base64.getUrlDecoder().decode(query), StandardCharsets.UTF_8);
        int at = request.indexOf("&request=");
        String type = at < 0 ? "" : param(request.substring(0, at), "type");
        String url = at < 0 ? "" : request.substring(at + "&request=".length());
        String reply;
        if ("1".equals(type)) {
            reply = UUID.randomUUID().toString().replace("-", "");
            keys.add(reply);
        } else if ("4".equals(type)) {
            reply = geocode(url.substring(url.indexOf('?') + 1)).toString();
        } else if ("2".equals(type) || "5".equals(type)) {
            // Only the last path segment is read, so the Dark Sky key before it is never checked,
            // while Dark Sky refuses an unknown key.
            String[] point = url.substring(url.lastIndexOf('/') + 1).split(",");
            long time = point.length > 2 ? Long.parseLong(point[2]) : System.currentTimeMillis() / 1000;
            reply = forecast(Double.parseDouble(point[0]), Double.parseDouble(point[1]), time, point.length > 2).toString();
        } else {
            send(exchange, 400, "unknown request");
            return;
        }
        send(exchange, 200, Base64.getUrlEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8)));
    }

    private void ipLookup(HttpExchange exchange) throws IOException {
        if (!keys.contains(String.valueOf(param(exchange.getRequestURI().getRawQuery(), "auth")))) {
            send(exchange, 401, "{\"error\":\"Invalid API key\"}");
            return;
        }
        JsonObject place = new JsonObject();
        place.addProperty("ip_address", "127.0.0.1");
        // Every issued key gets the same home city read at start, whereas a real IP lookup places
        // the address the request comes from.
        place.addProperty("city", home.name);
        place.addProperty("region", home.region);
        place.addProperty("country", home.country);
        place.addProperty("country_code", home.code);
        place.addProperty("latitude", home.lat);
        place.addProperty("longitude", home.lng);
        place.addProperty("timezone", home.zone);
        send(exchange, 200, place.toString());
    }

    /** Google geocode JSON: cities whose names contain the address, or the one nearest to latlng. */
    JsonObject geocode(String query) {
        // Addresses match by a case-insensitive substring test on "name, country" over the
        // gazetteer, and latlng always yields just the nearest city by flat degree distance;
        // Google's geocoder resolves any address or point.
        List<City> found = new ArrayList<>();
        String address = param(query, "address");
        String latlng = param(query, "latlng");
        if (address != null) {
            String name = address.toLowerCase().trim();
            for (City city : cities) {
                if (!name.isEmpty() && (city.name + ", " + city.country).toLowerCase().contains(name)) found.add(city);
            }
        } else if (latlng != null) {
            String[] point = latlng.split(",");
            found.add(nearest(Double.parseDouble(point[0]), Double.parseDouble(point[1])));
        }
        JsonArray results = new JsonArray();
        for (City city : found) {
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", city.name + ", " + city.country);
            JsonArray components = new JsonArray();
            components.add(component(city.name, city.name, "locality"));
            components.add(component(city.region, city.region, "administrative_area_level_1"));
            components.add(component(city.country, city.code, "country"));
            result.add("address_components", components);
            JsonObject location = new JsonObject();
            location.addProperty("lat", city.lat);
            location.addProperty("lng", city.lng);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return reply;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        component.add("types", types);
        return component;
    }

    City nearest(double lat, double lng) {
        City best = cities.get(0);
        for (City city : cities) {
            if (Math.hypot(city.lat - lat, city.lng - lng) < Math.hypot(best.lat - lat, best.lng - lng)) best = city;
        }
        return best;
    }

    /**
     * A Dark Sky forecast at a point: now, or at a past or future time (time machine: that day only).
     * Temperature follows latitude, season and hour; clouds and rain come from a smooth function of place
     * and time, so every place and hour has its own weather.
     */
    JsonObject forecast(double lat, double lng, long time, boolean timeMachine) {
        ZoneId zone = ZoneId.of(nearest(lat, lng).zone);
        ZonedDateTime now = Instant.ofEpochSecond(time).atZone(zone);
        JsonObject reply = new JsonObject();
        reply.addProperty("latitude", lat);
        reply.addProperty("longitude", lng);
        reply.addProperty("timezone", zone.getId());
        reply.addProperty("offset", now.getOffset().getTotalSeconds() / 3600.0);
        reply.add("currently", point(lat, lng, now));
        ZonedDateTime hour = timeMachine ? now.truncatedTo(ChronoUnit.DAYS) : now.truncatedTo(ChronoUnit.HOURS);
        JsonArray hours = new JsonArray();
        for (int i = 0; i < (timeMachine ? 24 : 48); i++) hours.add(point(lat, lng, hour.plusHours(i)));
        reply.add("hourly", block(hours));
        JsonArray days = new JsonArray();
        ZonedDateTime day = now.truncatedTo(ChronoUnit.DAYS);
        for (int i = 0; i < (timeMachine ? 1 : 8); i++) days.add(day(lat, lng, day.plusDays(i)));
        reply.add("daily", block(days));
        JsonObject flags = new JsonObject();
        // Always us units, whatever the request asks; Dark Sky converts to si, ca, uk2 or auto
        // when asked.
        flags.addProperty("units", "us");
        reply.add("flags", flags);
        return reply;
    }

    private static JsonObject block(JsonArray data) {
        JsonObject block = new JsonObject();
        // Summary and icon are copied from the block's first entry, whereas Dark Sky writes one
        // summary for the whole span.
        JsonObject first = data.get(0).getAsJsonObject();
        block.addProperty("summary", first.get("summary").getAsString());
        block.addProperty("icon", first.get("icon").getAsString());
        block.add("data", data);
        return block;
    }

    /** °F at a place and time: warmer near the equator, in summer and in the afternoon. */
    static double temperature(double lat, ZonedDateTime t) {
        double season = Math.cos(2 * Math.PI * (t.getDayOfYear() - 15) / 365.0) * (lat >= 0 ? -1 : 1);
        double hour = t.getHour() + t.getMinute() / 60.0;
        // Synthetic rather than forecast as by Dark Sky: at latitude 0 and 15:00 the latitude
        // terms vanish, so 28 + 4 = 32 °C, returned as 89.6 °F.
        double celsius = 28 - 0.38 * Math.abs(lat) + 0.2 * Math.abs(lat) * season + 4 * Math.cos(2 * Math.PI * (hour - 15) / 24);
        return celsius * 9 / 5 + 32;
    }

    static double cloudCover(double lat, double lng, ZonedDateTime t) {
        double hours = t.toEpochSecond() / 3600.0;
        double value = 0.5 + 0.35 * Math.sin(lat * 1.7 + lng * 0.9 + hours / 9) + 0.15 * Math.sin(lng * 2.3 + hours / 4);
        return Math.round(Math.max(0, Math.min(1, value)) * 100) / 100.0;
    }

    /** Sunrise and sunset in epoch seconds on the day of t, from the sun's declination. */
    static long[] sunTimes(double lat, double lng, ZonedDateTime t) {
        double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + t.getDayOfYear()) / 365.0);
        double cos = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15;
        // Solar noon is the date's 12:00 UTC moved 4 minutes per degree of longitude (11:00 UTC at
        // 15° east), with no equation-of-time or refraction correction; near the poles the clamp
        // gives 24 or 0 hours of daylight.
        long noon = t.truncatedTo(ChronoUnit.DAYS).withZoneSameLocal(ZoneId.of("UTC")).toEpochSecond() + Math.round((12 - lng / 15) * 3600);
        return new long[]{noon - Math.round(halfDay * 3600), noon + Math.round(halfDay * 3600)};
    }

    private static JsonObject point(double lat, double lng, ZonedDateTime t) {
        double temperature = temperature(lat, t);
        double clouds = cloudCover(lat, lng, t);
        // Rain chance comes from cloud cover alone: 0 up to 0.65, then rising 2.5 per unit, so
        // cover 0.85 gives 0.5, the least that describe counts as precipitation.
        double precipProbability = Math.round(Math.max(0, Math.min(1, (clouds - 0.65) * 2.5)) * 100) / 100.0;
        double wind = Math.round((4 + 12 * Math.abs(Math.sin(lat + lng + t.toEpochSecond() / 20000.0))) * 10) / 10.0;
        long[] sun = sunTimes(lat, lng, t);
        boolean day = t.toEpochSecond() >= sun[0] && t.toEpochSecond() < sun[1];
        JsonObject point = new JsonObject();
        point.addProperty("time", t.toEpochSecond());
        describe(point, clouds, precipProbability, temperature, wind, day);
        point.addProperty("precipIntensity", precipProbability > 0.3 ? Math.round(precipProbability * 800) / 10000.0 : 0);
        point.addProperty("precipProbability", precipProbability);
        point.addProperty("temperature", Math.round(temperature * 100) / 100.0);
        point.addProperty("apparentTemperature", Math.round((temperature - wind * 0.2) * 100) / 100.0);
        double humidity = Math.round((0.45 + 0.5 * clouds) * 100) / 100.0;
        point.addProperty("dewPoint", Math.round((temperature - (1 - humidity) * 36) * 100) / 100.0);
        point.addProperty("humidity", humidity);
        point.addProperty("pressure", Math.round((1013 - 18 * (clouds - 0.5)) * 10) / 10.0);
        point.addProperty("windSpeed", wind);
        point.addProperty("windBearing", (int) ((lng * 7 + t.toEpochSecond() / 3600) % 360 + 360) % 360);
        point.addProperty("cloudCover", clouds);
        point.addProperty("uvIndex", day ? (int) Math.round(9 * (1 - clouds) * Math.cos(Math.toRadians(lat))) : 0);
        return point;
    }

    private static JsonObject day(double lat, double lng, ZonedDateTime midnight) {
        // A day takes the 13:00 hour's conditions, so it also carries temperature and
        // apparentTemperature, which Dark Sky leaves off daily data; lows and highs are read at
        // 03:00 and 15:00.
        JsonObject day = point(lat, lng, midnight.plusHours(13));
        long[] sun = sunTimes(lat, lng, midnight);
        day.addProperty("time", midnight.toEpochSecond());
        day.addProperty("sunriseTime", sun[0]);
        day.addProperty("sunsetTime", sun[1]);
        day.addProperty("temperatureMin", Math.round(temperature(lat, midnight.plusHours(3)) * 100) / 100.0);
        day.addProperty("temperatureMax", Math.round(temperature(lat, midnight.plusHours(15)) * 100) / 100.0);
        day.addProperty("apparentTemperatureMax", Math.round((temperature(lat, midnight.plusHours(15)) - 2) * 100) / 100.0);
        return day;
    }

    /** Dark Sky's icon and summary for the computed clouds, rain chance, temperature and wind. */
    private static void describe(JsonObject point, double clouds, double precipProbability, double temperature, double wind, boolean day) {
        String icon, summary;
        if (precipProbability >= 0.5) {
            icon = temperature < 30 ? "snow" : temperature < 34 ? "sleet" : "rain";
            summary = temperature < 30 ? "Snow" : temperature < 34 ? "Sleet" : "Rain";
            point.addProperty("precipType", temperature < 30 ? "snow" : temperature < 34 ? "sleet" : "rain");
        } else if (wind > 15) {
            icon = "wind";
            summary = "Windy";
        } else if (clouds > 0.8) {
            icon = "cloudy";
            summary = "Overcast";
        } else if (clouds > 0.4) {
            icon = day ? "partly-cloudy-day" : "partly-cloudy-night";
            summary = "Partly Cloudy";
        } else {
            icon = day ? "clear-day" : "clear-night";
            summary = "Clear";
        }
        point.addProperty("summary", summary);
        point.addProperty("icon", icon);
    }

    static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
