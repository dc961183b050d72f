/*
 * Holds the location's longitude and latitude filled in by Weather.fromJson.
 */
package com.galverix.glance.weather.model;

public class Coord {
    /**
     * location longitude
     */
    public double lon;

    /**
     * location latitude
     */
    public double lat;
}
