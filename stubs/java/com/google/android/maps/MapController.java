// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// the map's controller, which pans the map's centre towards a target and can stop that pan.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;
    private GeoPoint animationTarget;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Starts a pan towards the point; the centre reaches it when the pan ends. */
    public void animateTo(GeoPoint point) {
        animationTarget = point;
    }

    public boolean isAnimating() {
        return animationTarget != null;
    }

    /** Stops the pan: where it stands, or at its target when jumpToFinish is true. */
    public void stopAnimation(boolean jumpToFinish) {
        if (animationTarget != null && jumpToFinish)
            mapView.center = animationTarget;
        animationTarget = null;
    }
}
