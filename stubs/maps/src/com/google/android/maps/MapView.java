// Stand-in for MapView of the Google Maps add-on (com.google.android.maps), written for this app.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps a centre and a zoom level, paints a plain background and its
 * overlays, pans on drag and hands touches and taps to the overlays. Children added with
 * MapView.LayoutParams stay at their GeoPoint.
 */
public class MapView extends ViewGroup {
	private static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = 0xFFEDEAE2;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final int touchSlop;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private float lastX, lastY;
	private boolean dragged;
	private boolean traffic;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		/** Only MODE_MAP (placed at point) exists here. */
		public int mode = MODE_MAP;
		final GeoPoint point;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	final void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * This stub always gives 21, while the add-on's MapView gives the deepest zoom its map data
	 * offers at the current centre.
	 */
	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public int getLatitudeSpan() {
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360E6 / Projection.size(zoom));
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** No tiles are drawn, so satellite, traffic and zoom controls change nothing; traffic is only kept. */
	public void setSatellite(boolean on) {
	}

	public void setTraffic(boolean on) {
		traffic = on;
	}

	public boolean isTraffic() {
		return traffic;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		Rect at = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child.getLayoutParams() instanceof LayoutParams))
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			projection.toPixels(lp.point, p);
			Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
					new Rect(p.x, p.y, p.x, p.y), at);
			child.layout(at.left, at.top, at.right, at.bottom);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Overlays see each event first, topmost first. Otherwise a drag pans the map, and a release
	 * within the touch slop of its press is a tap at that point.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
			lastY = event.getY();
			dragged = false;
		}
		Overlay[] list = overlays.toArray(new Overlay[0]);
		for (int i = list.length - 1; i >= 0; i--) {
			if (list[i].onTouchEvent(event, this)) {
				dragged = true;
				return true;
			}
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				float dx = lastX - event.getX();
				float dy = lastY - event.getY();
				if (dragged || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
					dragged = true;
					moveTo(projection.fromPixels(getWidth() / 2 + (int) dx, getHeight() / 2 + (int) dy), zoom);
					lastX -= (int) dx;
					lastY -= (int) dy;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragged) {
					GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
					for (int i = list.length - 1; i >= 0; i--) {
						if (list[i].onTap(point, this))
							break;
					}
					invalidate();
				}
				break;
		}
		return true;
	}
}
