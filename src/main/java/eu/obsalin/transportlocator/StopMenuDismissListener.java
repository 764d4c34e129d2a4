package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class StopMenuDismissListener implements DialogInterface.OnDismissListener {
	final StopItemMenuListener viewer;
	StopMenuDismissListener(StopItemMenuListener viewer){
		this.viewer = viewer;
	}
	/**
	 * Also runs after cancel, since a cancelled dialog is dismissed too.
	 */
	public final void onDismiss(DialogInterface arg0) {
		viewer.viewer.reloadCursor();
	}
	
}
