package eu.obsalin.transportlocator;

import android.content.DialogInterface;

/**
 * A Listener for Retrying a previous Journey Plan search
 */
final class JourneyPlanRetryListener implements DialogInterface.OnClickListener {

	final JourneyPlanViewer viewer;
	
	JourneyPlanRetryListener(JourneyPlanViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Uses the old location the dialog reported.
		viewer.applyLocation(viewer.lastLocation);
	}
}
