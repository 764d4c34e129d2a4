/*
 * On the dialog's confirm click, starts a ClearFavouritesTask that clears every favourite in the
 * background.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class ClearFavouritesConfirmListener implements
		DialogInterface.OnClickListener {

	final FavouritesListViewer viewer;
	
	ClearFavouritesConfirmListener(FavouritesListViewer viewer) {
		this.viewer = viewer;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		ClearFavouritesTask task = new ClearFavouritesTask(this);
		task.execute();
	}

}
