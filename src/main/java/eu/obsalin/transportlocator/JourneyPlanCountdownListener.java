package eu.obsalin.transportlocator;

import android.content.DialogInterface;

/**
 * Listener for dismissing the "Countdown" Notification
 *
 */
final class JourneyPlanCountdownListener implements DialogInterface.OnClickListener {
	final JourneyPlanViewer viewer;
	
	JourneyPlanCountdownListener(JourneyPlanViewer viewer) {
		this.viewer = viewer;
	}
	
	/**
	 * Cancels the countdown notification and removes the dialog
	 */
	public final void onClick(DialogInterface dialoginterface, int i) {
		JourneyPlanViewer.stopAlarm();
		// removeDialog, rather than dismissal, makes the dialog be created afresh the next time it
		// is shown.
		viewer.removeDialog(R.id.DIALOG_COUNTDOWN_NOTIFY);
	}
}
