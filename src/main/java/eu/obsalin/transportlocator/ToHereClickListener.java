/*
 * Click handler for a balloon button; it passes the overlay's currently focused item to the
 * overlay's long-press focus handler.
 */
package eu.obsalin.transportlocator;

import android.view.View;

/**
 * The balloon's "to here" button: the item becomes the journey's end (onFocusLongPress).
 */
final class ToHereClickListener implements View.OnClickListener {

	final BalloonItemizedOverlay overlay;

	ToHereClickListener(BalloonItemizedOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void onClick(View view) {
		overlay.onFocusLongPress(overlay.focusItem);
	}
}
