/*
 * Links a map dialog button to the system wireless settings screen, which is started from the map
 * activity held in the field.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system wireless settings screen whichever button is pressed.
 */
final class MapWirelessSettingsListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;
	
	MapWirelessSettingsListener(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Nothing is retried here; the map is simply left beneath the settings screen.
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
