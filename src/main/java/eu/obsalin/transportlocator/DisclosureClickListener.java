/*
 * Click listener that asks the overlay for the focused item's menu, passing tappedIndex and
 * focusItem as they are at click time.
 */
package eu.obsalin.transportlocator;

import android.view.View;

/**
 * The balloon's "more" button: the item's menu (onFocusTapAt).
 */
final class DisclosureClickListener implements View.OnClickListener {

	final BalloonItemizedOverlay overlay;

	DisclosureClickListener(BalloonItemizedOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void onClick(View view) {
		overlay.onFocusTapAt(overlay.tappedIndex, overlay.focusItem);
	}
}
