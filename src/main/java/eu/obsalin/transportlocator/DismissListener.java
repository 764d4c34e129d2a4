/*
 * Dialog button listener whose click does nothing, leaving the dialog's own dismissal as the only
 * effect.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;
	
	DismissListener(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {}
}
