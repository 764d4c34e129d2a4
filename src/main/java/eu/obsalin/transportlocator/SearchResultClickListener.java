/*
 * On a pick, moves the cursor to the picked row, builds a geocoder content URI from column 3 and
 * hands it to the viewer. The cursor is closed after the first pick.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

final class SearchResultClickListener implements
DialogInterface.OnClickListener {

	final AddressSearchTask task;
	final Cursor cursor;
	
	SearchResultClickListener(AddressSearchTask task, Cursor cursor) {
		this.task = task;
		this.cursor = cursor;
	}

	public final void onClick(DialogInterface dialog, int which) {
		cursor.moveToPosition(which);
		final Uri u = Uri.parse("content://" + task.viewer.getString(R.string.search_authority) + "/geocoder/" + cursor.getString(3));
		task.viewer.handleUri(u);
		cursor.close();
	}
}
