/*
 * Drop callback that moves a favourite from its original index to its new one, then requeries the
 * cursor and marks the list as modified.
 */
package eu.obsalin.transportlocator;

final class FavouriteUpdateListener implements DropListener {

	final FavouritesListViewer viewer;
	
	FavouriteUpdateListener(FavouritesListViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public final void onDrop(int newIndex, int origIndex) {
		StopDatabase.open(viewer.getApplicationContext());
		StopDatabase.moveFavourite(newIndex, origIndex, viewer.cursor);
		viewer.cursor.requery();
		FavouritesListViewer.markModified();
	}
	
}
