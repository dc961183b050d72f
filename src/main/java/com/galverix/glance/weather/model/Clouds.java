/*
 * Holds the cloudiness percentage read from the all key by Weather.fromJson.
 */
package com.galverix.glance.weather.model;

/**
 * {"clouds": {"all": 90}
 * 
 */
public class Clouds {
    public int cloudiness;
}
