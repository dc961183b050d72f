package com.galverix.glance.weather.model;

import android.graphics.drawable.Drawable;

/**
 * Weather condition: id, main, description and icon code.
 * 
 */
public class WeatherCondition {
	/**
	 * The condition id
	 */
	public int id;

    /**
     * The condition type
     */
    public String main;

    /**
     * The condition description
     */
    public String description;
    
    /**
     * The icon code 
     */
    public String icon;
    
    /*
     * The drawable resource 
     */
    public Drawable drawable;
}
