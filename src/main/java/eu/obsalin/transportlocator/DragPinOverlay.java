/*
 * Lets the user drag a pin across the map and, on release, stores it in StopDatabase and adds it
 * to this overlay. startDrag shows the floating pinDragView with a lift animation and creates a
 * placeholder pin. onTouchEvent then moves that view on each ACTION_MOVE and, on ACTION_UP, turns
 * the drop point into a GeoPoint and saves it. Events this class does not consume go to
 * dragGestureDetector first, then to the superclass.
 */
package eu.obsalin.transportlocator;

import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * Overlay that lets the user drag a new pin onto the map and stores the dropped pin in
 * StopDatabase.
 */
final class DragPinOverlay extends PinOverlay {
    public DragPinOverlay(TransportLocator transportlocator, Drawable drawable) {
        super(transportlocator, drawable);
        locator = transportlocator;
        dragging = false;
        draggedPin = null;
        liftAnimation = new AnimationSet(true);
        dragGestureListener = new DragPinGestureListener(this);
        dragGestureDetector = new GestureDetector(locator.getApplicationContext(), dragGestureListener);
        liftAnimation.addAnimation(AnimationUtils.loadAnimation(transportlocator, R.anim.drag_pin_lift));
        // Starts the image offset by pinOffsetX/pinOffsetY and slides it to its laid-out place,
        // using the set's duration at this point, which comes from the loaded lift animation.
        TranslateAnimation translateanimation = new TranslateAnimation(locator.pinOffsetX, 0.0F, locator.pinOffsetY, 0.0F);
        translateanimation.setDuration(liftAnimation.getDuration());
        liftAnimation.addAnimation(translateanimation);
    }

    public final void startDrag(int x, int y) {
        dragging = true;
        setPosition(x, y);
        locator.pinDragView.startAnimation(liftAnimation);
        locator.pinDragView.setVisibility(View.VISIBLE);
        // The stopId of -1 marks this as a new pin, so ACTION_UP inserts a row. The coordinates
        // here are replaced by the drop point.
        draggedPin = new StopOverlayItem(locator, "L1", -1, null, 51000000, 0, "S", null, false);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionevent, MapView mapview) {
        int action = motionevent.getActionMasked();
        // -1 means the slop has not been read yet, so the ViewConfiguration lookup runs once and
        // is cached on locator.
        if (locator.touchSlop == -1) {
            ViewConfiguration viewconfiguration = ViewConfiguration.get(locator);
            locator.touchSlop = viewconfiguration.getScaledTouchSlop();
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Records where the press began so ACTION_MOVE can measure movement against the
                // touch slop; the event still goes on to the detectors.
                suppressTap = false;
                longPressed = false;
                touchX = motionevent.getX();
                touchY = motionevent.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    locator.pinDragView.setVisibility(View.GONE);
                    dragging = false;
                    suppressTap = false;
                    // Drop point is the bottom of the dragged pin image
                    GeoPoint geopoint = mapview.getProjection().fromPixels(Math.round(motionevent.getX()) - locator.pinOffsetX, Math.round(motionevent.getY()) - locator.pinOffsetY + locator.pinDragView.getDrawable().getIntrinsicHeight());
                    int lat = geopoint.getLatitudeE6();
                    int lng = geopoint.getLongitudeE6();
                    // Joins the decimal latitude and longitude, so lat 51000000 and lng 0 give
                    // "L1510000000".
                    String stopCode = "L1" + lat + lng;
                    StopDatabase.open(locator.getApplicationContext());
                    // A negative id creates a new row; otherwise the existing pin is moved.
                    // A new pin is added only once it is stored.
                    if (draggedPin.stopId < 0) {
                        // Any exception is swallowed. If insertStop fails, no item is added and
                        // stopId stays negative.
                        try {
                            draggedPin.stopId = StopDatabase.insertStop(stopCode, locator.getResources().getString(R.string.text_new_pin_name), locator.getResources().getString(R.string.text_new_pin_street), lat, lng, "S", draggedPin.typeCode, "", null, null, true);
                            StopDatabase.markUsed(draggedPin.stopId);
                            addOverlayItem(new StopOverlayItem(locator, draggedPin.typeCode, draggedPin.stopId, stopCode, lat, lng, "S", null, false), locator.autoAddresses, true, false);
                        }
                        catch (Exception exception) { }
                    } else {
                        try {
                            StopDatabase.updatePin(draggedPin.stopId, lat, lng, stopCode);
                            StopDatabase.markUsed(draggedPin.stopId);
                        }
                        catch (Exception exception1) { }
                        // Rebuilt at the new position with the new code but keeping draggedPin's
                        // name and street. It is added even if the database update above failed.
                        StopOverlayItem p1 = new StopOverlayItem(locator, draggedPin.typeCode, draggedPin.stopId, stopCode, lat, lng, "S", null, false);
                        p1.name = draggedPin.name;
                        p1.street = draggedPin.street;
                        addOverlayItem(p1, false, false, false);
                    }
                    // Consumes the release that ends a drag, so the detectors never see it. A
                    // release without a drag breaks out and is delegated.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Before a drag, moving past the slop in either axis sets longPressed. For
                // example, with a slop of 16, a press at x 100 moved to 117 differs by 17.
                if (!dragging && !longPressed) {
                    int x = (int)motionevent.getX();
                    int y = (int)motionevent.getY();
                    if (Math.abs(x - touchX) > locator.touchSlop || Math.abs(y - touchY) > locator.touchSlop) {
                        longPressed = true;
                        break;
                    }
                }
                if (dragging) {
                    // Event coordinates are relative to mapview. Adding its parent's left and top
                    // moves them into pinDragView's layout space. The parent must be a
                    // FrameLayout, or the cast throws.
                    int frameLeft = ((FrameLayout)mapview.getParent()).getLeft();
                    int frameTop = ((FrameLayout)mapview.getParent()).getTop();
                    setPosition(frameLeft + (int)motionevent.getX(), frameTop + (int)motionevent.getY());
                    return true;
                }
                break;
            default:
                break;
        }
        // Short-circuits, so the superclass sees the event only when the gesture detector does not
        // consume it.
        return dragGestureDetector.onTouchEvent(motionevent) || super.onTouchEvent(motionevent, mapview);
    }

    private void setPosition(int x, int y) {
        android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams)locator.pinDragView.getLayoutParams();
        // pinDragView must use RelativeLayout params. The margins place the image so the touch
        // point lands at pinOffsetX/pinOffsetY inside it.
        layoutparams.setMargins(x - locator.pinOffsetX, y - locator.pinOffsetY, 0, 0);
        locator.pinDragView.setLayoutParams(layoutparams);
    }

    /**
     * True from startDrag until the next ACTION_UP.
     */
    boolean dragging;
    final TransportLocator locator;
    private StopOverlayItem draggedPin;
    AnimationSet liftAnimation;
    android.view.GestureDetector.SimpleOnGestureListener dragGestureListener;
    GestureDetector dragGestureDetector;
}
