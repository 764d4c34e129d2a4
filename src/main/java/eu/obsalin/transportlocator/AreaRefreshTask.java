/*
 * Runs StopDatabase.refreshArea for the four given bounds on a worker thread, then redraws the
 * map's overlays on the UI thread.
 */
package eu.obsalin.transportlocator;

import android.os.AsyncTask;

/**
 * Fetches the stops of an area for the Refresh / Get stops menu item off the UI thread, where the
 * network may not be used, then redraws the map's layers with whatever data is stored. A failed
 * fetch is ignored.
 */
final class AreaRefreshTask extends AsyncTask {
	final TransportLocator activity;
	private final int minLat, minLng, maxLat, maxLng;

	AreaRefreshTask(TransportLocator activity, int minLat, int minLng, int maxLat, int maxLng) {
		this.activity = activity;
		this.minLat = minLat;
		this.minLng = minLng;
		this.maxLat = maxLat;
		this.maxLng = maxLng;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		try {
			// The bounds go through in the order minLat, minLng, maxLat, maxLng, as the
			// constructor received them.
			StopDatabase.getInstance(activity.getApplicationContext()).refreshArea(minLat, minLng, maxLat, maxLng);
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		// This runs on the UI thread even after a failed fetch, so the map then shows the data
		// that was stored before.
		activity.refreshOverlays();
	}
}
