/*
 * Remembers the map centre and zoom when a finger touches down, lets MapView handle the touch, and
 * calls the move listener's refreshOverlays when the touch ends with either value changed. After
 * the children and overlays are drawn, it draws the scale bar on top. preLoad creates the scale
 * bar, and cleanup drops the listener and overlays.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * The map view of map_layout. When a touch that moved or zoomed the map ends, it tells its move
 * listener; it also draws the scale bar over the overlays.
 */
public final class ScrollCatcherMapView extends MapView {

	/** Told when the user has moved the map. */
	interface MapMoveListener {
		void refreshOverlays();
	}

	private MapMoveListener moveListener;
	private ScaleBarOverlay scaleBar;
	private boolean scaleBarVisible;
	/** True while a finger is on the map. */
	boolean touching;
	private GeoPoint touchCenter;
	private int touchZoom;

	public ScrollCatcherMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Makes the scale bar, hidden until setScaleBarVisible. */
	final void preLoad() {
		scaleBar = new ScaleBarOverlay(getContext());
	}

	final void setMapMoveListener(MapMoveListener listener) {
		moveListener = listener;
	}

	final void setScaleBarVisible(boolean visible) {
		scaleBarVisible = visible;
		invalidate();
	}

	final boolean isScaleBarVisible() {
		return scaleBarVisible;
	}

	/** Drops the listener and the overlays, which hold the activity. */
	final void cleanup() {
		moveListener = null;
		getOverlays().clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			// Saved before MapView sees the touch, so the values at the end of the touch can be
			// compared with the map as it was when the touch began.
			touchCenter = getMapCenter();
			touchZoom = getZoomLevel();
		}
		boolean result = super.onTouchEvent(event);
		// Only the end of a touch is checked, so one drag with many moves gives at most one
		// refreshOverlays call.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			if (moveListener != null && (getMapCenter() != touchCenter || getZoomLevel() != touchZoom))
				moveListener.refreshOverlays();
		}
		return result;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// scaleBar stays null until preLoad runs. Drawing after super.dispatchDraw puts the bar
		// above the overlays.
		if (scaleBar != null)
			scaleBar.draw(canvas, this, false);
	}
}
