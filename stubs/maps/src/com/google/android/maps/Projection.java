// Stand-in for Projection of the Google Maps add-on (com.google.android.maps), written for this app.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Web-Mercator arithmetic: at zoom z the world is 256 * 2^z pixels square, and the map's centre
 * sits in the middle of the view.
 */
public final class Projection {
	private static final double EQUATOR_METERS = 2 * Math.PI * 6378137;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		GeoPoint c = mapView.getMapCenter();
		int z = mapView.getZoomLevel();
		// A null out throws NullPointerException here, unlike the Maps add-on's Projection, which
		// allocates and returns a new Point.
		out.x = (int) Math.round(x(in, z) - x(c, z)) + mapView.getWidth() / 2;
		out.y = (int) Math.round(y(in, z) - y(c, z)) + mapView.getHeight() / 2;
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		int z = mapView.getZoomLevel();
		return point(x(c, z) + x - mapView.getWidth() / 2, y(c, z) + y - mapView.getHeight() / 2, z);
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * size(mapView.getZoomLevel()) / EQUATOR_METERS);
	}

	static double size(int zoom) {
		return 256.0 * (1 << zoom);
	}

	static double x(GeoPoint p, int zoom) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * size(zoom);
	}

	static double y(GeoPoint p, int zoom) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size(zoom);
	}

	/** The point at world pixel (x, y); longitude wraps round, latitude stops at the world's edge. */
	static GeoPoint point(double x, double y, int zoom) {
		double size = size(zoom);
		x = (x % size + size) % size;
		y = Math.max(0, Math.min(size, y));
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		double lng = x / size * 360 - 180;
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}
}
