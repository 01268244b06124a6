/*
 * Process-wide holder, in static fields, for the current search area (unit, radius, centre
 * coordinates, place label), the loaded service list, and chat and bidding values passed between
 * screens. Building an instance resets the search area to its defaults; App.onCreate does this
 * once at startup. isUOMMetric reads the distance unit from PrefMgr, not from these fields.
 */
package com.dralavan.worklypro.support;

import com.dralavan.worklypro.R;

import java.util.ArrayList;

public class AppState {

    public static final String DEFAULT_SEEK_DISTANCE_MEASURE = "M";
    public static final int DEFAULT_SEEK_RADIUS_IN_METERS = 100000;
    public static final Double DEFAULT_SEEK_SF_LAT = 37.773972;
    public static final Double DEFAULT_SEEK_SF_LNG = -122.431297;

    public static ArrayList<POJOService> serviceAL = new ArrayList<>();
    public static POJOService servicePOJO;
    public static String seekMeasure;
    public static int seekRadius;
    public static Double seekLatitude;
    public static Double seekLongitude;
    public static String seekCityState;

    public String build;
    public String username;

    public static String chatUserFrom;
    public static String chatUserTo;
    public static String chatTitle;
    public static String chatDTCreated;
    public static String chatMsg;
    public static boolean chatShow;

    public static int chatBidAmt;
    public static String chatBidWord;
    public static String questWord;

    public AppState() {
        resetSeek();
    }

    /**
     * Needs App.getInstance() to be set already, since the place label comes from the app's string
     * resources.
     */
    public static void resetSeek() {
        final String sfCityState = App.getInstance().getResources().getString(R.string.default_seek_sf_city_state);
        setSeek(DEFAULT_SEEK_DISTANCE_MEASURE, DEFAULT_SEEK_RADIUS_IN_METERS, DEFAULT_SEEK_SF_LAT, DEFAULT_SEEK_SF_LNG, sfCityState);
    }

    public static void setSeek(String measure, int radius, double lat, double lng, String cityState) {
        seekMeasure = measure;
        setSeek(radius, lat, lng, cityState);
    }

    /**
     * Leaves seekMeasure untouched, so callers changing only the area keep the current unit; the
     * double coordinates are boxed into the Double fields.
     */
    public static void setSeek(int radius, double lat, double lng, String cityState) {
        seekRadius = radius;
        seekLatitude = lat;
        seekLongitude = lng;
        seekCityState = cityState;
    }

    /**
     * True only when the stored unit is Kilometers; with the Miles default that PrefMgr writes on
     * first run, this returns false until the user switches.
     */
    public static boolean isUOMMetric() {
        String measure = PrefMgr.getMeasure();
        if (measure == null) return true;
        if (PrefMgr.KEY_KILOMETERS.equals(measure)) return true;
        return false;
    }
}
