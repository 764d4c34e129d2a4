/*
 * Touch listener on the balloon view that turns a finger lift into onFocusTap on the overlay's
 * focused item.
 */
package eu.obsalin.transportlocator;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the balloon acts on its item (onFocusTap). The touch that opened the balloon is not
 * taken as one.
 */
final class BalloonTouchListener implements View.OnTouchListener {

	final BalloonItemizedOverlay overlay;

	BalloonTouchListener(BalloonItemizedOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// The static tapPending flag blocks the lift of the touch that opened the balloon, and a
		// null focusItem means nothing is done.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !BalloonItemizedOverlay.tapPending && overlay.focusItem != null)
			overlay.onFocusTap(overlay.focusItem);
		// Every event is consumed, whether or not it acted.
		return true;
	}
}
