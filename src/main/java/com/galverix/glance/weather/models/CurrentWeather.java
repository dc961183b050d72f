/*
 * Adds the current temperature to WeatherForecast; location, timestamp, description, temperature
 * range, icon and coordinates all live in the superclass.
 */
package com.galverix.glance.weather.models;

public class CurrentWeather extends WeatherForecast {
    private float mTemperature;

    public CurrentWeather() {
    }

    public CurrentWeather(String locationName, long timestamp, String description,
                          float temperature, float minimumTemperature, float maximumTemperature, String _icon, double _lat, double _lon) {
        super(locationName, timestamp, description, minimumTemperature, maximumTemperature, _icon, _lat, _lon);
        setmTemperature(temperature);
    }

    /**
     * Alias for getmTemperature; it is 0 unless set through the full constructor or
     * setmTemperature.
     */
    public float getTemperature() {
        return getmTemperature();
    }

    public float getmTemperature() {
        return mTemperature;
    }

    public void setmTemperature(float mTemperature) {
        this.mTemperature = mTemperature;
    }

}
