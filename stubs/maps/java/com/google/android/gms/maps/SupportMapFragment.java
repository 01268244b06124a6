// Stand-in for Google Maps, which needs Google Play services on a device and whose served
// versions lack members this app calls: GoogleMap.setOnCameraChangeListener and
// GoogleMap.OnCameraChangeListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** Hosts one GoogleMap and shows it as a plain View that redraws when the map changes. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Hands over this fragment's map on the main thread, after the current message. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext(), map);
        map.changeListener = view::postInvalidate;
        return view;
    }

    @Override
    public void onDestroyView() {
        map.changeListener = null;
        super.onDestroyView();
    }

    /** Draws the map as the snapshot does, scaled to the view's size. */
    private static final class MapView extends View {

        private final GoogleMap map;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale((float) getWidth() / GoogleMap.SNAPSHOT_WIDTH,
                    (float) getHeight() / GoogleMap.SNAPSHOT_HEIGHT);
            map.draw(canvas);
            canvas.restore();
        }
    }
}
