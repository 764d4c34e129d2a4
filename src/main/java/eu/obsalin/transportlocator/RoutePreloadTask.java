/*
 * Off the main thread, calls StopDatabase.getInstance with the viewer's application context and
 * returns null, with no work done on completion.
 */
package eu.obsalin.transportlocator;

import android.os.AsyncTask;

/**
 * Opens the stop database in the background when a board starts, so the route lookups of the
 * board find it ready.
 */
final class RoutePreloadTask extends AsyncTask {
	final DeparturesListViewer viewer;

	RoutePreloadTask(final DeparturesListViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		StopDatabase.getInstance(viewer.getApplicationContext());
		return null;
	}
}
