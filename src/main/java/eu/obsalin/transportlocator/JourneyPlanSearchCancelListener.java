package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class JourneyPlanSearchCancelListener implements DialogInterface.OnClickListener {

	final JourneyPlanViewer viewer;
	
	JourneyPlanSearchCancelListener(JourneyPlanViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Stops the location search by cancelling the task, setting the cancelled flag and
		// stopping updates. Nothing runs once the activity is finishing.
		if(!viewer.isFinishing()) {
			if(viewer.locationTask != null) {
				viewer.locationTask.cancel(true);
			}
			viewer.locationCancelled = true;
			viewer.stopLocationUpdates();
			viewer.locationRequest = null;
			try {
				viewer.removeDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
			} catch(Exception ignore){}
		}
	}
}
