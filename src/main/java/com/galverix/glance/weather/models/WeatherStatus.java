/*
 * The condition from the first "weather" array entry, plus optional icon bytes and a decoded
 * image.
 */
package com.galverix.glance.weather.models;

import android.graphics.drawable.Drawable;

public class WeatherStatus {
    public int id;
    public String main;
    public String description;
    public String icon;
    public byte[] iconImg;

    public Drawable image;
}
