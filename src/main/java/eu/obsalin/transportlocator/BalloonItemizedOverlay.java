/*
 * Shows one popup balloon for the tapped or focused item of a Google Maps ItemizedOverlay. onTap
 * and setFocusItem both record the focus item and call showBalloon, which builds the BalloonView
 * on first use, clears the balloons of every other BalloonItemizedOverlay on the same MapView and
 * pins the view to the item's GeoPoint. A static tapPending flag, shared by all instances, is set
 * on each tap and cleared 300 ms after the last one.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public abstract class BalloonItemizedOverlay extends ItemizedOverlay {

    private static Handler handler = new Handler();

    /**
     * One flag, Handler and clearing task serve all instances, so the flag reflects a tap on any
     * overlay.
     */
    static boolean tapPending = false;
    private static Runnable clearTapTask = new ClearTapTask();

    private boolean redrawPending = true;
    private boolean showDisclosure = false;
    private boolean animateToFocus = true;

    // balloon Overlay
    private BalloonView balloon;
    private View balloonInnerView;
    private int balloonYOffset;

    private MapView mapView;
    final MapController mapController;

    BalloonOverlayItem focusItem;
    int tappedIndex;


    private static final class ClearTapTask implements Runnable {
        public void run() {
            tapPending = false;
        }
    };

    public OverlayItem getFocus(){return focusItem;};

    @Override
    public void setFocus(OverlayItem item){setFocusItem((BalloonOverlayItem)item);};

    public BalloonItemizedOverlay(Drawable defaultMarker,MapView mapView) {
        super(defaultMarker);

        this.mapView = mapView;
        this.balloonYOffset=0;
        mapController=mapView.getController();
    }

    public final void setBalloonYOffset(int theOff){

        // Takes effect at the next showBalloon, as the balloon's bottom padding.
        balloonYOffset = theOff;
    } // end func


    protected boolean onFocusTap(BalloonOverlayItem focusThis){
        // default implementation does nothing
        return false;
    }

    protected boolean onFocusTapAt(int index, BalloonOverlayItem focusThis){
        // default implementation does nothing
        return false;
    }

    protected boolean onFocusLongPress(BalloonOverlayItem focusThis){
        // default implementation does nothing
        return false;
    }

    protected boolean onFocusAction(BalloonOverlayItem focusThis){
        // default implementation does nothing
        return false;
    }

    protected boolean onTap(final int index) {
        // mark a tap as pending; the flag is cleared again 300 ms later
        handler.removeCallbacks(clearTapTask);
        tapPending = true;
        // Removing the pending task first restarts the window, so rapid taps keep the flag set
        // until 300 ms after the last one.
        handler.postDelayed(clearTapTask, 300);

        this.tappedIndex = index;

        // createItem must return a BalloonOverlayItem here or the cast fails.
        this.focusItem = (BalloonOverlayItem) createItem(index);

        setLastFocusedIndex(index);

        showBalloon();

        if(animateToFocus)
            mapController.animateTo(focusItem.getPoint()); // centre the map on the tapped item

        // Returning true tells ItemizedOverlay the tap was handled.
        return true;
    } // end func

    public final void hideBalloon(){

        // Unlike clearFocus, keeps focusItem, so the same item can be shown again.
        if(focusItem != null && balloon != null)
            balloon.setVisibility(View.GONE);

    } // end func

    public final void clearFocus() {

        if(balloon != null) if(balloon.getVisibility()==View.VISIBLE)

            balloon.setVisibility(View.GONE);

        focusItem=null;
    } // end func

    public final void setFocusItem(BalloonOverlayItem item) {

        // Updates ItemizedOverlay's own focus first, so getLastFocusedIndex below reflects the new
        // item.
        super.setFocus(item);
        tappedIndex = getLastFocusedIndex();
        this.focusItem = item;

        if(item == null)
        // Get rid of the balloon
            clearFocus();
        else
        // Update the balloon display with the content for the balloon
            showBalloon();
    } // end func

    // returns true if the balloon view already existed
    private boolean showBalloon() {

        boolean existed = false;

        if(balloon == null) {
            Context context = mapView.getContext();
            balloon=new BalloonView(context);
            balloonInnerView = balloon.findViewById(R.id.balloon_inner_layout);
            balloonInnerView.setOnTouchListener(new BalloonTouchListener(this));
            // showDisclosure is read only when the balloon is first built, so setShowDisclosure
            // has no effect afterwards.
            if(showDisclosure){
                View clickView = balloon.findViewById(R.id.balloon_disclosure);
                if(clickView != null){
                    clickView.setVisibility(View.VISIBLE);
                    clickView.setOnClickListener(new DisclosureClickListener(this));
                }
                View toHereView = balloon.findViewById(R.id.balloon_to_here);
                if(toHereView != null){
                    toHereView.setVisibility(View.VISIBLE);
                    toHereView.setOnClickListener(new ToHereClickListener(this));
                }
                View fromHereView = balloon.findViewById(R.id.balloon_from_here);
                if(fromHereView != null){
                    fromHereView.setVisibility(View.VISIBLE);
                    fromHereView.setOnClickListener(new FromHereClickListener(this));
                }
            }
        }
        else
            existed=true;

        balloon.setVisibility(View.GONE);

        // hide the balloons of the other balloon overlays
        List<Overlay> mapOverlays =mapView.getOverlays();
        int overlayCount = mapOverlays.size();

        if(overlayCount > 1){

            for (Overlay uknOvr : mapOverlays){
                if(uknOvr instanceof BalloonItemizedOverlay && uknOvr!=this){
                    BalloonItemizedOverlay otherOverlay = (BalloonItemizedOverlay)uknOvr;
                    // clearFocus never calls showBalloon, so clearing other overlays cannot
                    // recurse back here.
                    otherOverlay.clearFocus();
                }
            }
        }

        if(focusItem != null)
            balloon.setData(focusItem);


        GeoPoint point = focusItem.getPoint();
        // BOTTOM_CENTER puts the balloon's bottom centre on the item's point, so it sits above the
        // marker; MODE_MAP keeps it there as the map pans.
        MapView.LayoutParams mapLayoutParams = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT,
                point,
                MapView.LayoutParams.BOTTOM_CENTER);
        mapLayoutParams.mode=MapView.LayoutParams.MODE_MAP;
        balloon.setVisibility(View.VISIBLE);
        balloon.setPadding(10, 0, 10, balloonYOffset);
        // The view is added to mapView only on the first call; later calls just move it.
        if (existed) {
            balloon.setLayoutParams(mapLayoutParams);
        } else {
            mapView.addView(balloon, mapLayoutParams);
        }
        return existed;
    } // end func

    public final void requestRedraw() {
        redrawPending = true;
    }

    // setter for additional clicklistener on the disclosure button shown in the balloon
    public final void setShowDisclosure(boolean showDisclosure){
        this.showDisclosure = showDisclosure;
    }


    // setter for animation on tap
    public final void disableAnimateToFocus(){
        animateToFocus = false;
    }

} // end class
