/*
 * Shared setup for screen tests that use the service-area picker. deviceAt sets up a granted
 * location and a known GPS fix through Robolectric shadows. openArea starts the picker from a
 * given intent, mapOf fetches its map, and done presses done and returns the result intent. Tests
 * call deviceAt before openArea when the picker must see a location, and call done last because it
 * finishes the activity.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import com.dralavan.worklypro.AppHost;
import com.dralavan.worklypro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** Steps the screen tests share. */
public abstract class ScreenTest extends AppHost {

    /** Fine location granted and a last known location, as the area screen needs to take taps. */
    static void deviceAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application shadow, so permission checks made anywhere in the app pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    static ActivityRadiusArea openArea(Intent intent) {
        ActivityRadiusArea area = Robolectric.buildActivity(ActivityRadiusArea.class, intent).setup().get();
        idle();
        return area;
    }

    static GoogleMap mapOf(ActivityRadiusArea area) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) area.getSupportFragmentManager().findFragmentById(R.id.radius_area_map_f))
                .getMapAsync(map::set);
        idle();
        return map.get();
    }

    /** Done: the snapshot is saved and the area returned after the screen's delays. */
    static Intent done(ActivityRadiusArea area) {
        area.findViewById(R.id.radius_area_option_done_ib).performClick();
        // Idling the main looper over two seconds of virtual time runs the picker's delayed save
        // and finish without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(area.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(area).getResultCode());
        return shadowOf(area).getResultIntent();
    }
}
