/*
 * Dialog button listener that opens the system wireless settings screen, reaching the activity
 * through the search task it was given.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WirelessSettingsRetryListener implements DialogInterface.OnClickListener {
	final MapAddressSearchTask task;
	
	WirelessSettingsRetryListener(final MapAddressSearchTask task) {
		this.task = task;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		task.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
