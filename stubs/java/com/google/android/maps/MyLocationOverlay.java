// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// the overlay that draws the device's own location on a MapView.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;

public class MyLocationOverlay {
    public MyLocationOverlay(Context context, MapView mapView) {
    }

    /** Draws a dot for the last fix; subclasses may draw something else. */
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        canvas.drawCircle(mapView.getWidth() / 2f, mapView.getHeight() / 2f, 8, new Paint());
    }
}
