package com.galverix.glance.weather.model;

/**
 * Main values: temperature, pressure and humidity.
 * 
 */
public class Main {
    /**
     * Atmospheric pressure
     */
    public int pressure;

    /**
     * Humidity
     */
    public int humidity;

    /**
     * Maximum temperature
     */
    public double tempMax;

    /**
     * Minimum temperature
     */
    public double tempMin;

    /**
     * Actual temperature
     */
    public double temp;
}
