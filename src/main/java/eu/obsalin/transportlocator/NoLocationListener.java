/*
 * Lets a departures list dialog send the user to the system location source settings; the viewer
 * is kept only to start that screen.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system location source settings, whichever dialog button invoked it.
 */
final class NoLocationListener implements DialogInterface.OnClickListener {
	final DeparturesListViewer viewer;

	NoLocationListener(final DeparturesListViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		viewer.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
