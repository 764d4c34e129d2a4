/*
 * Reads the sort key of the tapped option, stores it as the viewer's sortIndex and in the pref
 * "rsort", then re-sorts and refreshes the viewer's lists.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * Applies the rail sort chosen in the single-choice dialog, keeps it as pref "rsort", and redraws.
 * The chosen key must parse as an integer.
 */
final class SortOptionListener implements DialogInterface.OnClickListener {
	final DeparturesListViewer viewer;
	final String[] keys;

	SortOptionListener(final DeparturesListViewer viewer, final String[] keys) {
		this.viewer = viewer;
		this.keys = keys;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// which indexes keys. A key that does not parse throws NumberFormatException before
		// anything is saved or redrawn.
		viewer.sortIndex = Integer.parseInt(keys[which]);
		// commit writes the preference synchronously, so it is saved before the list is redrawn.
		PreferenceManager.getDefaultSharedPreferences(viewer.getApplicationContext()).edit().putInt("rsort", viewer.sortIndex).commit();
		viewer.sortGroupedDepartures();
		viewer.refreshAdapters();
		dialog.dismiss();
	}
}
