/*
 * Click listener that passes the overlay's focused item, read at click time, to onFocusAction; the
 * clicked view is ignored.
 */
package eu.obsalin.transportlocator;

import android.view.View;

/**
 * The balloon's "from here" button: the item becomes the journey's start (onFocusAction).
 */
final class FromHereClickListener implements View.OnClickListener {

	final BalloonItemizedOverlay overlay;

	FromHereClickListener(BalloonItemizedOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void onClick(View view) {
		overlay.onFocusAction(overlay.focusItem);
	}
}
