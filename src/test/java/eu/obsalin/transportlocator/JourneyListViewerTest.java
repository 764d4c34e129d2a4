/*
 * Holds helpers that plan and save journeys for other screens' tests, and drives the
 * saved-journeys list: opening a journey in the planner, returning one to a caller in choose mode,
 * and deleting one or all. setUp saves two journeys in order, to Hospital then to Upton, and the
 * list shows them in that order. rows() lays the list out again on each call, so it reflects
 * deletions made since the screen opened.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JourneyListViewerTest {

	/** Tomorrow at 08:00, when the buses and trains of the stand-in run. */
	static Time tomorrowMorning() {
		Time time = new Time();
		time.setToNow();
		// Built from today's fields with monthDay + 1, then normalize(true) rolls an out-of-range
		// day over, so 31 January becomes 1 February.
		time.set(0, 0, 8, time.monthDay + 1, time.month, time.year);
		time.normalize(true);
		return time;
	}

	/**
	 * Plans a journey, leaving at the time, with the backend and saves it as the planner does; the
	 * stops come from the map's area download. Returns the journey id.
	 */
	static long plan(String fromAtco, String toAtco, Time time) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Backend.start();
		StopDatabase.open(context);
		// The area box is fetched only when the destination code is unknown (findStopId below
		// zero), so repeated plans in one run do not download it again.
		if (StopDatabase.findStopId(toAtco) < 0) StopDatabase.refreshArea(51900000, -1100000, 52100000, -900000);
		BalloonOverlayItem from = JourneyPlanViewer.loadStop(StopDatabase.findStopId(fromAtco));
		BalloonOverlayItem to = JourneyPlanViewer.loadStop(StopDatabase.findStopId(toAtco));
		// The returned id is the one queryItineraries and the planner's JOURNEY_ID extra take.
		return new JourneyPlanTask().fetchPlan(context, context.getString(R.string.authtag_a), from, to, 1, time, "20", "1", "5",
				new ArrayList(), new HashMap(), new ArrayList());
	}

	private long toHospital, toUpton;

	@Before
	public void setUp() throws Exception {
		toHospital = plan("490000101", "490000103", tomorrowMorning());
		toUpton = plan("9100HRBR", "9100UPTN", tomorrowMorning());
	}

	private static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row reads as from / departure / to, the form the tests match or split on " / ".
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.fromDesc1)).getText() + " / "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.deptime)).getText() + " / "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.toDesc1)).getText());
		}
		return rows;
	}

	@Test
	public void savedJourneysOpenInThePlanner() throws Exception {
		JourneyListViewer activity = Robolectric.buildActivity(JourneyListViewer.class).setup().get();
		List<String> rows = rows(activity);
		assertEquals(2, rows.size());
		// The middle of the departure text varies and is matched by .*, so only the stop names and
		// 8:00 AM are fixed.
		assertTrue(rows.get(0), rows.get(0).matches("Market Square / Depart .* at 8:00 AM / Hospital"));
		assertEquals("Harbour Rail Station", rows.get(1).split(" / ")[0]);

		// Tapping the second row opens the planner on the Upton journey as a new-journey action.
		FavouritesListViewerTest.tap(activity, 1);
		Intent planner = shadowOf(activity).getNextStartedActivity();
		assertEquals(JourneyPlanViewer.class.getName(), planner.getComponent().getClassName());
		assertEquals("ACTION_NEW", planner.getAction());
		assertEquals(toUpton, planner.getLongExtra("eu.obsalin.JOURNEY_ID", -1));
		JourneyPlanViewer plans = Robolectric.buildActivity(JourneyPlanViewer.class, planner).setup().get();
		// The planner loads the journey in the background, so the test waits until the To button
		// names Upton.
		FavouritesListViewerTest.waitFor(() -> ((Button) plans.findViewById(R.id.toText)).getText().toString().contains("Upton"));
	}

	@Test
	public void aJourneyChosenForThePlannerGoesBack() {
		// In ACTION_CHOOSE mode a tap returns the journey's id as the result and finishes, instead
		// of opening the planner.
		JourneyListViewer activity = Robolectric.buildActivity(JourneyListViewer.class, new Intent("ACTION_CHOOSE")).setup().get();
		FavouritesListViewerTest.tap(activity, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(toHospital, shadowOf(activity).getResultIntent().getLongExtra("eu.obsalin.JOURNEY_ID", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deleteAndClear() {
		JourneyListViewer activity = Robolectric.buildActivity(JourneyListViewer.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Ticks the first journey, to Hospital, in the multi-choice dialog; the deletion is seen
		// only after the positive button and an idle main looper.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Harbour Rail Station", rows(activity).get(0).split(" / ")[0]);
		assertEquals(1, rows(activity).size());
		assertTrue(StopDatabase.queryItineraries(toHospital).isEmpty());

		// Clear asks for no confirmation: the list is empty straight after the menu item.
		shadowOf(activity).clickMenuItem(R.id.menu_clear);
		assertEquals(0, rows(activity).size());
		assertTrue(StopDatabase.queryItineraries(toUpton).isEmpty());
	}
}
