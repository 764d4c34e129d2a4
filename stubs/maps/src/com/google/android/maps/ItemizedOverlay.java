// Stand-in for ItemizedOverlay of the Google Maps add-on (com.google.android.maps), written for this app.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** Draws and hit-tests the items that the last populate() collected from createItem. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the drawable is centred on the point. */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w / 2, h / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			list.add(createItem(i));
		items = list;
	}

	protected int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	public void setFocus(Item item) {
		lastFocusedIndex = items.indexOf(item);
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing in this stub, whereas the Maps add-on's ItemizedOverlay
		// draws a shadow for each marker.
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		Point p = new Point();
		for (Item item : items) {
			projection.toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/** Hands a tap inside an item's marker bounds to onTap(index), topmost item first. */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, new Point());
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			projection.toPixels(items.get(i).getPoint(), p);
			Rect bounds = markerOf(items.get(i)).getBounds();
			if (bounds.contains(tap.x - p.x, tap.y - p.y))
				return onTap(i);
		}
		return false;
	}
}
