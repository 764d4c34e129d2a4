/*
 * Dialog listener that opens the system wireless settings screen from the given activity on any
 * button it is attached to, needing only an Activity rather than the viewer.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WirelessSettingsDialogListener implements DialogInterface.OnClickListener {
    final Activity viewer;

    WirelessSettingsDialogListener(Activity viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        viewer.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
