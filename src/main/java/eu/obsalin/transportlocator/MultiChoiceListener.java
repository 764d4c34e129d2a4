/*
 * Copies each checkbox toggle in a multi-choice dialog into the viewer's checkedStates array,
 * indexed by the entry's position.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	final StopListViewer viewer;

	MultiChoiceListener(StopListViewer viewer) {
		this.viewer = viewer;
	}

	public final void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
		if (isChecked) {
			// The array must exist and hold at least as many slots as the dialog has entries.
			viewer.checkedStates[whichButton] = true;
		} else {
			viewer.checkedStates[whichButton] = false;
		}
	}
}
