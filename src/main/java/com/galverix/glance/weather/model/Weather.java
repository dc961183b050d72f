/*
 * Parses a current-weather JSON response from the OpenWeatherMap service into one object of nested
 * model classes, each created empty when a Weather is constructed.
 */
package com.galverix.glance.weather.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
    /**
     * Coordinates of the location
     */
    public Coord coord = new Coord();

    /**
     * Weather condition identifier and icon
     */
    public WeatherCondition weather = new WeatherCondition();

    /**
     * Main values like temperature and humidity
     */
    public Main main = new Main();

    /**
     * Wind speed and direction
     */
    public Wind wind = new Wind();

    /**
     * Cloudiness percentage
     */
    public Clouds clouds = new Clouds();

    /**
     * City Id
     */
    String cityId;

    /**
     * City name
     */
    public String cityName;

    /**
     * Response code copied from the cod key.
     */
    public String cod;

    /**
     * Every key read here is required: a missing one throws JSONException, which fetchWeather
     * turns into a null result.
     */
    public static Weather fromJson(String json) throws JSONException {
        Weather weatherInfo = new Weather();
        // object corresponding to the complete response
        JSONObject jsonObj = new JSONObject(json);

        // coord information
        JSONObject coord = new JSONObject(jsonObj.getString("coord"));
        // getString returns the nested object's JSON text, which is parsed again into its own
        // JSONObject.
        weatherInfo.coord.lon = coord.getDouble("lon");
        weatherInfo.coord.lat = coord.getDouble("lat");

        // weather information
        JSONArray weather = jsonObj.getJSONArray("weather");
        // Only the first condition in the weather array is kept; an empty array throws.
        JSONObject jsonWeather = weather.getJSONObject(0);
        // The id selects the localized description resource in WeatherFetcher, and the icon code
        // selects the drawable in WeatherDisplay.
        weatherInfo.weather.id = jsonWeather.getInt("id");
        weatherInfo.weather.main = jsonWeather.getString("main");
        weatherInfo.weather.description = jsonWeather.getString("description");
        weatherInfo.weather.icon = jsonWeather.getString("icon");

        // main information
        JSONObject main = new JSONObject(jsonObj.getString("main"));
        weatherInfo.main.humidity = main.getInt("humidity");
        weatherInfo.main.pressure = main.getInt("pressure");
        weatherInfo.main.tempMax = main.getDouble("temp_max");
        weatherInfo.main.tempMin = main.getDouble("temp_min");
        weatherInfo.main.temp = main.getDouble("temp");

        // wind information
        JSONObject wind = new JSONObject(jsonObj.getString("wind"));
        weatherInfo.wind.speed = wind.getDouble("speed");
        weatherInfo.wind.deg = wind.getDouble("deg");

        // clouds information
        JSONObject clouds = new JSONObject(jsonObj.getString("clouds"));
        weatherInfo.clouds.cloudiness = clouds.getInt("all");

        // other information
        weatherInfo.cityId = jsonObj.getString("id");
        weatherInfo.cityName = jsonObj.getString("name");
        // getString coerces a numeric cod to its decimal text.
        weatherInfo.cod = jsonObj.getString("cod");

        return weatherInfo;
    }

    @Override
    public String toString() {
        // Coord, WeatherCondition, Main, Wind and Clouds don't override toString, so those parts
        // print as default object identities.
        return "Weather [coord=" + coord + ", weather=" + weather + ", main=" + main + ", wind=" + wind + ", clouds=" + clouds + ", id=" + cityId + ", name=" + cityName + "]";
    }
}
