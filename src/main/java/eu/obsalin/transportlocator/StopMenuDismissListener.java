/*
 * Reloads the viewer's stop list whenever the editor dialog closes; cancel() also dismisses, so
 * this runs whether the user saved or cancelled.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class StopMenuDismissListener implements DialogInterface.OnDismissListener {
	final StopItemMenuListener menuListener;
	StopMenuDismissListener(StopItemMenuListener menuListener){
		this.menuListener = menuListener;
	}
	public final void onDismiss(DialogInterface arg0) {
		menuListener.viewer.reloadCursor();
	}
	
}
