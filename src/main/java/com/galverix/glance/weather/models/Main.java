/*
 * Temperature, pressure and humidity from the response's "main" object; temp_min and temp_max map
 * to tempMin and tempMax.
 */
package com.galverix.glance.weather.models;

public class Main {
    public double temp;
    public int pressure;
    public int humidity;
    public double tempMin;
    public double tempMax;
}
