package eu.obsalin.transportlocator;

import android.content.DialogInterface;

/**
 * Mark {@linkplain Trip}s for Deletion
 * 
 */
final class JourneyListChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	final JourneyListViewer viewer;
	
	JourneyListChoiceListener(JourneyListViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if(isChecked) {
			// which indexes checkedItems directly, so the array must be at least as long as the
			// dialog's item list.
			viewer.checkedItems[which] = true;
		} else {
			viewer.checkedItems[which] = false;
		}
	}
}
