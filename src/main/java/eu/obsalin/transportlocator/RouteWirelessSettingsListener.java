/*
 * Opens the system wireless settings screen when any button of the dialog it is attached to is
 * clicked, starting the settings activity from the RouteViewer it holds.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class RouteWirelessSettingsListener implements DialogInterface.OnClickListener {
  final RouteViewer viewer;

  RouteWirelessSettingsListener(RouteViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    // Opens the system wireless settings whichever button was clicked; whichButton is not read.
    viewer.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
  }
}
