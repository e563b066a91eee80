/*
 * A MyLocationOverlay whose only change is its drawing hook: each location fix halts any running
 * map animation and draws nothing.
 */
package com.sydevan.app.uilib.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class CustomMyLocationOverlay extends MyLocationOverlay {
	  public CustomMyLocationOverlay(Context context, MapView mapView) {
	    super(context, mapView);
	  }

	  // Stops the map animation instead of drawing the location marker.
	  @Override
	  protected void drawMyLocation(Canvas canvas, MapView mapView,
	    Location lastFix,
	    GeoPoint myLocation, long when) {
	    MapController mapController = mapView.getController();
	    // Passing false stops the animation where it is rather than jumping to its end point.
	    mapController.stopAnimation(false);
	  }
	}
