/*
 * Applies the checked services from a multi-choice dialog to the viewer's lineFilters, clears
 * lineFilter, refreshes the views and dismisses the dialog, without saving the selection to the
 * database.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.SparseBooleanArray;

final class SaveSelectionDismissListener implements OnClickListener {
	final CharSequence[] items;
	final DeparturesListViewer viewer;

	SaveSelectionDismissListener(final DeparturesListViewer departuresListViewer, final CharSequence[] items) {
		viewer = departuresListViewer;
		this.items = items;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		viewer.lineFilter = null;
		final SparseBooleanArray checkedItems = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
		// items must be in the dialog's list order; unchecked positions read false.
		for (int i = 0; i < items.length; i ++) {
			viewer.lineFilters.put(items[i], checkedItems.get(i));
		}
		viewer.refreshViews(null);
		dialog.dismiss();
	}
}
