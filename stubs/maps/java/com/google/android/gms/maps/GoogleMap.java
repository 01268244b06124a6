// Stand-in for Google Maps, which needs Google Play services on a device and whose served
// versions lack members this app calls: GoogleMap.setOnCameraChangeListener and
// GoogleMap.OnCameraChangeListener.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, circles and the camera, and draws them plainly: a light background, circles as
 * filled discs with a stroke, markers as red dots. Camera moves apply at once.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final int SNAPSHOT_WIDTH = 640;
    static final int SNAPSHOT_HEIGHT = 400;

    private static final int BACKGROUND_COLOR = 0xFFF2EFE9;
    private static final int MARKER_COLOR = 0xFFE53935;
    private static final float MARKER_RADIUS_PX = 8f;
    private static final float STROKE_WIDTH_PX = 2f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 7.7f);
    private OnMapClickListener clickListener;
    private OnCameraChangeListener cameraChangeListener;

    /** Run after every change, so a view showing this map can redraw. */
    Runnable changeListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    /** The app keeps no handle on its circles, so none is returned. */
    public void addCircle(CircleOptions options) {
        circles.add(options);
        changed();
    }

    public void clear() {
        markers.clear();
        circles.clear();
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition old = camera;
        camera = update.applyTo(camera);
        changed();
        boolean moved = !camera.target.equals(old.target) || camera.zoom != old.zoom;
        if (moved && cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /**
     * Google Maps animates over durationMs and calls onFinish later; here onFinish runs before
     * this returns.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Camera moves finish at once, so there is nothing to stop. */
    public void stopAnimation() {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The stand-in has no device location, so it draws no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<CircleOptions> getCircles() {
        return new ArrayList<>(circles);
    }

    /** Draws the map now and hands the bitmap to the callback on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap =
                Bitmap.createBitmap(SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        mainHandler.post(() -> callback.onSnapshotReady(bitmap));
    }

    /** Stand-in hook: delivers a map tap at the given point to the click listener, if set. */
    public void click(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }

    /** Draws the current state onto a SNAPSHOT_WIDTH x SNAPSHOT_HEIGHT canvas area. */
    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        double worldPx = 256 * Math.pow(2, camera.zoom);
        double metersPerPixel =
                156543.03392 * Math.cos(Math.toRadians(camera.target.latitude)) / Math.pow(2, camera.zoom);
        double originX = mercatorX(camera.target.longitude) * worldPx - SNAPSHOT_WIDTH / 2.0;
        double originY = mercatorY(camera.target.latitude) * worldPx - SNAPSHOT_HEIGHT / 2.0;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (CircleOptions circle : circles) {
            LatLng center = circle.getCenter();
            if (center == null) {
                continue;
            }
            float x = (float) (mercatorX(center.longitude) * worldPx - originX);
            float y = (float) (mercatorY(center.latitude) * worldPx - originY);
            float r = (float) (circle.getRadius() / metersPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(STROKE_WIDTH_PX);
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(x, y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MARKER_COLOR);
        for (Marker marker : markers) {
            LatLng position = marker.getPosition();
            if (position == null) {
                continue;
            }
            float x = (float) (mercatorX(position.longitude) * worldPx - originX);
            float y = (float) (mercatorY(position.latitude) * worldPx - originY);
            canvas.drawCircle(x, y, MARKER_RADIUS_PX, paint);
        }
    }

    private void changed() {
        if (changeListener != null) {
            changeListener.run();
        }
    }

    /** Web-Mercator x in [0, 1]. */
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web-Mercator y in [0, 1], growing southwards. */
    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.0511, Math.min(85.0511, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
