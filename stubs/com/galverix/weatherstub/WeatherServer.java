// Stands in for the OpenWeatherMap current-weather service (api.openweathermap.org/data/2.5/weather)
// that weather/WeatherFetcher asks: a local HTTP server on 127.0.0.1 answering the same query form
// (q=<city>[,<country>] or lat=/lon=, units=metric|imperial|standard) from places.csv beside this
// file, with the JSON fields weather/model/Weather.fromJson reads. Unknown city: HTTP 404
// {"cod":"404","message":"city not found"}. Point the app at it with
// -Dglance.weather.url=http://127.0.0.1:<port>/data/2.5/weather?appid=
package com.galverix.weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    static final String PLACES_FILE = "stubs/com/galverix/weatherstub/places.csv";

    private final HttpServer server;
    private final List<String[]> places = new ArrayList<>();

    /** Starts at once on 127.0.0.1; port 0 takes a free port (see getPort). */
    public WeatherServer(int port) throws IOException {
        InputStream in = WeatherServer.class.getResourceAsStream("places.csv");
        if (in == null) in = new FileInputStream(PLACES_FILE);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) places.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the glance.weather.url system property. */
    public String url() {
        return "http://127.0.0.1:" + getPort() + "/data/2.5/weather?appid=";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            // appid is parsed like any other key but never checked, whereas OpenWeatherMap answers
            // 401 for a missing or invalid key.
            if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        String[] place = null;
        if (q.containsKey("q")) {
            String[] city = q.get("q").split(",");
            for (String[] p : places) {
                if (p[0].equalsIgnoreCase(city[0].trim()) && (city.length < 2 || p[1].equalsIgnoreCase(city[1].trim()))) {
                    place = p;
                    break;
                }
            }
            if (place == null) {
                answer(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
                return;
            }
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            try {
                // Any pair of numbers is accepted and the nearest listed place answers, whereas
                // OpenWeatherMap rejects a latitude outside −90 to 90 with 400.
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon")), best = Double.MAX_VALUE;
                for (String[] p : places) {
                    double d = distance(lat, lon, Double.parseDouble(p[2]), Double.parseDouble(p[3]));
                    if (d < best) {
                        best = d;
                        place = p;
                    }
                }
            } catch (NumberFormatException e) {
                answer(ex, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude\"}");
                return;
            }
        } else {
            answer(ex, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
            return;
        }
        String units = q.getOrDefault("units", "standard");
        String[] p = place;
        // The body carries only these fields. OpenWeatherMap's answer also has feels_like,
        // visibility, timezone and sunrise/sunset, none of which appear here. dt here is the time
        // of the request, not the time of a measurement.
        answer(ex, 200, String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},"
                        + "\"weather\":[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"base\":\"stations\",\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,"
                        + "\"pressure\":%s,\"humidity\":%s},\"wind\":{\"speed\":%.2f,\"deg\":%s},\"clouds\":{\"all\":%s},"
                        + "\"dt\":%d,\"sys\":{\"country\":\"%s\"},\"id\":%s,\"name\":\"%s\",\"cod\":200}",
                p[3], p[2], p[13], p[14], p[15], p[16],
                temp(p[5], units), temp(p[6], units), temp(p[7], units), p[9], p[8],
                Double.parseDouble(p[10]) * (units.equals("imperial") ? 2.23694 : 1), p[11], p[12],
                System.currentTimeMillis() / 1000, p[1], p[4], p[0]));
    }

    /** Celsius from the data file to the units asked: metric Celsius, imperial Fahrenheit, else Kelvin. */
    static double temp(String celsius, String units) {
        double c = Double.parseDouble(celsius);
        if (units.equals("metric")) return c;
        if (units.equals("imperial")) return c * 9 / 5 + 32;
        return c + 273.15;
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** java stubs/com/galverix/weatherstub/WeatherServer.java [port] (run from the project root). */
    public static void main(String[] args) throws IOException {
        WeatherServer s = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("weather stand-in on " + s.url());
    }
}
