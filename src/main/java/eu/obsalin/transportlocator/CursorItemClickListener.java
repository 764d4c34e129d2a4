/*
 * Opens departures for the cursor row whose position matches the tapped dialog entry.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;

final class CursorItemClickListener implements DialogInterface.OnClickListener {
	final StopListViewer viewer;
	final Cursor cursor;
	
	CursorItemClickListener(StopListViewer act, Cursor curs){
		viewer = act;
		cursor = curs;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Assumes dialog entries map one to one onto cursor rows; columns 0, 1 and 2 go to the
		// viewer.
		cursor.moveToPosition(which);
		viewer.openDepartures(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
	}
}
