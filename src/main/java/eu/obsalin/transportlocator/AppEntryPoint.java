/*
 * Routes each launch to the right screen and then finishes, so this activity never stays on the
 * back stack.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The launcher. The widget's launch choice 2 (extra launchChoice) opens the journey planner on the
 * journey in eu.obsalin.JOURNEY_ID, and the last-journey shortcut (ACTION_S_CUT) opens it on the
 * journey in the lastJourney preference. Any other start opens the map through MapManager; the
 * map reads the launchChoice preference (0 the map, 1 find me) itself.
 */
public final class AppEntryPoint extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Intent start = getIntent();
		Intent i;
		// A shortcut also takes this branch, and below its action decides the journey id source
		// even when launchChoice is also 2.
		if (start.getIntExtra("launchChoice", 0) == 2 || "ACTION_S_CUT".equals(start.getAction())) {
			i = new Intent(this, JourneyPlanViewer.class);
			i.setAction("ACTION_NEW");
			// A missing preference or extra passes -1, for example when lastJourney has never been
			// stored.
			i.putExtra("eu.obsalin.JOURNEY_ID", "ACTION_S_CUT".equals(start.getAction()) ? prefs.getLong("lastJourney", -1)
					: start.getLongExtra("eu.obsalin.JOURNEY_ID", -1));
		} else {
			i = new Intent(this, MapManager.class);
			i.setAction("ACTION_STOPS");
		}
		startActivity(i);
		// Finishing right after starting the target means Back from that screen does not return
		// here.
		finish();
	}
}
