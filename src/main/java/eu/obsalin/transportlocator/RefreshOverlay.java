/*
 * Checks on each non-shadow draw whether the map's centre or zoom differs from the stored view,
 * and once enabled calls refreshOverlays for changes made while no touch is in progress;
 * initialise stores the starting view.
 */
package eu.obsalin.transportlocator;

import android.graphics.Canvas;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Refreshes the map's layers (TransportLocator.refreshOverlays) when the map has been moved or
 * zoomed other than by a touch, such as by centring on a place. Moves by touch are reported by
 * ScrollCatcherMapView when the touch ends.
 */
final class RefreshOverlay extends Overlay {

	final TransportLocator locator;
	private GeoPoint center;
	private int zoom;
	private boolean enabled;

	RefreshOverlay(TransportLocator locator) {
		this.locator = locator;
	}

	/** Takes the map's present view as the one the layers show. */
	final void initialise() {
		center = locator.mapView.getMapCenter();
		zoom = locator.mapView.getZoomLevel();
	}

	final void enable() {
		enabled = true;
	}

	/** Redraws the map, so that a move is looked for at once. */
	final void start() {
		locator.mapView.invalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		GeoPoint c = mapView.getMapCenter();
		int z = mapView.getZoomLevel();
		// The centre is compared by reference, and every change is stored even before enable, so
		// moves made earlier never cause a later refresh.
		if (c != center || z != zoom) {
			center = c;
			zoom = z;
			if (enabled && !locator.mapView.touching)
				locator.refreshOverlays();
		}
	}
}
