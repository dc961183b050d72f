/*
 * Wind speed and direction in degrees, from the response's "wind" object.
 */
package com.galverix.glance.weather.models;

public class Wind {
    public double speed;
    public double deg;
}
