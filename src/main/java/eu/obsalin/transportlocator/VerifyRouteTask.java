/*
 * Verifies the current route by reloading it from StopDatabase on a background thread. On the UI
 * thread it then replaces the viewer's route cursor, recomputes the stop times, shows the route's
 * vehicle comment and refreshes the route info. The parameters are service, operator, destination,
 * time and journey, followed by the id of the dialog to remove when done, given as a decimal
 * string. The task closes the loaded cursor itself when it is empty or the activity is finishing;
 * otherwise the cursor passes to the viewer.
 */
package eu.obsalin.transportlocator;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

final class VerifyRouteTask extends AsyncTask {

    final RouteViewer viewer;
    private String service;
    private String operator;
    private String destination;
    private String time;
    private String journey;
    private int dialogId;


    private VerifyRouteTask(RouteViewer routeviewer) {
        super();
        viewer = routeviewer;
    }

    VerifyRouteTask(RouteViewer routeviewer, byte byte0) {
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
        // The dialog id arrives as text because every parameter is a string, and it is parsed
        // before the load.
        dialogId = Integer.parseInt(args[5]);
        Cursor cursor;
        try {
            StopDatabase stopdatabase = StopDatabase.getInstance(viewer.getApplicationContext());
            // Compared with RefreshRouteTask, the flags after the route id here are isRail or
            // hasCurrentStop, then true and false. Any exception makes the task return null, which
            // onPostExecute reports as a failed verification.
            cursor = stopdatabase.loadRoute(viewer.getString(R.string.authtag_b), viewer.currentStopId, service, operator, destination, time, journey, StopDatabase.defaultRouteId,
                    viewer.isRail || viewer.hasCurrentStop, true, false, null);
        } catch (Exception exception) {
            return null;
        }
        return cursor;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Cursor cursor = (Cursor) obj;
        // While the activity is finishing, nothing is shown and only the loaded cursor is closed.
        if (!viewer.isFinishing()) {
            try {
                viewer.removeDialog(dialogId);
            } catch (Exception e) {
                // ignore
            }
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // The swap follows the same order as a refresh: close, assign, changeCursor,
                    // then computeTimes, which reads viewer.routeCursor.
                    viewer.routeCursor.close();
                    viewer.routeCursor = cursor;
                    viewer.stopListAdapter.changeCursor(viewer.routeCursor);
                    viewer.stopListAdapter.computeTimes();
                    TextView commentView = (TextView) viewer.findViewById(R.id.comment);
                    // The comment comes from the VehicelDesc column of the first row. A null or
                    // empty value leaves the comment view as it was.
                    if (viewer.routeCursor != null && viewer.routeCursor.moveToFirst()) {
                        String comment = viewer.routeCursor.getString(viewer.routeCursor.getColumnIndex("VehicelDesc"));
                        if (comment != null && comment.length() > 0) {
                            commentView.setText(comment);
                            commentView.setVisibility(View.VISIBLE);
                        }
                    }
                    // updateRouteInfo runs after the swap, so it sees the verified route.
                    viewer.updateRouteInfo();
                    Toast.makeText(viewer, viewer.getResources().getString(R.string.message_verified_ok), Toast.LENGTH_SHORT).show();
                } else {
                    // An empty result keeps the old route on screen and reports failure.
                    cursor.close();
                    Toast.makeText(viewer, viewer.getResources().getString(R.string.message_verify_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(viewer, viewer.getResources().getString(R.string.message_verify_failed), Toast.LENGTH_SHORT).show();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
