package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class JourneyPlanSearchCancelListener implements DialogInterface.OnClickListener {

	final JourneyPlanViewer viewer;
	
	JourneyPlanSearchCancelListener(JourneyPlanViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Stops the location search by cancelling the task, clearing locationRequested and
		// stopping updates through execute2. Nothing runs once the activity is finishing.
		if(!viewer.isFinishing()) {
			if(viewer.timeoutTask != null) {
				viewer.timeoutTask.cancel(true);
			}
			viewer.locationRequested = false;
			viewer.execute2();
			try {
				viewer.removeDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
			} catch(Exception ignore){}
		}
	}
}
