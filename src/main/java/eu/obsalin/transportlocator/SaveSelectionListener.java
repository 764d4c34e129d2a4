/*
 * Applies the checked services from the dialog to the viewer's lineFilters, clears lineFilter and
 * refreshes the views, then saves the selection against the stop's rowId through StopDatabase.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.Log;
import android.util.SparseBooleanArray;

final class SaveSelectionListener implements OnClickListener {
	final CharSequence[] items;
	final DeparturesListViewer viewer;

	SaveSelectionListener(final DeparturesListViewer departuresListViewer, final CharSequence[] items) {
		viewer = departuresListViewer;
		this.items = items;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		viewer.lineFilter = null;
		final SparseBooleanArray checkedItems = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
		for (int i = 0; i < items.length; i ++) {
			viewer.lineFilters.put(items[i], checkedItems.get(i));
		}
		viewer.refreshViews(null);

		try {
			// getInstance runs before the static save and its result is unused; a failure is only
			// logged, so the in-memory selection still applies.
			StopDatabase.getInstance(viewer.getApplicationContext());
			StopDatabase.saveServiceSelection(viewer.rowId, viewer.lineFilters);
		} catch (final Exception e) {
			Log.d("DeparturesListViewer", String.valueOf(e.getMessage()));
		}
	}
}
