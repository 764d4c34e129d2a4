/*
 * Deletes the checked journeys and requeries the list. It then clears the viewer's checked flags
 * and labels so the next delete dialog rebuilds them. A failure is only logged, and the dialog
 * still closes.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Removes selected {@linkplain Trip}s from local database storage
 *
 */
final class JourneyListConfirmListener implements DialogInterface.OnClickListener {

	final JourneyListViewer viewer;
	
	JourneyListConfirmListener(JourneyListViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			viewer.deleteCheckedJourneys(viewer.journeysCursor, viewer.checkedItems);
			viewer.journeysCursor.requery();
		} catch(Exception e) {
			Log.d("JourneyListViewer", String.valueOf(e.getMessage()));
		}
		dialog.cancel();
		viewer.checkedItems = null;
		viewer.itemLabels = null;
	}
}
