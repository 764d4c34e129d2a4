/*
 * Opens a web page in a viewer app when the dialog button is clicked.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenWebsiteListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;
	
	OpenWebsiteListener(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The activity's noDirectRouteInfo is used as the address when set; when null, a fixed
		// fallback site is opened instead.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.noDirectRouteInfo == null ? "http://mobile.transportdirect.info/" : activity.noDirectRouteInfo));
		activity.startActivity(intent);
	}
}
