/*
 * Gesture callbacks for the drag-pin overlay's map. A double tap zooms in around the tapped point;
 * at maximum zoom, with the locator's zoomStreet flag on, it opens Street View there instead. The
 * map and the activity are reached through the overlay's locator.
 */
package eu.obsalin.transportlocator;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

final class DragPinGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
    DragPinGestureListener(DragPinOverlay pinoverlay) {
        super();
        overlay = pinoverlay;
    }

    @Override
    public final void onLongPress(MotionEvent motionevent) {
    }

    /**
     * Always returns true, so a double tap is consumed even when nothing happens.
     */
    @Override
    public final boolean onDoubleTap(MotionEvent motionevent) {
        // Below maximum zoom, zooms in while keeping the tapped pixel fixed.
        if (overlay.locator.mapView.getZoomLevel() < overlay.locator.mapView.getMaxZoomLevel())
            overlay.locator.mapView.getController().zoomInFixing((int)motionevent.getX(), (int)motionevent.getY());
        else
        if (overlay.locator.zoomStreet) {
            // At maximum zoom a double tap opens Street View at the tapped point
            GeoPoint geopoint = overlay.locator.mapView.getProjection().fromPixels((int)motionevent.getX(), (int)motionevent.getY());
            // E6 coordinates are divided by 1e6 to get degrees, e.g. 52229676 gives 52.229676.
            String s = (new StringBuilder("google.streetview:cbll=")).append((double)geopoint.getLatitudeE6() / 1000000D).append(",").append((double)geopoint.getLongitudeE6() / 1000000D).append("&cbp=1,0,,0,10&mz=21").toString();
            // ACTION_VIEW on this URI lets whichever installed app handles google.streetview open
            // the view.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(s));
            // If no app can handle the intent, the exception is swallowed and nothing opens.
            try {
                overlay.locator.startActivity(intent);
            }
            catch (Exception exception) {
            }
        }
        return true;
    }

    /**
     * Set once in the constructor; its locator supplies both the map view and the activity that
     * starts Street View.
     */
    final DragPinOverlay overlay;
}
