/*
 * Moves the search-result cursor to the tapped row and sends the content URI built from its key
 * column to the viewer's deep-link handling, then closes the cursor.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

/**
 * Handles a pick from the rail station search results: the row's key (column 3, R<rowid>) is
 * opened as a deep link, which shows the trains calling at that station.
 */
final class StationSearchResultClickListener implements DialogInterface.OnClickListener {
	final DeparturesListViewer viewer;
	final Cursor cursor;

	StationSearchResultClickListener(final DeparturesListViewer viewer, final Cursor cursor) {
		this.viewer = viewer;
		this.cursor = cursor;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int selected) {
		// selected is the dialog's row index, which matches the cursor position because the dialog
		// lists the cursor's rows in order.
		cursor.moveToPosition(selected);
		viewer.handleDeepLink(Uri.parse("content://" + viewer.getString(R.string.search_authority) + "/geocoder/" + cursor.getString(3)));
		// The cursor is closed after the first pick, so this listener can handle only one click.
		cursor.close();
	}
}
