/*
 * Plain holder for one forecast entry: location name, timestamp, description, minimum and maximum
 * temperature, icon code, optional icon bytes and coordinates. The full constructor passes every
 * value through its setter; the no-arg form leaves numbers at 0 and references null. Each
 * unprefixed getter such as getDescription returns its m-prefixed twin, so both names read the
 * same field.
 */
package com.galverix.glance.weather.models;

public class WeatherForecast {

    private String mLocationName;
    private long mTimestamp;
    private String mDescription;
    private float mMinimumTemperature;
    private float mMaximumTemperature;
    private String icon;
    private byte[] iconImg;
    private double lat;
    private double lon;

    public WeatherForecast() {
    }

    /**
     * iconImg is not set here; it stays null until setIconImg is called.
     */
    public WeatherForecast(String locationName, long timestamp, String description,
                           float minimumTemperature, float maximumTemperature, String _icon, double _lat, double _lon) {
        setmLocationName(locationName);
        setmTimestamp(timestamp);
        setmMinimumTemperature(minimumTemperature);
        setmMaximumTemperature(maximumTemperature);
        setmDescription(description);
        setLat(_lat);
        setLon(_lon);
        setIcon(_icon);
    }

    public String getLocationName() {
        return getmLocationName();
    }

    public long getTimestamp() {
        return getmTimestamp();
    }

    public String getDescription() {
        return getmDescription();
    }

    public float getMinimumTemperature() {
        return getmMinimumTemperature();
    }

    public float getMaximumTemperature() {
        return getmMaximumTemperature();
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getmLocationName() {
        return mLocationName;
    }

    public void setmLocationName(String mLocationName) {
        this.mLocationName = mLocationName;
    }

    public long getmTimestamp() {
        return mTimestamp;
    }

    public void setmTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public float getmMinimumTemperature() {
        return mMinimumTemperature;
    }

    public void setmMinimumTemperature(float mMinimumTemperature) {
        this.mMinimumTemperature = mMinimumTemperature;
    }

    public float getmMaximumTemperature() {
        return mMaximumTemperature;
    }

    public void setmMaximumTemperature(float mMaximumTemperature) {
        this.mMaximumTemperature = mMaximumTemperature;
    }

    /**
     * Returns the stored array itself, with no copy, so callers share it.
     */
    public byte[] getIconImg() {
        return iconImg;
    }

    public void setIconImg(byte[] iconImg) {
        this.iconImg = iconImg;
    }
}
