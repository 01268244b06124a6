/*
 * Lets the user choose a service-area center and radius on a map, then returns them to the calling
 * activity. It also returns a saved map snapshot path and a city/state string. Starting values
 * come from AppState, and the seekbar's progress is the radius in metres minus one. Every seekbar
 * move or map tap clears the map and redraws the marker and a green circle around seekLatLng. Done
 * stops the camera, takes a snapshot after short delays and writes it as JPEG under the app's
 * external files folder. It then finishes with RESULT_OK and the chosen values. A local broadcast
 * received while the screen is resumed returns at once, without a snapshot.
 */
package com.dralavan.worklypro.screen;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.AppState;
import com.dralavan.worklypro.support.PrefMgr;
import com.dralavan.worklypro.support.User;
import com.dralavan.worklypro.support.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ActivityRadiusArea extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = ActivityRadiusArea.class.getSimpleName();

    /**
     * Milliseconds for the zoom animation that showMarker runs after centering.
     */
    static final int animateCameraDuration = 2000;
    public static Util util;

    /**
     * Set by each showMarker call. Only once it is non-null does showMarker clear earlier markers
     * and circles, so drawings made before the first showMarker call stay on the map.
     */
    Marker marker;

    LocationManager mLocationManager;
    private GoogleMap mMap;
    /**
     * latlng and latlng_prev are the last two tapped points, and here is the device's last known
     * position. seekLatLng is the circle center that is drawn and returned.
     */
    LatLng latlng, latlng_prev, seekLatLng, here;
    Double mSeekLatitude;
    Double mSeekLongitude;
    /**
     * Starts as the saved radius, but showRadii overwrites it with each radius it draws, which is
     * the seekbar progress plus one. returnToCallingActivity resets it to the raw progress.
     */
    int mSeekRadius;

    ImageButton optionDoneIB;

    List<Address> addressList;
    GoogleMap.OnCameraChangeListener cameraChangeListener;
    /**
     * Updated by the camera listener and saved through PrefMgr in onPause; showMarker zooms back
     * to it whenever it centers.
     */
    float mapZoom;
    /**
     * The caller's request code selects the snapshot subfolder in saveSnapshotNLeave. Without the
     * extra it is 0, which falls to the "noop" folder.
     */
    int mAction;

    String mCityState;
    /**
     * Stays null if the activity returns before a snapshot is saved, as the broadcast path does.
     */
    String mPathFile;
    /**
     * The initial radius that showRadius applies to the seekbar once permission is already
     * granted.
     */
    int mProgressHold;

    Bitmap bitmap;
    BroadcastReceiver mBroadcastReceiver;
    SeekBar radiusAreaSB;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radius_area);

        mLocationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        Intent iact = getIntent();
        if (iact != null) {
            // request code of the calling activity
            mAction = iact.getIntExtra("iparam_request_code", 0);
        }

        mPathFile = null; // assume map image snapshot not yet available

        mSeekLatitude = AppState.seekLatitude;
        mSeekLongitude = AppState.seekLongitude;
        mSeekRadius = AppState.seekRadius;
        mCityState = AppState.seekCityState;

        setTitle(getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.service_area_));

        // Set map callback
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.radius_area_map_f);
        mapFragment.getMapAsync(this);

        mapZoom = PrefMgr.getMapZoom();
        mProgressHold = mSeekRadius;

        radiusAreaSB = findViewById(R.id.radius_area_radius_sb);
        radiusAreaSB.setMax(100000); // max is 100 km

        // meters radius: minimum is 1m
        radiusAreaSB.setProgress(mSeekRadius);
        // All three callbacks redraw. onProgressChanged also fires when the code calls setProgress
        // with a different value, so a programmatic change redraws the map too.
        radiusAreaSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateMapService(seekBar.getProgress());

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateMapService(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateMapService(seekBar.getProgress());

            }
        });


        // When permission is missing, only the request is made here; this activity draws nothing
        // in response to the grant. The map is not yet delivered during onCreate, so showRadius's
        // circle is skipped by showRadii's null check.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    ActivityRadiusArea.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    10
            );
        } else {
            showRadius();
        }







        optionDoneIB = findViewById(R.id.radius_area_option_done_ib);
        // Registered only between onResume and onPause, so the broadcast takes effect only while
        // this screen is in the foreground.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.dralavan.worklypro.IACTION_SERVICE_AREA_ON_ACTIVITY_RETURN")) {
                    returnToCallingActivity();
                }
            }
        };
    }

    private void showRadius() {

        showRadii(mProgressHold + 1); // avoid 0 because nothing shows up
        // Setting the progress also triggers onProgressChanged, which updates the distance label
        // when the value differs from the current one.
        radiusAreaSB.setProgress(mProgressHold);
    }






    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action_bar, menu);
        // Replaces the first menu item's title with the saved username.
        MenuItem item = menu.getItem(0);
        User user = PrefMgr.getUser();
        item.setTitle(user.getUsername());
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.


        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter("com.dralavan.worklypro.IACTION_SERVICE_AREA_ON_ACTIVITY_RETURN")
        );
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        // Saves the zoom on every pause, so the next visit starts at the last camera zoom.
        PrefMgr.setMapZoom(mapZoom);
    }






    /**
     * Keeps the current center, which is why showMarker is called with center false. No camera
     * move or geocoding happens while the radius is dragged.
     */
    private void updateMapService(int progress) {


        String radius_area_scale_descr = distanceFromProgress(
                getResources().getString(R.string.service_radius),
                progress
        );

        TextView tv = findViewById(R.id.radius_area_radius_scale_descr_tv);
        tv.setText(radius_area_scale_descr);
        showMarker(seekLatLng, false);
        showRadii(progress + 1); // avoid 0 because nothing shows up
    }


    /**
     * Unlike updateMapService, this centers the camera on the point and geocodes it, so it
     * supplies the address used for the returned city and state.
     */
    private void updateMap(LatLng latLng, int progress) {


        String radius_area_scale_descr = distanceFromProgress(
                getResources().getString(R.string.service_radius),
                progress
        );

        TextView tv = findViewById(R.id.radius_area_radius_scale_descr_tv);
        tv.setText(radius_area_scale_descr);

        showMarker(latLng, true);
        showRadii(progress + 1); // avoid 0 because nothing shows up
    }




    // return a display string in metric or imperial units
    private String distanceFromProgress(String serviceRadius, int progress) {

        // For example, progress 2499 gives a radius of 2500 m. That reads as 2.5 km, or 2.5 ×
        // 0.621371 ≈ 1.55 mi before Util.floatOneDecimal formats it.
        int radius = progress + 1;
        String distance;

        if (AppState.isUOMMetric()) {

            distance = serviceRadius + " " + Util.floatOneDecimal(radius / 1000.f) + " km";
        } else {

            distance = serviceRadius + " " + Util.floatOneDecimal(radius / 1000.f * 0.621371f) + " mi";
        }

        return distance;
    }




    private Location getLastKnownLocation() {

        // Asks only providers that are currently enabled, and checks the permission again for each
        // one.
        mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;

        for (String provider : providers) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location l = mLocationManager.getLastKnownLocation(provider);

                if (l == null) {
                    continue;
                }
                // Keeps the fix with the smallest accuracy radius. Providers with no cached fix
                // are skipped, so the result is null when none has one or permission is missing.
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
        }
        return bestLocation;
    }


    @Override
    public void onMapReady(GoogleMap map) {

        mMap = map;

        Location location = null;

        try {
            // see if permission to fine location has already been granted
            location = getLastKnownLocation();

        } catch (Exception e) {
        }

        // Without a known location only the default marker is shown, and it is the area that
        // seekbar moves draw around and Done returns. Map taps are not handled.
        if (location == null) {

            try {

                LatLng defaultSF = new LatLng(AppState.DEFAULT_SEEK_SF_LAT, AppState.DEFAULT_SEEK_SF_LNG);
                seekLatLng = defaultSF;
                String defaultSFCityState = getResources().getString(R.string.default_seek_sf_city_state);

                mMap.addMarker(
                        new MarkerOptions()
                                .position(defaultSF)
                                .title(defaultSFCityState)
                );

                mMap.moveCamera(CameraUpdateFactory.newLatLng(defaultSF));

            } catch (Exception e) {
            }

        } else {

            here = latlng = new LatLng(location.getLatitude(), location.getLongitude());

            // Starts from the saved AppState center unless Util.gpsInOcean flags it, in which case
            // the device's own position is used.
            boolean gpsInOcean = Util.gpsInOcean(mSeekLatitude, mSeekLongitude);
            if (gpsInOcean) {
                seekLatLng = here;
            } else {
                seekLatLng = new LatLng(mSeekLatitude, mSeekLongitude);
            }

            updateMap(seekLatLng, mSeekRadius);

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng point) {
                    // Each tap moves the circle's center and recenters the camera. It redraws with
                    // the last drawn radius rather than reading the seekbar.
                    latlng_prev = latlng;
                    latlng = point;

                    calculateDistance(latlng, latlng_prev);

                    // place a marker at that location
                    showMarker(latlng, true);
                    showRadii(mSeekRadius);
                }
            });


            cameraChangeListener = getCameraChangeListener();
            // Only set when a location was found, so in the default-location case mapZoom keeps
            // its stored value.
            mMap.setOnCameraChangeListener(cameraChangeListener);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 10: {

                // If request is cancelled, the result arrays are empty.
                if (permissions.length == 1 &&
                       Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        // Only turns on the my-location layer; a denial is ignored here and the
                        // screen stays open.
                        mMap.setMyLocationEnabled(true);
                    }

                }
                return;
            }
        }
    }

    private double calculateDistance(LatLng latlng, LatLng latlng_prev) {

        double dLat = latlng.latitude - latlng_prev.latitude;
        double dLong = (latlng.longitude - latlng_prev.longitude) * Math.cos(latlng_prev.latitude);

        double distance = Math.sqrt(dLat * dLat + dLong * dLong) * 110.25;
        return distance;
    }




    public GoogleMap.OnCameraChangeListener getCameraChangeListener() {

        return new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                mapZoom = position.zoom;
            }
        };
    }


    private void showRadii(int radius) {

        if (mMap != null) {
            // Records the radius as drawn, so seekbar callers leave it one metre above the
            // progress.
            mSeekRadius = radius;

            // Adds a new circle without removing older ones; redraws stay clean only because
            // showMarker clears the map first.
            mMap.addCircle(
                    new CircleOptions()
                            .center(seekLatLng)
                            .radius(radius)
                            .strokeColor(0xFF00FF00) // opaque green
                            .fillColor(Color.argb(64, 0, 255, 0)) // semi-transparent green
            );
        }
    }

    private void showMarker(LatLng point, boolean center) {

        try {
            // The center is stored before any map call. If the map is missing or a call throws,
            // the swallowed exception still leaves seekLatLng updated.
            seekLatLng = point;

            // place a marker at that location
            if (marker != null) {
                // clear also removes the circles, so every caller draws the radius again
                // afterwards.
                mMap.clear();
            }

            marker = mMap.addMarker(new MarkerOptions().position(point).title("Here"));

            if (center) {

                mMap.moveCamera(CameraUpdateFactory.newLatLng(point));
                mMap.animateCamera(
                        CameraUpdateFactory.zoomTo(mapZoom),
                        animateCameraDuration,
                        null
                );

                Geocoder geocoder;

                geocoder = new Geocoder(this, Locale.getDefault());
                // Only centered calls geocode. The first address supplies the city and state
                // returned to the caller. Failures are swallowed, leaving addressList empty, so no
                // earlier point's address is returned for this one.
                addressList = null;
                addressList = geocoder.getFromLocation(point.latitude, point.longitude, 1);
            }

        } catch (Exception ex) {
        }
    }






    @Override
    public void onBackPressed() {


        // Back returns a cancelled result with no extras, so nothing chosen here reaches the
        // caller.
        setResult(RESULT_CANCELED, null);
        finish();
    }





    //
    // B U T T O N   C A L L B A C K
    //

    public void onClickServiceArea_NavToCurrentLatLng(View v) {
        // center on the current location, when there is one
        if (here == null) {
            // here is set only when onMapReady found a last known location.
            return;
        }
        showMarker(here, true);
        showRadii(mSeekRadius);
    }



    public void onClickServiceArea_Done(View v) {

        // Halts the zoom animation so the snapshot shows a settled camera; the 100 ms delay gives
        // the map time to redraw.
        mMap.stopAnimation();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doMapSnapshot();
            }
        }, 100);
    }


    public void doMapSnapshot() {

        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(final Bitmap snapshot) {

                // Do this to give the system enough time to display the screen chosen

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveSnapshotNLeave(snapshot);
                    }
                }, 300);
            }
        };
        // The snapshot callback waits a further 300 ms before saving and leaving.
        mMap.snapshot(callback);
    }


    void saveSnapshotNLeave(Bitmap photo) {

        bitmap = photo;

        String subfolder;

        switch (mAction) {
            case 5:
                subfolder = "find_a_pro";
                break;

            case 7:
                // Uses Util.createDatetime as the folder name, so the snapshot is grouped under
                // that value for request code 7.
                subfolder = Util.createDatetime;
                break;

            default:
                subfolder = "noop";
                break;
        }

        User user = Util.user;
        // Relies on Util.user having been set, as ActivityLogin does from the saved user.
        String folderPath = user.getUsername() + "/" + subfolder;
        File externalFilesDir = getApplicationContext().getExternalFilesDir(folderPath);
        String md5 = Util.bitmap2MD5(bitmap);
        // The file name comes from the bitmap's MD5, so an identical snapshot maps to the same
        // file and overwrites it.
        String pathFile = md5 + "_map.jpg";
        File file = new File(externalFilesDir.toString(), pathFile);

        mPathFile = file.getAbsoluteFile().toString();

        // if we cannot write to file, at least put a path
        FileOutputStream out;
        try {

            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {

            // On a write failure the caller still gets a non-null path, but only the bare file
            // name without a folder.
            mPathFile = "_map.jpg";
        } catch (IOException e) {

            mPathFile = "_map.jpg";
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                returnToCallingActivity();
            }
        }, 100);
    }

    private void returnToCallingActivity() {

        // Returns the raw progress, one less than the radius drawn on the map.
        mSeekRadius = radiusAreaSB.getProgress();
        Double latitude = seekLatLng.latitude;
        Double longitude = seekLatLng.longitude;


        Intent iact = new Intent();
        iact.putExtra("iparam_seek_latitude", latitude);
        iact.putExtra("iparam_seek_longitude", longitude);
        iact.putExtra("iparam_seek_radius_service", mSeekRadius);
        iact.putExtra("iparam_service_area_map_course", mPathFile);

        String cityState = "";
        if (addressList != null && !addressList.isEmpty()) {
            Address address = addressList.get(0);

            if (address != null) { // just in case
                String state = address.getAdminArea();
                String city = address.getLocality();

                // For example, locality Springfield with admin area Ohio gives "Springfield,
                // Ohio"; no locality but an admin area gives the area alone; neither gives an
                // empty string.
                if (city == null) {

                    if (state != null) {
                        cityState = state;
                    } else {
                        cityState = "";
                    }
                } else {

                    if (state == null) {
                        cityState = city;
                    } else {
                        cityState = city + ", " + state;
                    }
                }
            }
        }
        // The city/state comes from the last centered geocode and is empty when geocoding found
        // nothing.
        iact.putExtra("iparam_seek_city_state", cityState);

        setResult(RESULT_OK, iact);
        finish();
    }





}
