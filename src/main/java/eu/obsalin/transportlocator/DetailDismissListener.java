/*
 * Dismiss listener for the stop editor dialog; its onDismiss does nothing.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class DetailDismissListener implements DialogInterface.OnDismissListener {

	final ItemMenuListener parent;
	
	DetailDismissListener(ItemMenuListener parent) {
		this.parent = parent;
	}
	
	public final void onDismiss(DialogInterface dialog) {
		
	}
	
}
