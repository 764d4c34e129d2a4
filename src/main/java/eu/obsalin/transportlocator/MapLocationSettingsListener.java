/*
 * Links a map dialog button to the system location source settings; the activity field is used
 * only to start that screen.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system location source settings screen whichever button is pressed.
 */
final class MapLocationSettingsListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;
	
	MapLocationSettingsListener(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The settings screen is started from the map activity, so the map stays beneath it.
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
