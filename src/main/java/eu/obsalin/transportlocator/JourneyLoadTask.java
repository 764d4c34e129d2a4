/*
 * Loads a stored journey in the background and hands it to JourneyPlanViewer on the UI thread.
 * loadJourney reads the journey row and its itineraries. With showProgress, it also reloads the
 * departure time, options, credit, timestamp and both end stops straight into the viewer from the
 * background thread, and a progress dialog is shown before the load and removed after it. The
 * itineraries are collected in loaded and copied into viewer.itineraries only in onPostExecute.
 * That method then stores the returned journey id, which is -1 when the row is missing or an error
 * occurred, and refreshes the views.
 */
package eu.obsalin.transportlocator;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

final class JourneyLoadTask extends AsyncTask<Long, Object, Object> {
    final JourneyPlanViewer viewer;
    /**
     * Decides both whether the dialog is shown and whether the journey header fields are reloaded.
     */
    private boolean showProgress;
    /** The itineraries read in the background, moved into viewer.itineraries on the UI thread. */
    private List loaded;

    @Override
    protected final Object doInBackground(Long... ids) {
        return loadJourney(ids);
    }

    @Override
    protected final void onPostExecute(Object object) {
        // This is the id returned by loadJourney; -1 means the row was not found or an exception
        // was caught.
        Long result = (Long) object;
        if (showProgress) {
            try {
                viewer.removeDialog(R.id.DIALOG_RETRIEVING_JRNY);
            } catch (Exception e) {
                // eat this please
            }
        }
        // loaded stays null when there was no cursor, no row, or an error before the list was
        // made; the viewer's itineraries are then left as they were.
        if (loaded != null) {
            viewer.itineraries.clear();
            viewer.itineraries.addAll(loaded);
        }
        // journeyId is set even while the activity is finishing; refreshViews runs only when it is
        // not.
        viewer.journeyId = result;
        if (!viewer.isFinishing()) {
            viewer.refreshViews();
        }
    }

    JourneyLoadTask(JourneyPlanViewer viewer, boolean showProgress) {
        super();
        this.viewer = viewer;
        this.showProgress = showProgress;
    }

    @Override
    protected final void onPreExecute() {
        // onPostExecute removes this dialog only under the same flag.
        if (showProgress)
            viewer.showDialog(R.id.DIALOG_RETRIEVING_JRNY);
    }

    /** Loads a journey from the database, at the provided journeyId */
    private Long loadJourney(Long... ids) {
        Long result;
        // Only the first id is used.
        long journeyId = ids[0];
        StopDatabase.open(viewer.getApplicationContext());
        try {
            Cursor cursor = StopDatabase.queryJourney(journeyId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Time, options, credit and end points are reloaded only with showProgress;
                    // otherwise only the itinerary list is refreshed.
                    if (showProgress)
                    {
                        // Column 0 holds milliseconds, and the departure time's previous timezone
                        // is reapplied after setting it.
                        String timezone = viewer.departureTime.timezone;
                        viewer.departureTime.set(cursor.getLong(0));
                        viewer.departureTime.switchTimezone(timezone);
                        viewer.options = cursor.getInt(1);
                        viewer.credit = cursor.getString(14);
                        viewer.timestamp = new Time();
                        String txt = cursor.getString(15);
                        try {
                            // Column 15 is read as a date in its first 10 characters and a time
                            // from character 12 on. A value shaped YYYY-MM-DD hh:mm:ss becomes
                            // YYYY-MM-DDThh:mm:ss+00:00 and is parsed as UTC.
                            viewer.timestamp.parse3339(String.format("%sT%s+00:00", txt.substring(0, 10), txt.substring(11)));
                        } catch (Exception e) {
                            // A null, short or unparsable text falls back to the departure time.
                            viewer.timestamp.set(viewer.departureTime);
                        }
                        // The from stop is built from columns 2, 12, 3 and 4 and then takes its
                        // name and street from columns 5 and 6. The to stop uses columns 7, 13, 8
                        // and 9, then 10 and 11.
                        viewer.fromStop = new BalloonOverlayItem("L1",
                            cursor.getInt(2),
                            cursor.getString(12),
                            cursor.getInt(3),
                            cursor.getInt(4), "X",
                            null, false);
                        viewer.fromStop.name = cursor.getString(5);
                        viewer.fromStop.street = cursor.getString(6);
                        viewer.toStop = new BalloonOverlayItem("L1",
                            cursor.getInt(7),
                            cursor.getString(13),
                            cursor.getInt(8),
                            cursor.getInt(9), "X",
                            null, false);
                        viewer.toStop.name = cursor.getString(10);
                        viewer.toStop.street = cursor.getString(11);
                    }
                    // The list is started before reading, so a failure below leaves the viewer's
                    // list empty.
                    loaded = new ArrayList();
                    // Set from the background thread, before the list is read.
                    viewer.pendingScroll = 0;
                    List<Trip> trips = StopDatabase.queryItineraries(journeyId);
                    if (trips != null && !trips.isEmpty()) {
                        loaded.addAll(trips);
                        // The trailing null added with showProgress is rendered by the adapter as
                        // the later row.
                        if (!loaded.isEmpty() && showProgress)
                            loaded.add(null);
                    } else {
                        // With no itineraries the result is still the journey id, and the empty
                        // loaded list clears the viewer's list.
                        viewer.textRes = R.string.text_no_itineraries;
                    }
                    result = journeyId;
                } else {
                    result = -1L;
                }
                cursor.close();
            } else {
                // With no cursor the id is kept, but loaded stays null, so the list is not
                // touched.
                result = journeyId;
            }

        } catch (Exception e) {
            // Any exception gives -1.
            result = -1L;
        }
        return result;
    }
}
