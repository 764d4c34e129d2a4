package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class JourneyPlanSearchDismissListener implements DialogInterface.OnCancelListener {

	final JourneyPlanViewer viewer;
	
	JourneyPlanSearchDismissListener(JourneyPlanViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Does what the cancel button does before a fix has come in, for when the dialog is
		// cancelled some other way, such as with Back.
		if(!viewer.isFinishing()) {
			if(viewer.timeoutTask != null) {
				viewer.timeoutTask.cancel(true);
			}
			viewer.locationRequested = false;
			viewer.endLocationSearch();
			try {
				viewer.removeDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
			} catch(Exception ignore){}
		}
	}
}
