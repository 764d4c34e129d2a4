/*
 * Dialog button listener that stops the activity's location tracker listening; locationTracker
 * must be non-null when it is clicked.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class StopTrackingListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;
	
	StopTrackingListener(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.locationTracker.stopListening();
	}
}
