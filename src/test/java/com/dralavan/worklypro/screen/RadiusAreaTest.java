/*
 * Checks the service-area picker: its radius label, the map marker and circle, and the result it
 * hands back. The first test gives the device a known location and opens the picker with request
 * code 7, as the service edit screen does. It moves the seek bar under two units, taps the map and
 * presses done. It expects back the tapped point, the radius, an empty city/state and a saved map
 * snapshot whose file name comes from the snapshot's MD5. The second test opens the picker without
 * a location and expects the default point to become the area.
 */
package com.dralavan.worklypro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class RadiusAreaTest extends ScreenTest {

    @Test
    public void seekBarTapAndDoneReturnTheArea() {
        String user = signUp("Rita");
        ActivityMain main = loggedIn(user);
        deviceAt(40.0, -100.0);
        // Fixing createDatetime names the post folder the snapshot goes into, so the file path can
        // be rebuilt at the end.
        Util.createDatetime = Util.getCreateDatetime();

        // As FragServiceEdit starts it (request 7); the label follows the seek bar in the stored unit
        PrefMgr.putMeasure(PrefMgr.KEY_KILOMETERS);
        ActivityRadiusArea area = openArea(
                new Intent(main, ActivityRadiusArea.class).putExtra("iparam_request_code", 7));
        TextView label = area.findViewById(R.id.radius_area_radius_scale_descr_tv);
        SeekBar seekBar = area.findViewById(R.id.radius_area_radius_sb);
        // Progress 4999 reads as 5.0 km and progress 9999 as 6.2 mi (10000 m is about 6.21 mi);
        // the unit is read from the stored preference at each change.
        seekBar.setProgress(4999);
        assertEquals("Radius: 5.0 km", label.getText().toString());
        PrefMgr.putMeasure(PrefMgr.KEY_MILES);
        seekBar.setProgress(9999);
        assertEquals("Radius: 6.2 mi", label.getText().toString());

        // A tap moves the one marker there
        GoogleMap map = mapOf(area);
        LatLng tap = new LatLng(40.5, -99.5);
        // The tap moves the existing marker and circle instead of adding new ones, hence the
        // counts of one.
        map.click(tap);
        assertEquals(1, map.getMarkers().size());
        assertEquals(tap, map.getMarkers().get(0).getPosition());
        assertEquals(1, map.getCircles().size());
        assertEquals(tap, map.getCircles().get(0).getCenter());
        // For progress 9999 the circle is drawn with a 10000 m radius, while the result below
        // returns the raw progress.
        assertEquals(10000, map.getCircles().get(0).getRadius(), 0);

        AtomicReference<Bitmap> shot = new AtomicReference<>();
        // The snapshot is taken here too so its MD5 can be matched with the file name the picker
        // uses; that check holds only if this snapshot matches the one done saves.
        map.snapshot(shot::set);
        idle();
        Intent result = done(area);
        assertEquals(tap.latitude, result.getDoubleExtra("iparam_seek_latitude", 0), 1e-9);
        assertEquals(tap.longitude, result.getDoubleExtra("iparam_seek_longitude", 0), 1e-9);
        assertEquals(9999, result.getIntExtra("iparam_seek_radius_service", 0));
        // City and state come back empty in this run.
        assertEquals("", result.getStringExtra("iparam_seek_city_state"));
        File mapFile = new File(main.getExternalFilesDir(user + "/" + Util.createDatetime),
                Util.bitmap2MD5(shot.get()) + "_map.jpg");
        assertEquals(mapFile.getAbsolutePath(), result.getStringExtra("iparam_service_area_map_course"));
        assertNotNull(BitmapFactory.decodeFile(mapFile.getPath()));
    }

    @Test
    public void withoutALocationTheDefaultPointIsTheArea() {
        ActivityMain main = loggedIn(signUp("Lou"));
        Util.createDatetime = Util.getCreateDatetime();
        ActivityRadiusArea area = openArea(
                new Intent(main, ActivityRadiusArea.class).putExtra("iparam_request_code", 7));
        ((SeekBar) area.findViewById(R.id.radius_area_radius_sb)).setProgress(4999);
        // With no location permission granted, this action puts the area on the default point.
        area.onClickServiceArea_NavToCurrentLatLng(null);

        LatLng sf = new LatLng(AppState.DEFAULT_SEEK_SF_LAT, AppState.DEFAULT_SEEK_SF_LNG);
        assertEquals(sf, mapOf(area).getCircles().get(0).getCenter());
        Intent result = done(area);
        assertEquals(sf.latitude, result.getDoubleExtra("iparam_seek_latitude", 0), 1e-9);
        assertEquals(sf.longitude, result.getDoubleExtra("iparam_seek_longitude", 0), 1e-9);
        // The returned radius is the raw progress, 4999.
        assertEquals(4999, result.getIntExtra("iparam_seek_radius_service", 0));
    }
}
