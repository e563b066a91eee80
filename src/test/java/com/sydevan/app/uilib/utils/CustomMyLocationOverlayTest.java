/*
 * Checks that CustomMyLocationOverlay.drawMyLocation stops a map pan in progress. The map is
 * animated towards one point, then the overlay draws at another onto a 10 by 10 bitmap. Afterwards
 * the controller must not be animating, and the centre latitude must still be 0 microdegrees,
 * reaching neither 45000000 nor the drawn point.
 */
package com.sydevan.app.uilib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomMyLocationOverlayTest {

    @Test
    public void drawingMyLocationStopsThePanWhereItStands() {
        Context context = RuntimeEnvironment.getApplication();
        MapView map = new MapView(context, "key");
        map.getController().animateTo(new GeoPoint(45000000, -73000000));
        new CustomMyLocationOverlay(context, map).drawMyLocation(
                new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)), map, new Location("gps"),
                new GeoPoint(1, 2), 0L);
        assertFalse(map.getController().isAnimating());
        assertEquals(0, map.getMapCenter().getLatitudeE6());
    }
}
