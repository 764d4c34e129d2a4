package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class JourneyPlanSearchCancelListener implements DialogInterface.OnClickListener {

	final JourneyPlanViewer viewer;
	
	JourneyPlanSearchCancelListener(JourneyPlanViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Stops the location search by cancelling the task and stopping updates through endLocationSearch.
		// Once a fix has come in, the button reads Accept (onLocationChanged) and endLocationSearch then
		// uses that fix; before, it cancels. Nothing runs once the activity is finishing.
		if(!viewer.isFinishing()) {
			if(viewer.timeoutTask != null) {
				viewer.timeoutTask.cancel(true);
			}
			viewer.locationRequested = viewer.lastLocation != null
				&& viewer.lastLocation.getTime() >= System.currentTimeMillis() - 10000;
			viewer.endLocationSearch();
			try {
				viewer.removeDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
			} catch(Exception ignore){}
		}
	}
}
