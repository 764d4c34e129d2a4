/*
 * Every double tap reads the map view, its zoom limits and the zoomStreet setting afresh through
 * the overlay's activity, so changes to them take effect without rebuilding the listener. The
 * street view case hands the tapped point to another app through an intent.
 */
package eu.obsalin.transportlocator;

import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

/**
 * Double tap zooms in, or opens street view at max zoom. Long presses are ignored here.
 */
final class StopGestureListener extends GestureDetector.SimpleOnGestureListener {

    final StopOverlay overlay;

    StopGestureListener(StopOverlay host)
    {
        super();
        overlay = host;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // double tap: zoom in
        if (overlay.activity.mapView.getZoomLevel() < overlay.activity.mapView.getMaxZoomLevel())
        {
            // Below max zoom, the tapped point stays fixed while zooming. At max zoom, street view
            // opens there only if zoomStreet is set.
            overlay.activity.mapView.getController().zoomInFixing((int) e.getX(), (int) e.getY());
        }
        else if (overlay.activity.zoomStreet)
        {
            // launch street view
            GeoPoint p = overlay.activity.mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
            // E6 integers become decimal degrees. For example, 51500000 becomes 51.5.
            String uri = "google.streetview:cbll=" + p.getLatitudeE6() / 1E6 + "," + p.getLongitudeE6() / 1E6 +
			    "&cbp=1,0,,0,10&mz=21";
		    // The VIEW intent is implicit, so whichever installed app handles the streetview
		    // scheme receives it.
		    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
            // If no app handles the street view URI, the map stays as it is.
            try {
                overlay.activity.startActivity(intent);
            } catch (Exception ex) {
            }
        }
        // The tap is always reported as handled, even when nothing happened (at max zoom with
        // zoomStreet off), so it is never passed on.
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
    }
}
