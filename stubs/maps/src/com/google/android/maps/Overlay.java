// Stand-in for Overlay of the Google Maps add-on (com.google.android.maps), written for this app.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** MapView draws its overlays in list order, each once with shadow true and once with false. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true to consume the event. Overlays are asked topmost (last) first. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/** Called for a tap on the map, topmost overlay first, until one returns true. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
