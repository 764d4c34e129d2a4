/*
 * Dialog button listener that opens the system location-source settings screen and then stops the
 * tracker listening, without waiting for the user to return.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsStopListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;

	LocationSettingsStopListener(final TransportLocator activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		activity.locationTracker.stopListening();
	}
}
