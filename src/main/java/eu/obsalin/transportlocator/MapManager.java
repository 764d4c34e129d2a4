/*
 * Forwards every intent it receives to TransportLocator, except ACTION_MAP_RETURN, which ends this
 * activity with the picked stop as its result. handle runs from onCreate and onNewIntent and marks
 * the intent as dealt with. The onResume that follows therefore does nothing, while a resume with
 * no new intent either reopens the map with ACTION_POP or finishes.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The one door to the map, TransportLocator, the single map activity of the process. Screens send
 * it ACTION_STOPS, ACTION_CHOOSE, ACTION_ROUTE or ACTION_JRNY, which it hands on to the map with
 * their extras, and it stays below them. The map's back sends it ACTION_MAP_RETURN, which closes it;
 * the STOP_ID picked for an ACTION_CHOOSE becomes its result. The map runs in a task of its own,
 * so the screens that the map opens come back here when they close: while the map's stack is
 * deeper, this then sends it ACTION_POP to show it again as it was.
 */
public final class MapManager extends Activity {

	/**
	 * 1 while the map serves an ACTION_STOPS, 2 while it serves another screen. At 1 or less the
	 * map closes on back; otherwise it stays, for the screen it served.
	 */
	static int launchMode = 0;
	/**
	 * Set by handle from the last forwarded intent and copied into launchMode on every openMap,
	 * including the ACTION_POP reopen.
	 */
	private int mode;
	/** False when the activity comes back to the front without a new intent. */
	private boolean handled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that a later getIntent sees this one rather than the
		// launch intent.
		setIntent(intent);
		handle(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!handled) {
			if (TransportLocator.stackDepth > 0)
				openMap(new Intent("ACTION_POP"));
			else
				finish();
		}
		// Reset on every resume. onCreate and onNewIntent run before onResume, so only a resume
		// without a new intent sees false.
		handled = false;
	}

	private void handle(Intent intent) {
		handled = true;
		if ("ACTION_MAP_RETURN".equals(intent.getAction())) {
			if (intent.hasExtra("eu.obsalin.STOP_ID"))
				setResult(RESULT_OK, new Intent().putExtra("eu.obsalin.STOP_ID", intent.getIntExtra("eu.obsalin.STOP_ID", -1)));
			finish();
		} else {
			mode = "ACTION_STOPS".equals(intent.getAction()) ? 1 : 2;
			// The copy keeps the action and extras while setClass retargets it, leaving the
			// activity's own intent untouched.
			openMap(new Intent(intent));
		}
	}

	private void openMap(Intent intent) {
		launchMode = mode;
		intent.setClass(this, TransportLocator.class);
		startActivity(intent);
	}
}
