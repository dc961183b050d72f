package com.galverix.glance.zone;

import java.util.Date;

/**
 * Filled from calendar events by CalendarReader. ZoneInfoTask shows sunrise and sunset as the
 * start and end of a time range, and region as the secondary line.
 */
public class ZoneInfo {
    private String name;
    private String shortName;
    private String country;
    private String region;
    private Date sunrise;
    private Date sunset;
    private String timeZoneId;

    public String getName() {
        return name;
    }
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
    public void setSunrise(Date sunrise) {
        this.sunrise = sunrise;
    }
    public Date getSunrise() {
        return sunrise;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public void setSunset(Date sunset) {
        this.sunset = sunset;
    }
    public Date getSunset() {
        return this.sunset;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getTimeZoneId() {
        return timeZoneId;
    }
    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
    public String getRegion() {
        return region;
    }
    public void setRegion(String region) {
        this.region = region;
    }
}
