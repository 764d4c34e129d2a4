/*
 * Opens the system location source settings screen from the viewer when the dialog button it is
 * attached to is pressed; which button was pressed is not checked.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    final JourneyPlanViewer viewer;

    LocationSettingsClickListener(JourneyPlanViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        viewer.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
