/*
 * Recentres the map on the tracker's current point. If the searching dialog exists, it relabels
 * the dialog's positive button to accept and reports the fix.
 */
package eu.obsalin.transportlocator;

import android.location.Location;

final class LocationDialogUpdater implements Runnable {
    LocationDialogUpdater(TransportLocator transportlocator) {
        super();
        locator = transportlocator;
    }

    @Override
    public final void run() {
        locator.centerMapOn(locator.locationTracker.getCurrentPoint());
        if (locator.searchingDialog != null) {
            locator.searchingDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setText(R.string.option_accept);
            Location l = locator.locationTracker.getLastLocation();
            // Accuracy is shown in whole metres by truncation, so 12.7 is shown as 12. A fix
            // without accuracy gets the rough-location text instead.
            if (l.hasAccuracy())
                locator.searchingDialog.setMessage(String.format(locator.getResources().getString(R.string.text_location_obtained), new Object[] {
                    Integer.valueOf((int)l.getAccuracy())
                }));
            else
                locator.searchingDialog.setMessage(locator.getResources().getString(R.string.text_location_rough));
        }
    }

    final TransportLocator locator;
}
