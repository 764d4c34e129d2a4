/*
 * Dialog listener that ignores the button pressed and passes viewer.lastLocation, read at click
 * time, to showLocationResult.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

/**
 * Adds the old location that My Places' dialog reported.
 */
final class FavouritesRetryListener implements DialogInterface.OnClickListener {

	final FavouritesListViewer viewer;

	FavouritesRetryListener(FavouritesListViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		viewer.showLocationResult(viewer.lastLocation);
	}
}
