/*
 * Cloud cover, read from the "clouds.all" field of a weather response.
 */
package com.galverix.glance.weather.models;

public class Clouds {
    public int all;
}
