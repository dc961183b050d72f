/*
 * Coordinates of a result, filled from the response's "coord" object.
 */
package com.galverix.glance.weather.models;

public class Coord {
    public double lon;
    public double lat;
}
