/*
 * Closes the cursor when the dialog it listens to is dismissed, so the cursor stays open exactly
 * as long as that dialog.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;

final class CursorCloseListener implements DialogInterface.OnDismissListener {
	final StopListViewer viewer;
	final Cursor cursor;
	
	CursorCloseListener(StopListViewer act, Cursor curs){
		viewer = act;
		cursor = curs;
	}

	public final void onDismiss(DialogInterface arg0) {
			cursor.close();
		}

}
