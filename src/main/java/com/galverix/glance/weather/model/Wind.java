/*
 * Holds wind speed and direction in degrees filled in by Weather.fromJson.
 */
package com.galverix.glance.weather.model;

public class Wind {
    /**
     * Wind speed
     */
    public double speed;

    /**
     * Wind direction in degrees
     */
    public double deg;
}
