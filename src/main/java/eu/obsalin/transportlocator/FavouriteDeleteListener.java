/*
 * Removal callback that deletes the favourite at a list position from the database and then
 * refreshes the list.
 */
package eu.obsalin.transportlocator;

final class FavouriteDeleteListener implements RemoveListener {

	final FavouritesListViewer viewer;
	
	FavouriteDeleteListener(FavouritesListViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public final void onRemove(int index) {
		
		// Column 0 of the row is the id passed to deleteFavourite; the requery and the modified
		// mark still run when the position is out of range or the delete throws.
		if (viewer.cursor.moveToPosition(index)) {
			try {
				StopDatabase.open(viewer.getApplicationContext());
				StopDatabase.deleteFavourite(viewer.getTableName(), viewer.cursor.getInt(0));
			} catch (Exception e) {
				
			}
		}
		viewer.cursor.requery();
		FavouritesListViewer.markModified();
	}

}
