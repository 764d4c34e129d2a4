/*
 * Turns a row picked in the address results dialog into a geocoder URI for the map, and closes the
 * cursor that MapAddressSearchTask left open.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

/**
 * Handles a pick from the address results list.
 */
final class MapSearchResultClickListener implements DialogInterface.OnClickListener {
	final MapAddressSearchTask task;
	final Cursor cursor;
	
	MapSearchResultClickListener(final MapAddressSearchTask task, final Cursor cursor) {
		this.task = task;
		this.cursor = cursor;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int selected) {
		// The list position equals the cursor row, because the adapter rows were built from the
		// cursor in order.
		cursor.moveToPosition(selected);
		
		// Column 3 of the picked row becomes the last path segment of the geocoder detail URI.
		final Uri detail = Uri.parse("content://" + task.activity.getString(R.string.search_authority) + "/geocoder/" + cursor.getString(3));
		
		task.activity.handleViewUri(detail);
		
		// Closes the cursor once a row has been handled.
		cursor.close();
	}
}
