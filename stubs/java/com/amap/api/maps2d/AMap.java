// Stand-in for AMap 2D map SDK (map2d): the controller of a blank MapView; it keeps the markers and the camera it is
// given and, having no tiles to fetch, reports itself loaded at once.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    private final MapView view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;

    AMap(MapView view) {
        this.view = view;
    }

    /** The listener hears onMapLoaded once, after the caller's current step. */
    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.onMapLoaded();
            }
        });
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }
}
