/*
 * Loads the stops inside one map rectangle from StopDatabase in the background, then rebuilds the
 * owning StopOverlay's items on the UI thread. The box size and the activity's settings choose one
 * of three stop-type sets for the query. The new stops are merged with route endpoints, selected
 * items and any pending stop, then sorted and repopulated. The overlay keeps one running task in
 * stopTask and at most one queued in pendingTask.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

/**
 * Loads the stops inside one map rectangle off the UI thread and hands back a status code: 0
 * success, 4 SQLite error, 8 illegal state, 12 any other failure.
 */
final class StopSearchTask extends AsyncTask {

    final StopOverlay owner;

    private int maxLng;

    Context context;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders those two calls, so no
     * locking is used.
     */
    Cursor cursor = null;

    private int minLat;

    private int minLng;

    private int maxLat;

    private Integer queryStops() {
        try {
            // For example, a box 20000 high and 5000 wide uses no filter, since both spans are
            // nonzero and at most 30000. With groupStops on it then uses the grouped types, since
            // 20000 exceeds 10000.
            int latSpan = maxLat - minLat;
            int lngSpan = maxLng - minLng;
            boolean useFilter = false;
            // A zero or very large span switches to the stop filter and turns off automatic
            // download.
            if (latSpan > 30000 || lngSpan > 30000 || latSpan == 0 || lngSpan == 0)
                useFilter = true;
            boolean ungrouped;
            // Grouped stop types are used only when grouping is on and either span exceeds 10000;
            // the same flag is passed to the query.
            if (owner.activity.groupStops && (latSpan > 10000 || lngSpan > 10000))
                ungrouped = false;
            else
                ungrouped = true;
            // The filter choice has priority: the span check first, then the grouping check.
            cursor = StopDatabase.getInstance(context).queryStopsInArea(owner.activity.handler, minLat, minLng, maxLat, maxLng, TransportLocator.stopPointColumns, useFilter ? owner.activity.stopFilter : ungrouped ? owner.activity.stopTypes : owner.activity.groupedStopTypes, ungrouped, owner.activity.autoDownload && !useFilter);
            return Integer.valueOf(0);
        }
        catch (SQLiteException sqliteexception) {
            return Integer.valueOf(4);
        }
        catch (IllegalStateException illegalstateexception) {
            return Integer.valueOf(8);
        }
        catch (Exception exception) {
            return Integer.valueOf(12);
        }
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        // Runs on the background thread; the parameters are ignored because the box comes from the
        // constructor.
        return queryStops();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        // Codes 4 and 8 are silent. Any other failure shows the connection dialog and then falls
        // through to the break. On failure the current items are kept.
        switch(((Integer)obj).intValue()) {
            default:
                if(!owner.activity.isFinishing())
                    owner.activity.showDialog(R.id.DIALOG_CONNECTION_PROBLEM);
            case 4: // '\004'
            case 8: // '\b'
                break;

            case 0: // '\0'
                // If a successful query returns no cursor, the old items stay in place.
                if(cursor != null)
                    try {
                        // When the activity is finishing, the list is left alone but the cursor is
                        // still closed.
                        if(!owner.activity.isFinishing()) {
                            owner.items.clear();
                            // An exception while building items is swallowed; the items added
                            // before it stay in the list.
                            for(boolean flag = cursor.moveToFirst(); flag; flag = cursor.moveToNext()) {
                                int i = cursor.getInt(0);
                                // Column order used here: 0 id, 1 and 2 coordinates, 3, 4, 5 and 6
                                // passed through as strings.
                                owner.items.add(new StopOverlayItem(owner.activity, cursor.getString(4), i, cursor.getString(6), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(5), owner.activity.preferArrows));
                            }

                        }
                        cursor.close();
                    }
                    catch(Exception exception) { }
                break;
        }
        // Modes 0 and 4 always re-add the route endpoints. A linked item of type "L0" is added
        // with them, so source must be non-null whenever an endpoint is set.
        if(owner.activity.mode == 4 || owner.activity.mode == 0) {
            if(owner.activity.fromStop != null) {
                owner.items.add(owner.activity.fromStop);
                if(owner.activity.fromStop.source.typeCode.equals("L0"))
                    owner.items.add(owner.activity.fromStop.source);
            }
            if(owner.activity.toStop != null) {
                owner.items.add(owner.activity.toStop);
                if(owner.activity.toStop.source.typeCode.equals("L0"))
                    owner.items.add(owner.activity.toStop.source);
            }
        }
        // Selected and pending items are added after every result, including failures.
        owner.items.addAll(owner.selectedItems);
        if(owner.activity.pendingStop != null)
            owner.items.add(owner.activity.pendingStop);
        // Sorting comes after all additions, so endpoints, selections and the pending stop take
        // their sorted places among the found stops.
        StopOverlay.sortItems(owner);
        owner.repopulate();
        // The pending stop is selected only after repopulate, so it is already among the overlay's
        // items. It is then cleared so later searches do not add it again.
        if(owner.activity.pendingStop != null) {
            owner.activity.stopsOverlay.selectItem(owner.activity.pendingStop);
            owner.activity.pendingStop = null;
        }
        // onPostExecute already runs on the UI thread, so runOnUiThread runs the redraw at once.
        owner.activity.runOnUiThread(new InvalidateRunnable(this));
        // Only one task runs at a time. A queued task becomes the current one here; otherwise the
        // slot is cleared.
        if(owner.pendingTask != null) {
            // An AsyncTask can execute only once, so the queued entry is a new task object; it
            // becomes stopTask before it is executed.
            owner.stopTask = owner.pendingTask;
            StopOverlay.startTask(owner);
            owner.stopTask.execute(new Void[0]);
        } else {
            owner.stopTask = null;
        }
    }

    /**
     * Argument order is minLat, minLng, maxLat, maxLng.
     */
    StopSearchTask(StopOverlay stopoverlay, Context context1, int minLat, int minLng, int maxLat, int maxLng) {
        super();
        owner = stopoverlay;
        context = context1;
        this.minLat = minLat;
        this.minLng = minLng;
        this.maxLat = maxLat;
        this.maxLng = maxLng;
    }
}
