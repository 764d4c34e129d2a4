/*
 * Map overlay of stop markers that decides what a tap on a marker does. A tap either opens the
 * marker's balloon or acts on the stop, depending on the activity's tap preference and
 * suppressTap; acting picks the stop as journey start or end, hands its id back to the caller in
 * mode 3, or opens its departures. Items come from stop groups, search tasks and single additions,
 * each followed by populate so the base overlay rebuilds its positional index. Grouped stops are
 * resolved through their child stops, with a chooser dialog when there are several.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

// pin mode
class StopOverlay extends BalloonItemizedOverlay
{

    /**
     * Backing list for createItem and size; every change must be followed by populate because the
     * base overlay indexes items by position.
     */
    protected ArrayList items;
    /**
     * Items added with addToFavourites set.
     */
    ArrayList selectedItems;
    /**
     * At most one search runs; a request made meanwhile replaces pendingTask, so only the latest
     * queued search is kept.
     */
    StopSearchTask stopTask;
    StopSearchTask pendingTask;
    GestureDetector.SimpleOnGestureListener gestureListener;
    GestureDetector gestureDetector;
    /**
     * When set, the next tap on the map is consumed and cleared, and a marker tap swaps between
     * balloon and direct action.
     */
    protected boolean suppressTap;
    protected boolean longPressed;
    protected long lastTapTime;
    protected float touchX;
    protected float touchY;
    final TransportLocator activity;

    /**
     * With tap choice 0 a plain tap opens the balloon and a tap with suppressTap acts directly;
     * any other choice swaps these. Indices past the list end are ignored.
     */
    @Override
    protected boolean onTap(int index)
    {
        if (index >= items.size()) return false;
        StopOverlayItem overlayItem = (StopOverlayItem) items.get(index);

        boolean result;
        if (((activity.mapTapChoice == 0 && suppressTap) ||
                (activity.mapTapChoice != 0 && !suppressTap))) {
            result = onFocusTap(overlayItem);
        } else {
            // The balloon is lifted by the marker's top bound, e.g. a top of -15 gives an offset
            // of 15, so it sits above the drawable.
            setBalloonYOffset(-overlayItem.getMarker(0).getBounds().top);
            // Disabled items get a balloon without the disclosure indicator.
            setShowDisclosure(overlayItem.enabled);
            result = super.onTap(index);
        }
        return result;
    }

    /**
     * Every item must be a BalloonOverlayItem, or the cast fails.
     */
    @Override
    protected OverlayItem createItem(int i)
    {
        return (BalloonOverlayItem) items.get(i);
    }

    public StopOverlay(TransportLocator parent, Drawable defaultMarker) {
        super(boundCenter(defaultMarker), parent.mapView);
        items = new ArrayList();
        selectedItems = new ArrayList();

        gestureListener = new StopGestureListener(this);
        gestureDetector = new GestureDetector(parent.getApplicationContext(), gestureListener);
        suppressTap = false;
        longPressed = false;
        lastTapTime = -1;
        activity = parent;

        disableAnimateToFocus();
        requestRedraw();
        setShowDisclosure(true);
        // The empty list is populated so the base overlay starts with a consistent index.
        populate();
    }

    public int size() {
        return items.size();
    }

    // lets the menu listener reset the focused index, which is protected in ItemizedOverlay
    final void resetFocusedIndex() {
        setLastFocusedIndex(-1);
    }

    // lets the menu listener refresh the items, which is protected in ItemizedOverlay
    final void repopulate() {
        populate();
    }

    /**
     * Appends each group's pins in the map's unordered value order, keeping existing items and
     * duplicates; focus is reset because positions change.
     */
    public final void addStops(ArrayList stopGroups) {

        // add stops from groups to item collection
        for (Iterator iter = stopGroups.iterator(); iter.hasNext();) {
            StopGroup g = (StopGroup)iter.next();
            items.addAll(g.pinsById.values());
        }

        setLastFocusedIndex(-1);
        populate();
    }

    /**
     * Searches the given E6 bounding box, or queues the search when one is running.
     */
    public final void startSearch(int minLat, int minLng, int maxLat, int maxLng)
    {
        if (stopTask == null)
        {
            stopTask = new StopSearchTask(this, activity.getApplicationContext(), minLat, minLng, maxLat, maxLng);

            // start task
            try {
                stopTask.execute(new Void[] {});
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            // set task as pending for when current task finishes
            pendingTask = new StopSearchTask(this, activity.getApplicationContext(), minLat, minLng, maxLat, maxLng);
        }
        // Focus is reset and the list repopulated at once, before the search returns anything.
        setLastFocusedIndex(-1);
        populate();
    }

    /**
     * With the geocoder, a progress dialog is shown and selection waits for AddressCallback once
     * the address arrives; without it, the item is selected at once when select is set.
     */
    public final void addOverlayItem(StopOverlayItem item, boolean useGeocoder, boolean select, boolean addToFavourites)
    {
        items.add(item);
        if (addToFavourites)
            selectedItems.add(item);

        GeoPoint point = item.getPoint();
        final int latE6 = point.getLatitudeE6();
        final int lngE6 = point.getLongitudeE6();
        if (useGeocoder)
        {
            activity.showDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
            GeocodeTask task = new GeocodeTask();
            task.setListener(new AddressCallback(this, item, select));
            task.execute(activity.getApplicationContext(), latE6, lngE6);
            // Populated before the lookup returns, so the marker appears straight away.
            populate();
        }
        else
        {
            populate();
            if (select)
            {
                selectItem(item);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        // The gesture detector sees each event first; the base overlay gets it only if the
        // detector did not consume it.
        return gestureDetector.onTouchEvent(event) ||
        super.onTouchEvent(event, mapView);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // Only the non-shadow pass is drawn, so markers cast no shadow.
        if (!shadow)
        {
            super.draw(canvas, mapView, false);
        }
    }



    /**
     * A tap while suppressTap is set is consumed and the flag cleared, so the following tap
     * behaves normally; otherwise focus is cleared before the base handler runs.
     */
    @Override
    public boolean onTap(GeoPoint geoPoint, MapView mapView)
    {
        boolean result;
        if (suppressTap) {
            suppressTap = false;
            result = true;
        } else {
            clearFocus();
            result = super.onTap(geoPoint, mapView);
        }

        return result;
    }

    /**
     * Selects by simulating a marker tap, so the tap preference applies; an item not in the list
     * returns true and does nothing.
     */
    protected final boolean selectItem(StopOverlayItem item) {

        int index = items.indexOf(item);
        if (index >= 0)
        {
            return onTap(index);
        }
        else
        {
            return true;
        }
    }

    /**
     * Marks the item as journey start; the flags are set before onFocusTap, which in mode 4 stores
     * it as the start stop.
     */
    @Override
    protected final boolean onFocusAction(BalloonOverlayItem item)
    {
        activity.stopJourneyPanelViewer();

        activity.selectingFrom = true;
        activity.selectingTo = false;
        onFocusTap(item);

        // reveal panel if not showing
        if (activity.journeyPanelInner.getVisibility() != View.VISIBLE) {

            // apply current prefs
            JourneyPlanViewer.applyModeMask(activity.findViewById(R.id.journeySpecInner), activity.journeyOptions);

            // reveal panel
            activity.journeyPanelInner.setVisibility(View.VISIBLE);

            // shift journey panel down
            RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) activity.journeyPanel.getLayoutParams();
            // The margin becomes minus the inner panel's height and the slide is given that height
            // back, e.g. 120 px gives a margin of -120 and a slide of 120.
            mapParams.topMargin = -activity.journeyPanelInner.getHeight();
            activity.journeyPanel.setLayoutParams(mapParams);

            // slide the panel into view
            activity.slideJourneyPanelOut(-mapParams.topMargin);
        }
        return true;
    }


    /**
     * As onFocusAction, but the item becomes the journey destination.
     */
    @Override
    protected final boolean onFocusLongPress(BalloonOverlayItem item)
    {
        activity.stopJourneyPanelViewer();

        activity.selectingTo = true;
        activity.selectingFrom = false;
        onFocusTap(item);

        // reveal panel if not showing
        if (activity.journeyPanelInner.getVisibility() != View.VISIBLE) {

            // apply current prefs
            JourneyPlanViewer.applyModeMask(activity.findViewById(R.id.journeySpecInner), activity.journeyOptions);

            // reveal panel
            activity.journeyPanelInner.setVisibility(View.VISIBLE);

            // shift journey panel down
            RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) activity.journeyPanel.getLayoutParams();
            mapParams.topMargin = -activity.journeyPanelInner.getHeight();
            activity.journeyPanel.setLayoutParams(mapParams);

            // slide the panel into view
            activity.slideJourneyPanelOut(-mapParams.topMargin);
        }


        return true;
    }

    /**
     * Mode 4 fills whichever journey end is being selected and clears its flag, or opens
     * departures when neither is; mode 3 puts the stop id on mapManagerIntent and posts a back
     * press to leave; other modes open departures.
     */
    @Override
    protected final boolean onFocusTap(BalloonOverlayItem item)
    {
        if (activity.mode == 4)
        {
            clearFocus();
            if (activity.selectingFrom)
            {
                activity.fromStop = new AlternatePinItem(activity, (StopOverlayItem) item, true);
                activity.selectingFrom = false;
                activity.updateFromLabel();
                activity.refreshOverlays();
            }
            else if (activity.selectingTo)
            {
                activity.toStop = new AlternatePinItem(activity, (StopOverlayItem) item, false);
                activity.selectingTo = false;
                activity.updateToLabel();
                activity.refreshOverlays();
            }
            else
            {
                openDepartures(item);
            }
        }
        else if (activity.mode == 3)
        {
            activity.mapManagerIntent.putExtra("eu.obsalin.STOP_ID", item.stopId);
            activity.runOnUiThread(new BackPressRunnable(this));
        }
        else
        {
            openDepartures(item);
        }

        return true;
    }

    /**
     * Grouped stops whose code lacks the 940GZZLU prefix go through their child stops: none falls
     * back to the stop itself, one opens that child directly, several show a chooser.
     */
    protected final void openDepartures(BalloonOverlayItem item) {
        if (item.isGroup() && !item.stopCode.startsWith("940GZZLU")) {

            // multiple departures at stop - lookup alias stops
            try {
                StopDatabase.open(activity.getApplicationContext());
                // The zero and one cases close the cursor here; with several, the chooser's
                // dismiss listener closes it.
                final Cursor cursor = StopDatabase.queryChildStops(item.stopId);

                switch (cursor.getCount()) {

                    case 0:

                        // show departures for current stop only
                        cursor.close();
                        showDepartures(item);
                        break;

                    case 1:

                        // open departure list for alias stop
                        cursor.moveToPosition(0);
                        openDepartureList(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                        cursor.close();
                        break;

                    default:

                        // show a dialog with a list of related stops
                        Dialog dialog = new AlertDialog.Builder(activity)
                                .setAdapter(new StopChildAdapter(activity, cursor),
                                        new CursorClickListener(this, cursor))
                                .create();
                        dialog.setOnDismissListener(new CursorDismissListener(this, cursor));
                        dialog.show();
                        break;
                }
            } catch (Exception ex) {
                // Errors are only logged; the user sees nothing.
                Log.d("TransportLocator", String.valueOf(ex.getMessage()));
            }
        } else {
            // show departures for current stop only
            showDepartures(item);
        }
    }

    // called when user clicks a selected item
    @Override
    protected final boolean onFocusTapAt(int i, BalloonOverlayItem item)
    {
        // build menu
        if (item != null)
        {
            // The label array is picked by the same 'L' test as the value array in
            // MenuChoiceListener, and i becomes that listener's item index.
            new AlertDialog.Builder(activity)
                    .setTitle(item.getTitle())
                    .setItems(activity.getResources().getStringArray(
                            item.typeCode.charAt(0) == 'L' ? R.array.mapPinDetailChoices : R.array.mapStopDetailChoices),
                            new MenuChoiceListener(this, item, i))
                    .show();
        }
        return true;
    }

    /**
     * Departures open only if the item has them and, for a PinItem, its iconIndex is below 97;
     * otherwise non-'L' items get a toast and 'L' items get nothing.
     */
    private void showDepartures(BalloonOverlayItem item) {

        if (item.hasDepartures() && (!(item instanceof PinItem) || ((PinItem) item).iconIndex < 97)) {
            openDepartureList(item.stopId, item.getTitle(), item.getSnippet());
        }
        else if (!item.typeCode.startsWith("L"))
        {
            // show error message
            Toast.makeText(activity, R.string.text_departures_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    // Orders the items from north to south, so that a marker further south is drawn over the
    // markers behind it and is hit first.
    static final void sortItems(StopOverlay overlay) {
        ((ArrayList<BalloonOverlayItem>) overlay.items).sort(Comparator.comparingInt(item -> -item.getPoint().getLatitudeE6()));
    }

    // The pending task becomes the running one: its slot is cleared.
    static final void startTask(StopOverlay overlay) {
        overlay.pendingTask = null;
    }

    /**
     * Saves the navigation state before leaving; a pending departureStamp is sent once and
     * cleared, so later lists are opened without it.
     */
    final void openDepartureList(int stopId, String stopName, String stopStreet) {
        activity.pushNavigationState();

        Intent i = new Intent(activity.getApplicationContext(), DeparturesListViewer.class);
        i.putExtra("eu.obsalin.STOP_ID", stopId);
        i.putExtra("eu.obsalin.STOP_NAME", stopName);
        i.putExtra("eu.obsalin.STOP_STREET", stopStreet);
        if (activity.departureStamp != null) {
            i.putExtra("eu.obsalin.DATESTR", activity.departureStamp);
            activity.departureStamp = null;
        }

        activity.startActivity(i);
    }

}
