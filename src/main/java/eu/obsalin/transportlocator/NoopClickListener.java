/*
 * Dialog click listener that takes no action, for buttons whose only effect is the dialog closing.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class NoopClickListener implements DialogInterface.OnClickListener {
	final TransportLocator activity;
	
	NoopClickListener(final TransportLocator activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Does nothing!
	}
}
