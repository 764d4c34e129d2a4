/*
 * Runs the route reload on a background thread, then applies the result on the UI thread. The task
 * owns the cursor it loads until it hands it to the viewer, and closes it itself when the result
 * is empty or the activity is finishing. The downloading dialog is removed by its fixed id
 * whenever the activity is still running.
 */
package eu.obsalin.transportlocator;

import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Reloads the current route in the background and swaps it into the stop list. params are
 * service, operator, destination, time and journey.
 */
final class RefreshRouteTask extends AsyncTask {

    final RouteViewer viewer;
    private String service;
    private String operator;
    private String destination;
    private String time;
    private String journey;


    private RefreshRouteTask(RouteViewer routeviewer) {
        super();
        viewer = routeviewer;
    }

    /**
     * The byte argument is ignored. This is the constructor other classes use, because the
     * one-argument constructor is private.
     */
    RefreshRouteTask(RouteViewer routeviewer, byte byte0) {
        this(routeviewer);
    }


    @Override
    protected final Object doInBackground(Object params[]) {
        String args[] = (String[]) params;
        service = args[0];
        operator = args[1];
        destination = args[2];
        time = args[3];
        journey = args[4];
        try {
            StopDatabase stopdatabase = StopDatabase.getInstance(viewer.getApplicationContext());
            // The flags after the route id differ from the call in VerifyRouteTask, which passes
            // isRail or hasCurrentStop, then true and false. Any exception makes the task return
            // null, which onPostExecute reports as a failed refresh.
            return stopdatabase.loadRoute(viewer.getString(R.string.authtag_b), viewer.currentStopId, service, operator, destination, time,
                    journey, StopDatabase.defaultRouteId, viewer.hasCurrentStop, false, true, null);
        } catch (Exception exception) {
            return null;
        }
    }


    @Override
    protected final void onPostExecute(Object obj) {
        Cursor cursor = (Cursor) obj;
        // While the activity is finishing nothing is shown, and the loaded cursor is closed so it
        // is not left open.
        if (!viewer.isFinishing()) {
            try {
                // A failure to remove the dialog is ignored, so the result is still applied.
                viewer.removeDialog(R.id.DIALOG_DOWNLOADING_ROUTE);
            } catch (Exception e) {
                // ignore
            }
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // The old cursor is closed and the field replaced before changeCursor and
                    // computeTimes. computeTimes reads both the adapter's cursor and
                    // viewer.routeCursor, so both must already be the new one.
                    viewer.routeCursor.close();
                    viewer.routeCursor = cursor;
                    viewer.stopListAdapter.changeCursor(viewer.routeCursor);
                    viewer.stopListAdapter.computeTimes();
                    Toast.makeText(viewer, viewer.getResources().getString(R.string.message_route_refreshed_ok), Toast.LENGTH_SHORT).show();
                } else {
                    // An empty result keeps the old route on screen; only the new, empty cursor is
                    // closed.
                    cursor.close();
                    Toast.makeText(viewer, viewer.getResources().getString(R.string.message_route_refresh_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(viewer, viewer.getResources().getString(R.string.message_route_refresh_failed), Toast.LENGTH_SHORT).show();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
