// Stand-in for MapController of the Google Maps add-on (com.google.android.maps), written for this app.
package com.google.android.maps;

/** Moves and zooms its MapView at once; there is no animation. */
public final class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Returns the zoom level now set, after clamping to 1..getMaxZoomLevel(). */
	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}

	/** Zooms to the deepest level at which both spans fit in the view. */
	public void zoomToSpan(int latSpanE6, int lngSpanE6) {
		int zoom = mapView.getZoomLevel();
		int z = mapView.getMaxZoomLevel();
		while (z > 1 && (mapView.getLatitudeSpan() * Math.pow(2, zoom - z) < latSpanE6
				|| mapView.getLongitudeSpan() * Math.pow(2, zoom - z) < lngSpanE6))
			z--;
		setZoom(z);
	}

	/** Zooms in one level, keeping the point under pixel (x, y) where it is. */
	public boolean zoomInFixing(int x, int y) {
		int z = mapView.getZoomLevel() + 1;
		if (z > mapView.getMaxZoomLevel())
			return false;
		GeoPoint p = mapView.getProjection().fromPixels(x, y);
		mapView.moveTo(Projection.point(Projection.x(p, z) - x + mapView.getWidth() / 2,
				Projection.y(p, z) - y + mapView.getHeight() / 2, z), z);
		return true;
	}
}
