/*
 * Cancels the stop-delete dialog and changes nothing else; the viewer it is given is stored but
 * never read here.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class StopDeleteCancelListener implements
		DialogInterface.OnClickListener {
	final StopListViewer viewer;

	StopDeleteCancelListener(StopListViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Only closes the dialog and leaves checkedStates as it is.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
