/*
 * Dialog click handler that cancels the dialog it belongs to, so the dialog's cancel handling runs
 * instead of any choice being applied.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class CancelClickListener implements OnClickListener {
	final DeparturesListViewer viewer;

	CancelClickListener(final DeparturesListViewer departuresListViewer) {
		viewer = departuresListViewer;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		dialog.cancel();
	}
}
