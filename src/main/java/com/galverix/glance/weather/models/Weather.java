/*
 * Holds one current-weather response and builds it from JSON text. parseJSON reads the coord
 * object, the first weather entry, and the main, wind and clouds objects, plus the top-level id,
 * name and cod, into the sub-objects of a fresh Weather. Any missing key or wrong type throws
 * JSONException, which readFromJson turns into a null result.
 */
package com.galverix.glance.weather.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {

    public String code;
    /**
     * Package-private; holds the response's top-level "id" as a string.
     */
    String id;
    public Coord coord = new Coord();
    public WeatherStatus weather = new WeatherStatus();
    public Main main = new Main();
    public Wind wind = new Wind();
    public Clouds clouds = new Clouds();
    public String name;

    @Override
    public String toString() {
        return "Weather [coord=" + coord + ", weather=" + weather + ", main="
                + main + ", wind=" + wind + ", clouds=" + clouds + ", id=" + id
                + ", name=" + name + "]";
    }

    public static Weather parseJSON(String jsonStr) throws JSONException {

        Weather w = new Weather();
        JSONObject json = new JSONObject(jsonStr);
        // Each nested object is parsed again from its string form; getString on an object value
        // returns its JSON text.
        JSONObject jo = new JSONObject(json.getString("coord"));
        w.coord.lon = jo.getDouble("lon");
        w.coord.lat = jo.getDouble("lat");

        JSONArray weatherArray = json.getJSONArray("weather");
        // Only the first condition is used; an empty array throws.
        JSONObject weatherJson = weatherArray.getJSONObject(0);
        w.weather.id = weatherJson.getInt("id");
        w.weather.main = weatherJson.getString("main");
        w.weather.description = weatherJson.getString("description");
        w.weather.icon = weatherJson.getString("icon");

        jo = new JSONObject(json.getString("main"));
        w.main.humidity = jo.getInt("humidity");
        w.main.pressure = jo.getInt("pressure");
        w.main.tempMax = jo.getDouble("temp_max");
        w.main.tempMin = jo.getDouble("temp_min");
        w.main.temp = jo.getDouble("temp");

        jo = new JSONObject(json.getString("wind"));
        w.wind.speed = jo.getDouble("speed");
        w.wind.deg = jo.getDouble("deg");

        jo = new JSONObject(json.getString("clouds"));
        w.clouds.all = jo.getInt("all");

        w.id = json.getString("id");
        w.name = json.getString("name");
        // "cod" is stored as text even when the server sends a number.
        w.code = json.getString("cod");

        return w;
    }

}
