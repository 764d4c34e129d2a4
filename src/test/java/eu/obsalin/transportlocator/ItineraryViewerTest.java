/*
 * Drives the itinerary screen through Robolectric on two journeys planned in setup: one by train,
 * and one a walk followed by a bus from a stop inserted for the purpose. Each test opens the
 * screen on an itinerary id with open(), which also lays out the list rows so text() can read
 * them. It then taps, long-presses or uses the menu and checks the intent started or the database
 * change. The helpers share the activity and list fields, so open() must run before text(), tap()
 * or longPress(), and a second open() replaces both.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItineraryViewerTest {
	/**
	 * Itinerary ids, not journey ids: each is the first itinerary that queryItineraries returns
	 * for the journey plan() saved.
	 */
	private long walkAndBus, train;
	private ItineraryViewer activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Both plans use the same tomorrow 08:00, so the clock times asserted below do not depend
		// on the day the tests run.
		Time time = JourneyListViewerTest.tomorrowMorning();
		long rail = JourneyListViewerTest.plan("9100HRBR", "9100UPTN", time);
		train = StopDatabase.queryItineraries(rail).get(0).id;
		// From the Town Hall, a pin: a walk to Market Square, then the bus.
		StopDatabase.insertStop("L152000500-1001000", "Town Hall", "High Street", 52000500, -1001000, "F", "L1", "", null, null, true);
		// Planned only after insertStop, so the starting stop exists when plan() looks it up by
		// code.
		long bus = JourneyListViewerTest.plan("L152000500-1001000", "490000103", time);
		walkAndBus = StopDatabase.queryItineraries(bus).get(0).id;
	}

	private void open(long itinerary) {
		// The itinerary id travels in the eu.obsalin.ITINERARY extra; setup() runs the activity to
		// resumed so the list has its adapter.
		activity = Robolectric.buildActivity(ItineraryViewer.class, new Intent().putExtra("eu.obsalin.ITINERARY", itinerary)).setup().get();
		list = activity.findViewById(android.R.id.list);
		// Lays the adapter's rows out as children; without it getChildAt returns null and text()
		// cannot read a row.
		shadowOf(list).populateItems();
	}

	private String text(int row, int id) {
		View view = list.getChildAt(row).findViewById(id);
		// A hidden view reads as the empty string, so an assertion can state that a field is
		// absent without checking visibility separately.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	private Intent tap(int row) {
		FavouritesListViewerTest.tap(activity, row);
		// The next intent the activity started after the tap, or null when the tap started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void longPress(int row, int item) {
		FavouritesListViewerTest.longPress(activity, row, item);
	}

	@Test
	public void legsOpenTheMapOrTheDepartures() {
		open(walkAndBus);
		// Two rows: the walk, then the bus.
		assertEquals(2, list.getChildCount());
		assertEquals("08:05 08:07", text(0, R.id.departTime) + " " + text(0, R.id.arriveTime));
		assertEquals("08:07 08:14", text(1, R.id.departTime) + " " + text(1, R.id.arriveTime));
		assertEquals("Walk 2 min to Market Square|Bus 1 to Hospital", text(0, R.id.planItemDescription) + "|" + text(1, R.id.planItemDescription));

		Intent map = tap(0);
		assertEquals(MapManager.class.getName(), map.getComponent().getClassName());
		assertEquals("ACTION_JRNY", map.getAction());
		assertEquals(walkAndBus, map.getLongExtra("eu.obsalin.ITINERARY", -1));
		// The map gets both the itinerary and the tapped leg, whose id is the list's item id at
		// that position.
		assertEquals(list.getItemIdAtPosition(0), map.getLongExtra("eu.obsalin.ITINERARY_LEG", -1));

		Intent departures = tap(1);
		assertEquals(DeparturesListViewer.class.getName(), departures.getComponent().getClassName());
		// The bus leg's departures open at its boarding stop, checked by both id and name.
		assertEquals(StopDatabase.findStopId("490000101"), departures.getIntExtra("eu.obsalin.STOP_ID", -1));
		assertEquals("Market Square", departures.getStringExtra("eu.obsalin.STOP_NAME"));

		// A train: the departures towards where the leg ends, from 90 minutes before it leaves.
		open(train);
		departures = tap(0);
		assertEquals("9100UPTN", departures.getStringExtra("eu.obsalin.FILTER"));
		// The train itinerary's legs; the first row's column 4 is the time the expected window
		// counts back from.
		android.database.Cursor leg = StopDatabase.queryJourneyPlan(train, -1);
		leg.moveToFirst();
		Time window = StopDatabase.parseTime(leg.getString(4));
		// Moved into the default zone before subtracting, so the formatted string matches one
		// built in local time; a leg at 08:30 gives a window from 07:00, 5,400,000 ms earlier.
		window.switchTimezone(new Time().timezone);
		window.set(window.toMillis(true) - 90 * 60 * 1000);
		assertEquals(window.format3339(false), departures.getStringExtra("eu.obsalin.DATESTR"));
	}

	@Test
	public void longPressMenuOfALegsStop() throws Exception {
		open(walkAndBus);
		int square = StopDatabase.findStopId("490000101");
		// Item 0 of the leg's menu opens departures now, carrying the screen's own selectedTime.
		longPress(1, 0);
		Intent now = shadowOf(activity).getNextStartedActivity();
		assertEquals(square, now.getIntExtra("eu.obsalin.STOP_ID", -1));
		assertEquals(activity.selectedTime.format3339(false), now.getStringExtra("eu.obsalin.DATESTR"));

		// The picker starts at the leg's time.
		longPress(1, 1);
		CustomDatePicker picker = (CustomDatePicker) ShadowAlertDialog.getLatestDialog();
		assertEquals("08:05", picker.selectedTime.format("%H:%M"));
		// The positive button's handler runs through the main looper, so the looper is idled
		// before the started intent is read.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent later = shadowOf(activity).getNextStartedActivity();
		assertEquals(square, later.getIntExtra("eu.obsalin.STOP_ID", -1));
		assertEquals(picker.selectedTime.format3339(false), later.getStringExtra("eu.obsalin.DATESTR"));

		// Item 3 adds the stop to favourites, so the first favourite row must then hold Market
		// Square's rowid.
		longPress(1, 3);
		assertEquals(activity.getString(R.string.message_favourite_added), ShadowToast.getTextOfLatestToast());
		android.database.Cursor places = StopDatabase.queryFavourites(new String[] { "Stops.rowid" }, 0, true);
		assertTrue(places.moveToFirst());
		assertEquals(square, places.getInt(0));

		// Item 4 opens the feedback dialog.
		longPress(1, 4);
		assertTrue(ShadowAlertDialog.getLatestDialog() instanceof FeedbackDialog);

		// A bus from Westfield, which faces W.
		open(StopDatabase.queryItineraries(JourneyListViewerTest.plan("490000108", "490000101", JourneyListViewerTest.tomorrowMorning())).get(0).id);
		// Item 2 opens Street View at the stop; the heading 270 in cbp is the one expected for a
		// stop facing W.
		longPress(0, 2);
		assertEquals("google.streetview:cbll=52.002,-1.022&cbp=1,270,,-1,10&mz=21", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void menuSharesShowsTheMapAndDeletesNotes() {
		android.database.Cursor legs = StopDatabase.queryJourneyPlan(walkAndBus, -1);
		// The note is linked through LgN to the last leg, row 1 on screen, by the leg id in column
		// 0.
		legs.moveToLast();
		StopDatabase.db.execSQL("INSERT INTO Notes(Nid,Ntx) VALUES('n1','Lift out of order')");
		StopDatabase.db.execSQL("INSERT INTO LgN VALUES(?,'n1')", new Object[] { legs.getLong(0) });
		open(walkAndBus);
		assertEquals("Lift out of order", text(1, R.id.notes));

		shadowOf(activity).clickMenuItem(R.id.menu_item_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// 9 mins is 08:14 less 08:05, the first departure and last arrival shown in the rows.
		assertTrue(text, text.contains("Start 08:05, arrive 08:14 (9 mins)") && text.contains("Note: Lift out of order"));

		shadowOf(activity).clickMenuItem(R.id.menu_launch_map);
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals("ACTION_JRNY", map.getAction());
		assertEquals(walkAndBus, map.getLongExtra("eu.obsalin.ITINERARY", -1));

		shadowOf(activity).clickMenuItem(R.id.menu_delete_notes);
		// The rows are laid out again, so the notes view shows the state after deletion.
		shadowOf(list).populateItems();
		assertEquals("", text(1, R.id.notes));
		// Shared again, the plan leaves the deleted note out.
		shadowOf(activity).clickMenuItem(R.id.menu_item_share);
		chooser = shadowOf(activity).getNextStartedActivity();
		text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertFalse(text, text.contains("Lift out of order"));
	}

	@Test
	public void aLineWithoutColoursStillNamesItsStop() {
		// The bus leg as a leg of sub-type 2, whose line has no colours.
		StopDatabase.db.execSQL("UPDATE Legs SET MOT=2 WHERE ItinId=? AND Means<97", new Object[] { walkAndBus });
		// Only legs with Means below 97 change, and the expected text shows the bus row among
		// them; the From text still leads with the stop name although the line has no colours.
		open(walkAndBus);
		assertEquals("Market Square -  1 ", text(1, R.id.planItemFrom));
	}
}
