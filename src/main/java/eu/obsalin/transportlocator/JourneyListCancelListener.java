package eu.obsalin.transportlocator;

import android.content.DialogInterface;

/**
 * Cancels the delete operation
 * 
 */
final class JourneyListCancelListener implements DialogInterface.OnClickListener {

	final JourneyListViewer viewer;
	
	JourneyListCancelListener(JourneyListViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Nothing is deleted, and the checked items in checkedItems are left as they are.
		dialog.cancel();
	}
}
