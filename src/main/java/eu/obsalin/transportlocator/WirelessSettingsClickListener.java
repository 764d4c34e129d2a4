/*
 * Dialog listener for the address search task that opens the system wireless settings screen
 * through the task's viewer, whichever button it is attached to.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WirelessSettingsClickListener implements DialogInterface.OnClickListener {
    final PlannerAddressSearchTask owner;

    WirelessSettingsClickListener(PlannerAddressSearchTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.viewer.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
