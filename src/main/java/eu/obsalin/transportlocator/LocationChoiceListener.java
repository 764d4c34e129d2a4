/*
 * On any choice, shows the tracker's last known location through the activity; both branches of
 * the mode check do the same, and the chosen item is not read.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class LocationChoiceListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;
	
	LocationChoiceListener(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int item) {
		if (activity.mode == 4) {
			activity.showMyLocation(activity.locationTracker.getLastLocation());
		}
		else {
			activity.showMyLocation(activity.locationTracker.getLastLocation());
		}
	}
}
