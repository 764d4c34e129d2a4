/*
 * Ends My Places' location search from the dialog button, stopping the timeout task first so that
 * it cannot end the search again later.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

/**
 * The button of My Places' location search: Cancel until a fix has come in, then Accept
 * (onLocationChanged). Either way the wait ends and endLocationSearch uses the fix kept, if any.
 */
final class FavouritesSearchCancelListener implements DialogInterface.OnClickListener {

	final FavouritesListViewer viewer;

	FavouritesSearchCancelListener(FavouritesListViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(viewer.timeoutTask != null) {
			// The task is cancelled with interruption allowed; the null check covers a search that
			// has no timeout task.
			viewer.timeoutTask.cancel(true);
		}
		viewer.endLocationSearch();
	}
}
