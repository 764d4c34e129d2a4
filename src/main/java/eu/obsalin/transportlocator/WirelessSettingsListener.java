/*
 * Dialog button handler that, whichever button is pressed, has the departures viewer start the
 * system wireless settings screen through its settings action.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;

final class WirelessSettingsListener implements DialogInterface.OnClickListener
{

	WirelessSettingsListener(
			final DeparturesListViewer dlv)
	{
		viewer = dlv;
	}
	
	@Override
	public final void onClick(
			final DialogInterface dialog,
			final int which)
	{
        viewer.startActivity(
        		new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));		
	}

	
	final DeparturesListViewer viewer;

}
