/*
 * Wraps the app's one SharedPreferences file behind static getters and setters for the user
 * profile, unit of measure, map zoom, token, a navigation trail, EULA usernames, balance and GPS
 * path, plus generic typed accessors. The file handle and its editor are static and only assigned
 * by the constructor, so an instance must be built (App.onCreate does so) before any static method
 * is called. Every setter commits at once through the one shared editor, writing synchronously
 * before returning.
 */
package com.dralavan.worklypro.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class PrefMgr {

    private String TAG = PrefMgr.class.getSimpleName();

    // Shared Preferences
    static SharedPreferences pref;
    Context context;
    // Editor for Shared preferences
    static SharedPreferences.Editor editor;
    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;

    public final static String KEY_FIND_A_PRO_SEARCH_WORD = "fap_search_word";

    public static final String KEY_SERVICE_REQUEST = "key_service_request";

    public static final String KEY_GPS_PATHFILE = "key_gps_pathfile";
    public static final String KEY_GPS_LAT = "key_gps_lat";
    public static final String KEY_GPS_LNG = "key_gps_lng";
    public static final String KEY_GPS_RADIUS = "key_gps_radius";
    public static final String KEY_GPS_CITY_STATE = "key_gps_city_state";

    public static final String KEY_UOM = "unit_of_measure";
    public static final String KEY_MILES = "Miles";
    public static final String KEY_KILOMETERS = "Kilometers";
    /**
     * Miles is the unit written on first run and returned by getMeasure when none is saved.
     */
    public static final String KEY_UOM_DEFAULT = KEY_MILES;
    /**
     * Marker key whose absence means defaults have not yet been written, as on first launch or
     * after clear().
     */
    public static final String KEY_PREFS_STARTED = "prefs_started";

    private static final String PREF_NAME = "WorklyPro";
    private static final String KEY_FLOW_POINT = "flow_point";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    private static final String KEY_USER_FIRSTNAME = "user_firstname";
    private static final String KEY_USER_USERNAME = "user_username";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_EMAIL_VERIFIED = "user_email_verified";
    private static final String KEY_USER_PASSWORD_HASH = "user_password_hash";
    private static final String KEY_USER_BALANCE = "user_balance";

    public PrefMgr(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

        defaultPrefs();
    }

    /**
     * Writes the unit default only once, guarded by the started marker, so a chosen unit survives
     * restarts; the map zoom, by contrast, is reset to 7.7 on every construction, overwriting any
     * value setMapZoom saved in an earlier run.
     */
    private static void defaultPrefs() {
        String firstTime = pref.getString(KEY_PREFS_STARTED, null);
        if (firstTime == null) {
            editor.putString(KEY_PREFS_STARTED, "Y");
            editor.putString(KEY_UOM, KEY_UOM_DEFAULT);
        }
        editor.putFloat("MAP_ZOOM", 7.7f); // Default
        editor.commit();
    }

    public static void setMapZoom(float z) {
        editor.putFloat("MAP_ZOOM", z);
        editor.commit();
    }

    /**
     * Falls back to the same 7.7 used by defaultPrefs when no zoom is stored.
     */
    public static float getMapZoom() {
        return pref.getFloat("MAP_ZOOM", 7.7f);
    }

    /**
     * Returns null for a missing key, unlike getString, which returns an empty string.
     */
    public static String getValueFromKey(String key) {
        return pref.getString(key, null);
    }

    public static ArrayList<String> getListFromPrefKey(String key) {
        ArrayList<String> arrayList = new ArrayList<>();
        String list = getValueFromKey(key);

        // A missing key or an empty value gives an empty list. Empty items are skipped, so "a,,b"
        // becomes [a, b].
        if (list == null) return arrayList;
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            arrayList.add(token);
        }
        return arrayList;
    }

    public static void putFCM(String token) {
        editor.putString(KEY_FCM_TOKEN, token);
        editor.commit();
    }

    public static String getFCM() {
        return pref.getString(KEY_FCM_TOKEN, null);
    }

    /**
     * Updates only the verified flag of the stored profile, leaving the other user fields as they
     * are.
     */
    public static void putEmailVerified(String emailVerified) {
        editor.putString(KEY_USER_EMAIL_VERIFIED, emailVerified);
        editor.commit();
    }

    /**
     * Sets the trail to an empty string rather than removing the key, so flowGet returns "" in
     * both cases.
     */
    public static void flowClear() {
        editor.putString(KEY_FLOW_POINT, "");
        editor.commit();
    }

    /**
     * Appends one point plus a '|' terminator: after flowClear, flowAdd("A") then flowAdd("B")
     * stores "A|B|".
     */
    public static void flowAdd(String flowPoint) {
        flowPoint = flowGet() + flowPoint + "|";
        editor.putString(KEY_FLOW_POINT, flowPoint);
        editor.commit();
    }

    public static String flowGet() {
        return pref.getString(KEY_FLOW_POINT, "");
    }

    /**
     * Stores the profile fields but not the balance, which has its own setter; if the user's
     * username is null, getUser afterwards returns null.
     */
    public static void putUser(User user) {
        editor.putString(KEY_USER_FIRSTNAME, user.getFirstname());
        editor.putString(KEY_USER_USERNAME, user.getUsername());
        editor.putString(KEY_USER_EMAIL, user.getEmail());
        editor.putString(KEY_USER_EMAIL_VERIFIED, user.getEmailVerified());
        editor.putString(KEY_USER_PASSWORD_HASH, user.getPasswordHash());

        editor.commit();
    }

    /**
     * Presence of the username key alone decides whether a user is stored; the other fields are
     * read as they are and may each be null.
     */
    public static User getUser() {
        if (pref.getString(KEY_USER_USERNAME, null) == null) {
            return null;
        } else {
            String firstname = pref.getString(KEY_USER_FIRSTNAME, null);
            String username = pref.getString(KEY_USER_USERNAME, null);
            String email = pref.getString(KEY_USER_EMAIL, null);
            String emailVerified = pref.getString(KEY_USER_EMAIL_VERIFIED, null);
            String passwordHash = pref.getString(KEY_USER_PASSWORD_HASH, null);
            return new User(firstname, username, email, emailVerified, passwordHash);
        }
    }

    public static String getEULAUsernameCSV() {
        return pref.getString("EULA_USERNAME_CSV", "");
    }

    public static void putEULAUsernameCSV(String csv) {
        editor.putString("EULA_USERNAME_CSV", csv);
        editor.commit();
    }

    /**
     * Keeps usernames in one string, each prefixed with '~': starting from "", adding alice then
     * bob gives "~alice~bob". A name already found after a '~' in the string is not added again.
     */
    public static void addEULAUsername(String username) {
        String csv = getEULAUsernameCSV();
        if (!csv.contains("~" + username)) {
            csv = csv + "~" + username;
            editor.putString("EULA_USERNAME_CSV", csv);
            editor.commit();
        }
    }

    public static void putBalance(int amt) {
        editor.putInt(KEY_USER_BALANCE, amt);
        editor.commit();
    }

    /**
     * Returns 0 when no balance has been saved.
     */
    public static int getBalance() {
        return pref.getInt(KEY_USER_BALANCE, 0);
    }

    public static void putMeasure(String uom) {
        editor.putString(KEY_UOM, uom);
        editor.commit();
    }

    /**
     * Never returns null: a missing unit is replaced by Miles and written back, so the first read
     * also persists the default.
     */
    public static String getMeasure() {
        String measure = pref.getString(KEY_UOM, null);
        if (measure == null) {
            measure = KEY_UOM_DEFAULT;
            putMeasure(KEY_UOM_DEFAULT);
        }
        return measure;
    }

    public static void setFindAProGPSPathFile(String pathFile) {
        editor.putString(PrefMgr.KEY_GPS_PATHFILE, pathFile);
        editor.commit();
    }

    /**
     * True whenever the key exists, including when it holds an empty string.
     */
    public static boolean getFindAProGPSIsSet() {
        String pathFile = pref.getString(PrefMgr.KEY_GPS_PATHFILE, null);
        if (pathFile == null) return false;
        else return true;
    }

    public static String getFindAProGPSPathFile() {
        return pref.getString(KEY_GPS_PATHFILE, null);
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Missing keys read as "" here, not null.
     */
    public static String getString(String key) {
        return pref.getString(key, "");
    }

    public static void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(String key, int default_value) {
        return pref.getInt(key, default_value);
    }

    /**
     * SharedPreferences has no double type, so the value's 64 raw bits are stored as a long;
     * getDouble reverses this exactly, so 37.773972 reads back unchanged.
     */
    public static void putDouble(String key, double value) {
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.commit();
    }

    /**
     * The default is encoded to bits the same way, so it comes back unchanged when the key is
     * missing.
     */
    public static double getDouble(String key, double default_value) {
        return Double.longBitsToDouble(pref.getLong(key, Double.doubleToLongBits(default_value)));
    }

    /**
     * Removes every key, including the started marker and the user profile, so the next PrefMgr
     * construction writes the first-run defaults again.
     */
    public static void clear() {
        editor.clear();
        editor.commit();
    }
}
