// Stand-in for OverlayItem of the Google Maps add-on (com.google.android.maps), written for this app.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Null until setMarker; ItemizedOverlay then uses its default marker. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
