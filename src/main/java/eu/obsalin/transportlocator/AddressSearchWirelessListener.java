/*
 * Dialog button listener for the address search that opens the system wireless settings through
 * the task's viewer activity.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system wireless settings; the button index is ignored.
 */
final class AddressSearchWirelessListener implements
		DialogInterface.OnClickListener {

	final AddressSearchTask task;

	AddressSearchWirelessListener(AddressSearchTask task) {
		this.task = task;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// The viewer is read from the task at click time, not when the listener is built.
		task.viewer.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

}
