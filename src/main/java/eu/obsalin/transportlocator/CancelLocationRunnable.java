/*
 * Runnable that cancels any running location search task, then has the activity stop searching and
 * center on the current location.
 */
package eu.obsalin.transportlocator;

final class CancelLocationRunnable implements Runnable {
	final TransportLocator activity;
	
	CancelLocationRunnable(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// No search task may exist yet, so null is skipped.
		if (activity.locationSearchTask != null) {
			activity.locationSearchTask.cancel(true);
		}
		
		activity.stopLocationSearch();
		activity.centerOnCurrentLocation();
	}
}
