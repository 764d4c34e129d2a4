/*
 * Button handler for the searching dialog that does the same work as the cancel handler: cancel
 * the task, stop, recenter, forget and remove the dialog.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class CancelSearchListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;
	
	CancelSearchListener(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		if (!activity.isFinishing()) {
			if (activity.locationSearchTask != null) {
				activity.locationSearchTask.cancel(true);
			}
			
			activity.stopLocationSearch();
			activity.centerOnCurrentLocation();
			
			// The reference is cleared before removal so the activity no longer points at this
			// dialog even if removeDialog throws.
			activity.searchingDialog = null;
			
			try {
				activity.removeDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
			}
			catch (final Exception e) {
				// Ignore
			}
		}
	}
}
