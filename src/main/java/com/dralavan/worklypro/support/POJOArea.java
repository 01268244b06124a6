/*
 * Value holder for an area: centre coordinates, radius and a city/state label.
 */
package com.dralavan.worklypro.support;

public class POJOArea {
    public double lat;
    public double lng;
    public int radius;
    public String cityState;

    public POJOArea(double lat, double lng, int radius, String cityState) {
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.cityState = cityState;
    }
}
