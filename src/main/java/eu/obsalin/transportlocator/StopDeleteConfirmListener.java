/*
 * Handles the confirm button of the stop-delete dialog. It deletes the rows marked in the viewer's
 * checkedStates through the viewer's cursor, refreshes that cursor, closes the dialog and resets
 * the viewer's selection state.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.util.Log;

final class StopDeleteConfirmListener implements
		android.content.DialogInterface.OnClickListener {
	final StopListViewer viewer;

	StopDeleteConfirmListener(StopListViewer viewer){
		this.viewer = viewer;
	}

	/**
	 * Deletes the checked rows, then requeries so the list drops them. checkedStates and stopNames
	 * are cleared even when the delete throws.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		try {
			viewer.deleteChecked(viewer.cursor, viewer.checkedStates);
			viewer.cursor.requery();
		} catch (Exception e) {
			Log.d("StopListViewer", String.valueOf(e.getMessage()));
		}
		dialog.cancel();
		viewer.checkedStates = null;
		viewer.stopNames = null;
	}
}
