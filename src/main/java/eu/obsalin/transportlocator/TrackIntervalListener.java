/*
 * Applies the tracking interval picked in a dialog: parses the chosen string into trackInterval,
 * stops tracking and clears the fallback for negative values, otherwise starts listening, then
 * closes the dialog.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class TrackIntervalListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;
	final String[] intervalValues;
	
	TrackIntervalListener(final TransportLocator activity, final String[] intervalValues) {
		this.activity = activity;
		this.intervalValues = intervalValues;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int selected) {
		// selected indexes intervalValues, so the array must line up with the dialog's items; a
		// non-numeric entry throws NumberFormatException.
		activity.trackInterval = Integer.parseInt(intervalValues[selected]);
		
		if (activity.trackInterval < 0) {
			if (activity.locationTracker != null) {
				activity.locationTracker.stopListening();
				activity.locationTracker.setFallbackListener(null);
			}
		}
		else if (activity.locationTracker != null) {
			// A fallback runnable is attached only for positive intervals; zero starts listening
			// without setting one.
			if (activity.trackInterval > 0) {
				activity.locationTracker.setFallbackListener(activity.locationFailedRunnable);
			}
			
			activity.locationTracker.startListening();
		}
		try {
			activity.dismissDialog(R.id.DIALOG_SELECT_TRACK_ME_INTERVAL);
		}
		catch (final Exception e) {
			// Ignore
		}
	}
}
