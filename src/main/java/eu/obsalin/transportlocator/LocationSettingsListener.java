/*
 * On a dialog click, opens the system location source settings screen from the favourites list.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsListener implements
		DialogInterface.OnClickListener {

	final FavouritesListViewer viewer;

	LocationSettingsListener(FavouritesListViewer viewer) {
		this.viewer = viewer;
	}

	public final void onClick(DialogInterface dialog, int which) {
		viewer.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

}
