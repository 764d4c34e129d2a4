/*
 * Handles the searching dialog being cancelled: unless the activity is finishing, it cancels the
 * search task, stops searching, recenters, and drops and removes the dialog.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class CancelSearchCancelListener implements DialogInterface.OnCancelListener {
	final TransportLocator activity;
	
	CancelSearchCancelListener(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (!activity.isFinishing()) {
			if (activity.locationSearchTask != null) {
				activity.locationSearchTask.cancel(true);
			}
			
			activity.stopLocationSearch();
			activity.centerOnCurrentLocation();
			
			activity.searchingDialog = null;
			
			// Any exception from removeDialog is swallowed so the cancel path always completes.
			try {
				activity.removeDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
			}
			catch (final Exception e) {
				// Ignore
			}
		}
	}
}
