/*
 * Writes a trip's current alarm bit set to the stop database on a background thread, so the list
 * adapter can clear an alarm without blocking the UI.
 */
package eu.obsalin.transportlocator;

import android.os.AsyncTask;

final class AlarmSaveTask extends AsyncTask<Object, Object, Object> {
    final JourneyPlanAdapter adapter;
    final Trip journey;

    AlarmSaveTask(JourneyPlanAdapter adapter, Trip journey) {
        this.adapter = adapter;
        this.journey = journey;
    }

    @Override
    protected final Object doInBackground(Object... objects) {
        StopDatabase.open(adapter.viewer);
        StopDatabase.saveAlarms(journey.id, journey.alarms);
        return null;
    }
}
