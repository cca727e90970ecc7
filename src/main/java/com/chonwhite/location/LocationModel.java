package com.chonwhite.location;

/**
 * One location fix: coordinates and the city name found for them (null when none was found).
 */
public class LocationModel {

    private final double latitude;
    private final double longitude;
    private final String cityName;

    LocationModel(double latitude, double longitude, String cityName) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.cityName = cityName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCityName() {
        return cityName;
    }
}
