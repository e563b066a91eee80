// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// a view that holds the map's centre and its controller; it draws no tiles.
package com.google.android.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    private final MapController controller = new MapController(this);

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }
}
