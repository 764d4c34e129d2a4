/*
 * Runs the journey planner screen end to end against the backend. It covers choosing From and To
 * through search suggestions, address search, My Places, the map or GPS; setting date, time and
 * route options; planning and paging for later results; alarms, messages, banners and shortcuts.
 * setUp starts the backend and loads the town's stops once, and start() builds a fresh planner
 * whose controller and viewer fields every helper then uses. Planning runs off the main thread, so
 * plan() and waitUntil() idle the main looper and poll until planTask is cleared. The last tests
 * check the XML handler, the path-value decoder and the options screen on their own.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * The journey planner's jobs, run as a user runs them against the backend stand-in, and the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyPlanViewerTest {
	private Context context;
	private SharedPreferences prefs;
	/**
	 * The controller of the planner last built by start(); tests use it to deliver new intents and
	 * to drive the lifecycle.
	 */
	private ActivityController<JourneyPlanViewer> controller;
	private JourneyPlanViewer viewer;

	@Before
	public void setUp() throws Exception {
		// The backend must be running before the area refresh, which downloads the town's stops
		// into the database.
		Backend.start();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stops of the town, as the map loads them.
		StopDatabase.getInstance(context);
		StopDatabase.refreshArea(51900000, -1100000, 52100000, -900000);
	}

	private JourneyPlanViewer start(Intent intent) {
		controller = Robolectric.buildActivity(JourneyPlanViewer.class, intent).setup();
		return viewer = controller.get();
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 20 s of wall time, idling the main looper before each check so posted
		// results land; a condition still false after that fails the test with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Taps the From or To button (0: neither) and picks the suggestion named so, as the search dialog hands it on. */
	private void choose(int button, String query, String name) {
		// Button 0 skips the tap, for flows where the planner itself is waiting for a place.
		if (button != 0) viewer.findViewById(button).performClick();
		// Asks the search provider for up to 50 suggestions; the selection "?" passes the query as
		// its only argument.
		Cursor c = context.getContentResolver().query(Uri.parse("content://" + context.getString(R.string.search_authority)
				+ "/jp/search_suggest_query?limit=50"), null, "?", new String[] { query }, null);
		while (c.moveToNext()) {
			// Column 1 is the shown name; the first match's columns 4 and 3 form the data URI
			// delivered as a new VIEW intent. When no row matches nothing is delivered, and a
			// later assertion fails instead.
			if (name.equals(c.getString(1))) {
				controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(4) + "/" + c.getString(3))));
				break;
			}
		}
		c.close();
	}

	private static Time tomorrowAt(int hour, int minute) {
		Time t = new Time();
		t.setToNow();
		// Seconds are zeroed and normalize rolls day overflow into the next month, as
		// tomorrowMorning does.
		t.set(0, minute, hour, t.monthDay + 1, t.month, t.year);
		t.normalize(true);
		return t;
	}

	/** Westfield to Hospital tomorrow at 10:00, planned. */
	private void planWestfieldToHospital() throws InterruptedException {
		start(new Intent());
		plan("Westfield", "Hospital");
	}

	/** From and To chosen by name, leaving (or arriving) tomorrow at 10:00, planned. */
	private void plan(String from, String to) throws InterruptedException {
		choose(R.id.fromText, from, from);
		choose(R.id.toText, to, to);
		// Sets the plan time directly instead of through a picker.
		viewer.onTimePicked(tomorrowAt(10, 0), 0);
		plan();
	}

	private void plan() throws InterruptedException {
		viewer.findViewById(R.id.getPlansButton).performClick();
		// The wait ends once planTask is null, the planner's sign that no fetch is running.
		waitUntil(() -> viewer.planTask == null);
	}

	private String text(int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

	private ListView list() {
		return (ListView) viewer.findViewById(R.id.listView);
	}

	private View row(int position) {
		// A fresh view from the adapter each time, so rows reflect current data even when the list
		// has laid nothing out.
		return list().getAdapter().getView(position, null, list());
	}

	private void click(int position) {
		list().performItemClick(row(position), position, position);
	}

	/** The rows as the user reads them: start-end duration [line or walk minutes ...], or "later". */
	private String rows() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			View row = row(i);
			// The "later" row has no startTime view, which is how it is told apart from itinerary
			// rows.
			if (row.findViewById(R.id.startTime) == null) {
				sb.append("later");
				continue;
			}
			sb.append(((TextView) row.findViewById(R.id.startTime)).getText()).append('-')
					.append(((TextView) row.findViewById(R.id.endTime)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.duration)).getText()).append(" [");
			ViewGroup summary = (ViewGroup) row.findViewById(R.id.summary);
			for (int j = 0; j < summary.getChildCount(); j++) {
				// Each summary child is one leg; its linkLine text is a line or walk minutes,
				// joined by spaces inside the brackets.
				sb.append(j > 0 ? " " : "").append(((TextView) summary.getChildAt(j).findViewById(R.id.linkLine)).getText());
			}
			sb.append("]\n");
		}
		return sb.toString();
	}

	/** Presses a dialog button; the dialog handles it on the main looper. */
	private static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		// Button handlers are posted to the main looper, so it is idled before the dialog's
		// effects are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(Dialog d) {
		// String.valueOf turns a null message into "null", so a comparison fails with a readable
		// value rather than an exception.
		return String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	/** Long-presses a row, ticks or unticks the alarm choices given and confirms. */
	private void toggleAlarms(int position, int... choices) {
		// Calls the long-click listener directly with a freshly built row.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, position);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Drawing the rows ticks the choices already set.
		for (int i = 0; i < d.getListView().getCount(); i++) d.getListView().getAdapter().getView(i, null, d.getListView());
		// Each click toggles a choice, so passing the same choices again removes alarms already
		// set.
		for (int choice : choices) shadowOf(d).clickOnItem(choice);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	private List<ScheduledAlarm> alarms() {
		// The alarms as the shadow AlarmManager recorded them.
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private ShadowLocationManager gps() {
		return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	/** A GPS fix here and now. */
	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// 20 m accuracy and the current time make a fresh, precise fix; the network fix in one
		// test overrides the accuracy to 300 m.
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	// The jobs

	@Test
	public void planListsItinerariesWithLegsAndSavesThePlan() throws Exception {
		planWestfieldToHospital();
		// Three itineraries from 10:00 at 15-minute steps, each with two legs, then the "later"
		// row.
		assertEquals("10:00-10:24 0:24 [2 1]\n10:15-10:34 0:19 [2 1]\n10:30-10:54 0:24 [2 1]\nlater", rows());
		assertEquals(context.getString(R.string.text_credit_tmu), text(R.id.credit_text));
		// The plan is also saved: the first journey row carries the viewer's journeyId and both
		// stop names.
		Cursor c = StopDatabase.getJourneys();
		assertTrue(c.moveToFirst());
		assertEquals(viewer.journeyId, c.getLong(0));
		assertEquals("Westfield|Hospital", c.getString(c.getColumnIndex("fDesc1")) + "|" + c.getString(c.getColumnIndex("tDesc1")));
		c.close();
	}

	@Test
	public void chooseByAddressSearchAndSuggestionsThenSwapAndReset() throws Exception {
		start(new Intent());
		viewer.findViewById(R.id.fromText).performClick();
		// The search arrives as a new intent after the From tap, so its result fills From; the
		// address list appears once the search returns.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Library"));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		// The first address result becomes From.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		choose(R.id.toText, "Riverside", "Riverside Park");
		assertEquals("Market Town Library|Riverside Park", text(R.id.fromText) + "|" + text(R.id.toText));
		viewer.findViewById(R.id.swapFromToButton).performClick();
		assertEquals("Riverside Park|Market Town Library", text(R.id.fromText) + "|" + text(R.id.toText));
		// Reset puts back the labels From and To.
		viewer.findViewById(R.id.reset).performClick();
		assertEquals("From|To", text(R.id.fromText) + "|" + text(R.id.toText));
		// The user leaves the planner while a search runs: no dialog follows.
		FavouritesListViewerTest.leaveWhileSearching(viewer, () -> controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Library")));
	}

	@Test
	public void currentLocationBecomesFromAndIsNamedByItsAddress() throws Exception {
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start(new Intent());
		// A blank query still lists the fixed options, here the current location.
		choose(R.id.fromText, " ", context.getString(R.string.text_my_current_loc));
		// A rough fix from the network while GPS is still searching: the user accepts it.
		Location rough = fix(52.0005, -1.001);
		rough.setProvider(LocationManager.NETWORK_PROVIDER);
		// With 300 m accuracy the progress dialog stays open, and its positive button reads
		// Accept, as asserted.
		rough.setAccuracy(300);
		gps().simulateLocation(rough);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.option_accept), viewer.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		press(viewer.progressDialog, DialogInterface.BUTTON_POSITIVE);
		// The From label changes once the address of the fix is found, off the main thread.
		waitUntil(() -> text(R.id.fromText).equals("Town Hall"));
		// The stored location is renamed too.
		Cursor c = StopDatabase.queryStop(viewer.fromStop.stopCode, new String[] { "Desc1" });
		c.moveToFirst();
		assertEquals("Town Hall", c.getString(0));
		c.close();
	}

	@Test
	public void myPlacesGivesTheChosenStop() throws Exception {
		StopDatabase.addFavourite(StopDatabase.findStopId("490000106"));
		start(new Intent());
		// My Places starts the favourites screen for a result, in ACTION_CHOOSE mode.
		choose(R.id.toText, " ", context.getString(R.string.menu_title_my_places));
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals("ACTION_CHOOSE", started.intent.getAction());
		Activity places = Robolectric.buildActivity(FavouritesListViewer.class, started.intent).setup().get();
		ListView lv = (ListView) places.findViewById(android.R.id.list);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
		// The favourites screen's result is passed to the planner with receiveResult, as the
		// platform would on return.
		shadowOf(viewer).receiveResult(started.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
		assertEquals("School Lane", text(R.id.toText));
	}

	@Test
	public void mapInPickModeGivesTheChosenStop() throws Exception {
		start(new Intent());
		choose(R.id.fromText, " ", context.getString(R.string.menu_title_map));
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		// Request code 0 with ACTION_CHOOSE marks the map as opened to pick a stop.
		assertEquals(MapManager.class.getName() + " ACTION_CHOOSE 0",
				started.intent.getComponent().getClassName() + " " + started.intent.getAction() + " " + started.requestCode);
		// The map hands the stop tapped in pick mode back to MapManager, which returns it.
		ActivityController<MapManager> map = Robolectric.buildActivity(MapManager.class, started.intent).setup();
		// A stop id in ACTION_MAP_RETURN makes MapManager set its result.
		map.newIntent(new Intent("ACTION_MAP_RETURN").putExtra("eu.obsalin.STOP_ID", StopDatabase.findStopId("9100MKTN")));
		shadowOf(viewer).receiveResult(started.intent, shadowOf(map.get()).getResultCode(), shadowOf(map.get()).getResultIntent());
		assertEquals("Market Town Rail Station", text(R.id.fromText));
	}

	@Test
	public void myJourneysReloadsTheChosenJourney() throws Exception {
		planWestfieldToHospital();
		// Kept to compare with the rows after the reload.
		String planned = rows();
		viewer.findViewById(R.id.reset).performClick();
		shadowOf(viewer).clickMenuItem(R.id.menu_launch_my_journeys);
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		Activity journeys = Robolectric.buildActivity(JourneyListViewer.class, started.intent).setup().get();
		ListView lv = (ListView) journeys.findViewById(android.R.id.list);
		// With ACTION_CHOOSE the journeys screen returns the tapped journey's id instead of
		// opening a planner.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
		shadowOf(viewer).receiveResult(started.intent, shadowOf(journeys).getResultCode(), shadowOf(journeys).getResultIntent());
		// Reset may leave the old rows showing, so the wait is for the loaded stops.
		waitUntil(() -> "Westfield|Hospital".equals(text(R.id.fromText) + "|" + text(R.id.toText)));
		assertEquals(planned, rows());
	}

	@Test
	public void customDatePickerSetsDateAndTime() throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(37)); // the screen opens 37 s into a minute
		start(new Intent());
		viewer.findViewById(R.id.date).performClick();
		CustomDatePicker picker = (CustomDatePicker) ShadowDialog.getLatestDialog();
		// The chosen day sits two rows below the top one (portrait): the row after it is tomorrow.
		picker.dateList.performItemClick(null, picker.dateIndex + 3, 0);
		// Positions 48 + 14 and 60 + 6 pick hour 14 and minute 30, as the expected 14:30 shows.
		picker.hourList.performItemClick(null, 48 + 14, 0);
		picker.minuteList.performItemClick(null, 60 + 6, 0);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(tomorrowAt(14, 30).format("%d %b") + " 14:30", text(R.id.date) + " " + text(R.id.time));
		// A bus leaves Westfield at 14:30 to the minute.
		choose(R.id.fromText, "Westfield", "Westfield");
		choose(R.id.toText, "Hospital", "Hospital");
		plan();
		// The first itinerary must leave at the picked minute.
		assertTrue(rows(), rows().startsWith("14:30-"));
	}

	@Test
	public void customDatePickerNamesLocalDaysEastOfUtc() throws Exception {
		// The default zone is restored in finally, so later tests keep the original one.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// Advancing by floorMod(20 h minus now, 24 h) lands on the next 20:00 UTC: at 21:00 UTC
		// the difference is -1 h, which floorMod makes 23 h.
		try {
			// 05:00 in Tokyo, still 20:00 of the day before in UTC.
			ShadowSystemClock.advanceBy(Duration.ofMillis(Math.floorMod(20 * 3600000L - System.currentTimeMillis(), 24 * 3600000L)));
			start(new Intent());
			viewer.findViewById(R.id.date).performClick();
			CustomDatePicker picker = (CustomDatePicker) ShadowDialog.getLatestDialog();
			// Today by the Tokyo clock, a day ahead of the UTC date at this hour.
			Time today = new Time();
			today.setToNow();
			// The chosen row is today, and the row after it is tomorrow.
			assertEquals(today.format("%a %d/%m"), CustomDatePicker.dateLabels[picker.dateIndex + 2]);
			// The row after the chosen one must give tomorrow in Tokyo, not tomorrow by the UTC
			// date.
			picker.dateList.performItemClick(null, picker.dateIndex + 3, 0);
			press(picker, DialogInterface.BUTTON_POSITIVE);
			assertEquals(tomorrowAt(5, 0).format("%d %b"), text(R.id.date));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void platformPickersSetDateAndTime() throws Exception {
		// With the preference off, the date and time buttons open the platform dialogs instead of
		// CustomDatePicker.
		prefs.edit().putBoolean("useCustomDatePicker", false).commit();
		start(new Intent());
		Time day = tomorrowAt(9, 45);
		viewer.findViewById(R.id.date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are counted from 0 in both Time and DatePickerDialog, so day's fields pass
		// straight through.
		date.updateDate(day.year, day.month, day.monthDay);
		press(date, DialogInterface.BUTTON_POSITIVE);
		viewer.findViewById(R.id.time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 45);
		press(time, DialogInterface.BUTTON_POSITIVE);
		assertEquals(day.format("%d %b") + " 09:45", text(R.id.date) + " " + text(R.id.time));
	}

	@Test
	public void arrivingAndRouteOptionsAreKeptAndPlannedWith() throws Exception {
		start(new Intent());
		// Switches the planner from leaving at the time to arriving by it.
		viewer.findViewById(R.id.toDepart).performClick();
		viewer.findViewById(R.id.optionsMain).performClick();
		Intent started = shadowOf(viewer).getNextStartedActivity();
		// The options screen is built from the intent the Options button started.
		ActivityController<TransportOptionsManager> options = Robolectric.buildActivity(TransportOptionsManager.class, started).setup();
		ListView pt = (ListView) options.get().findViewById(R.id.ptListView);
		// Row 2 of the transport list and row 4 of the accessibility list add rail and wheelchair,
		// as the expected value shows.
		pt.performItemClick(pt.getAdapter().getView(2, null, pt), 2, 2);
		ListView it = (ListView) options.get().findViewById(R.id.itListView);
		it.performItemClick(it.getAdapter().getView(4, null, it), 4, 4);
		((Spinner) options.get().findViewById(R.id.itMaxWalkTime)).setSelection(3);
		((Spinner) options.get().findViewById(R.id.itMaxChanges)).setSelection(0);
		((Spinner) options.get().findViewById(R.id.itWalkSpeed)).setSelection(2);
		// Spinner selections reach their listeners through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// Back stores the options in preferences.
		options.get().onBackPressed();
		// Subtracting 1 and adding the flags equals clearing bit 1 and setting them only while
		// defaultOptions has bit 1 set and neither flag set; the expected value relies on that.
		int expected = JourneyPlanViewer.defaultOptions - 1 + TransportRegistry.rail.modeFlag + TransportRegistry.wheelchair.modeFlag;
		assertEquals(expected + " 3 0 2", prefs.getInt("jpOptions", 0) + " " + prefs.getInt("maxWalkTime", 0) + " "
				+ prefs.getInt("maxChanges", 0) + " " + prefs.getInt("walkSpeed", 0));

		// Back on the planner, the options apply to the next plan: arrive by 10:00 with no change.
		controller.pause().stop().restart().start().resume();
		plan("Westfield", "Hospital");
		Cursor c = StopDatabase.queryJourney(viewer.journeyId);
		c.moveToFirst();
		// The saved journey records, in column 1, the options it was planned with.
		assertEquals(expected, c.getInt(1));
		c.close();
		// Every itinerary now ends by 10:00, as arriving by 10:00 requires.
		assertEquals("09:21-09:44 0:23 [16 1]\n09:30-09:51 0:21 [2 13]\n09:31-09:54 0:23 [16 1]\nlater", rows());
	}

	@Test
	public void laterRowPlansFromFiveMinutesAfterTheLastItinerary() throws Exception {
		planWestfieldToHospital();
		// Position 3 is the "later" row, after the three itineraries.
		click(3);
		// The list is told at once that its rows are gone while the later ones are fetched.
		assertEquals(0, list().getCount());
		waitUntil(() -> viewer.planTask == null);
		Cursor c = StopDatabase.queryJourney(viewer.journeyId);
		c.moveToFirst();
		// The new journey's time in column 0 is the last itinerary's 10:30 start plus 5 minutes.
		assertEquals(tomorrowAt(10, 35).toMillis(true), c.getLong(0));
		c.close();
		assertEquals("10:45-11:04 0:19 [2 1]\n11:00-11:24 0:24 [2 1]\n11:15-11:34 0:19 [2 1]\nlater", rows());
	}

	@Test
	public void aResourceMessageShowsTheResourcesText() throws Exception {
		start(new Intent());
		// With "res" as its second argument, the message's content is a string resource id, and
		// the dialog shows that resource's text.
		viewer.messages.add(new JourneyMessage(String.valueOf(R.string.message_no_route), "res", "true"));
		// A pause and resume is what brings the waiting message up as a dialog.
		controller.pause().resume();
		assertEquals(context.getString(R.string.message_no_route), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void serverMessageOffersPurchaseAndNeverShowAgain() throws Exception {
		start(new Intent());
		// This plan comes with a server message, shown in a dialog once planning ends.
		plan("Church Street", "Hospital");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Day tickets for Town Buses are sold on board", message(d));
		// The positive button opens Preferences to buy.
		press(d, DialogInterface.BUTTON_POSITIVE);
		Intent buy = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Preferences.class.getName() + " ACTION_BUY", buy.getComponent().getClassName() + " " + buy.getAction());

		// Shown again on the way back, until the user asks never to see it.
		controller.pause().resume();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Day tickets for Town Buses are sold on board", message(d));
		press(d, DialogInterface.BUTTON_NEGATIVE);
		plan();
		assertFalse(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Day tickets"));
	}

	@Test
	@Config(application = OfflineApp.class)
	public void missingEndAndConnectionProblemDialogs() throws Exception {
		// OfflineApp lets this test point the backend address nowhere.
		start(new Intent());
		viewer.findViewById(R.id.getPlansButton).performClick();
		// Planning without From fails at once with a dialog, before any fetch.
		assertEquals(context.getString(R.string.text_from_needed), message(ShadowDialog.getLatestDialog()));
		choose(R.id.fromText, "Westfield", "Westfield");
		viewer.findViewById(R.id.getPlansButton).performClick();
		assertEquals(context.getString(R.string.text_to_needed), message(ShadowDialog.getLatestDialog()));
		choose(R.id.toText, "Hospital", "Hospital");
		// offline is static, so it is reset in finally; left set, later tests in the same process
		// would also use the dead address.
		OfflineApp.offline = true;
		try {
			plan();
		} finally {
			OfflineApp.offline = false;
		}
		assertEquals(context.getString(R.string.message_no_internet), message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void openingAnItineraryShowsItsStepsOrTheMapForOneLinePlans() throws Exception {
		planWestfieldToHospital();
		// Row 1 opens its own itinerary, the second one stored for the journey.
		click(1);
		Intent i = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ItineraryViewer.class.getName(), i.getComponent().getClassName());
		assertEquals(StopDatabase.queryItineraries(viewer.journeyId).get(1).id, i.getLongExtra("eu.obsalin.ITINERARY", -1));

		// Where prefer_one_line is set, a plan without changes opens on the map.
		start(new Intent());
		// Set on the viewer field directly rather than through preferences.
		viewer.preferOneLine = true;
		choose(R.id.fromText, "Town Hall", "Town Hall");
		choose(R.id.toText, "Library", "Market Town Library");
		plan();
		// This plan has no change, so with preferOneLine the first row opens the map in journey
		// mode.
		click(0);
		i = shadowOf(viewer).getNextStartedActivity();
		assertEquals(MapManager.class.getName() + " ACTION_JRNY", i.getComponent().getClassName() + " " + i.getAction());
		assertEquals(StopDatabase.queryItineraries(viewer.journeyId).get(0).id, i.getLongExtra("eu.obsalin.ITINERARY", -1));
	}

	@Test
	public void itineraryAlarmsAreSetAndCancelled() throws Exception {
		planWestfieldToHospital();
		Trip trip = (Trip) viewer.itineraries.get(0);
		// Choices 0 and 2 on row 0 give two alarms; the later of them fires 5 minutes before the
		// trip starts.
		toggleAlarms(0, 0, 2);
		assertEquals(2, alarms().size());
		// The alarms come in no fixed order, so the one with the later trigger time is taken.
		ScheduledAlarm alarm = alarms().get(0).triggerAtTime > alarms().get(1).triggerAtTime ? alarms().get(0) : alarms().get(1);
		assertEquals(trip.startTime.toMillis(true) - 5 * 60000, alarm.triggerAtTime);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("ACTION_ALARM " + trip.id, fired.getAction() + " " + fired.getLongExtra("eu.obsalin.ITINERARY", -1));
		// Choices 0 and 2 together leave 5 stored on the itinerary.
		assertEquals(5, StopDatabase.queryItineraries(viewer.journeyId).get(0).alarms);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.alarmIndicator).getVisibility());

		// A new plan would drop them, so the planner refuses.
		viewer.findViewById(R.id.getPlansButton).performClick();
		assertEquals(context.getString(R.string.message_alarms_set), message(ShadowDialog.getLatestDialog()));

		// The same choices toggle both alarms off and reset the stored value to 0.
		toggleAlarms(0, 0, 2);
		assertEquals(0, alarms().size());
		assertEquals(0, StopDatabase.queryItineraries(viewer.journeyId).get(0).alarms);
	}

	@Test
	public void countdownAlarmShowsTheItinerary() throws Exception {
		planWestfieldToHospital();
		// Choice 1 on row 1; its intent is kept to replay after the planner is destroyed.
		toggleAlarms(1, 1);
		Intent fired = shadowOf(alarms().get(0).operation).getSavedIntent();
		// Destroyed, so the replayed intent alone must rebuild the planner.
		controller.pause().stop().destroy();
		// A 20 s alarm sound, on an alarm stream that is not muted.
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		// Registers a 20 s clip for the default alarm sound so the player can start under
		// Robolectric.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(20000, 0));

		start(fired);
		// The planner reloads the saved journey's four rows from the alarm intent.
		waitUntil(() -> list().getAdapter().getCount() == 4);
		// Choice 1 reports 10 minutes to the start.
		assertEquals(String.format(context.getString(R.string.message_itinerary_to_start), 10), message(ShadowDialog.getLatestDialog()));
		assertTrue(JourneyPlanViewer.alarmPlayer.isPlaying());
		// The row the alarm belongs to is highlighted in cyan.
		assertEquals(Color.CYAN, ((ColorDrawable) row(1).getBackground()).getColor());
		long journey = viewer.journeyId;
		// The fired alarm's stored value is cleared in the background.
		waitUntil(() -> StopDatabase.queryItineraries(journey).get(1).alarms == 0);
		// Dismissed with Back; the next alarm, 5 minutes before, says so.
		ShadowDialog.getLatestDialog().onBackPressed();
		// Replaying with ALARM_CHOICE 0 reports 5 minutes instead.
		controller.newIntent(new Intent(fired).putExtra("eu.obsalin.ALARM_CHOICE", 0));
		assertEquals(String.format(context.getString(R.string.message_itinerary_to_start), 5), message(ShadowDialog.getLatestDialog()));
		// Confirming stops the sound and clears the static alarmPlayer.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(JourneyPlanViewer.alarmPlayer);
	}

	/** The banners under a screen, by kind. */
	private static String banners(Activity screen) {
		ViewGroup area = screen.findViewById(R.id.bannerAdArea);
		StringBuilder sb = new StringBuilder();
		// Each banner is listed by its class's simple name followed by a space.
		for (int i = 0; i < area.getChildCount(); i++) sb.append(area.getChildAt(i).getClass().getSimpleName()).append(' ');
		return sb.toString();
	}

	@Test
	public void aPlanNamesTheAdNetworkOfTheFreeUsersBanners() throws Exception {
		planWestfieldToHospital();
		// A free user sees one AdView after a plan and again after resuming.
		assertEquals("AdView ", banners(viewer));
		controller.pause().resume();
		assertEquals("AdView ", banners(viewer));
		// The departures board shows the same banner.
		DeparturesListViewer board = DeparturesListViewerTest.show(new Intent(context, DeparturesListViewer.class)
				.putExtra("eu.obsalin.STOP_ID", StopDatabase.findStopId("490000108")));
		assertEquals("AdView ", banners(board));
		// A custom ad page replaces it, and a redraw (show operator on, then off) keeps that one page.
		AdManager.getInstance().setNetwork("APP");
		// Runs twice, so both the on and the off redraw must keep exactly one WebView.
		for (int redraw = 0; redraw < 2; redraw++) {
			shadowOf(board).clickMenuItem(R.id.menu_show_operator);
			assertEquals("WebView ", banners(board));
		}
	}

	@Test
	public void lastJourneyShortcutAndNewIntentLoadTheSavedJourney() throws Exception {
		planWestfieldToHospital();
		String planned = rows();
		// Finished and destroyed, so what follows must load the journey from storage.
		viewer.finish();
		controller.pause().stop().destroy();

		// ACTION_CREATE_SHORTCUT makes the planner return a shortcut intent as its result.
		Activity maker = Robolectric.buildActivity(JourneyPlanViewer.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Intent shortcut = shadowOf(maker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut goes through AppEntryPoint, which starts the planner.
		Activity entry = Robolectric.buildActivity(AppEntryPoint.class, shortcut).setup().get();
		start(shadowOf(entry).getNextStartedActivity());
		waitUntil(() -> list().getAdapter().getCount() == 4);
		assertEquals(planned, rows());
		assertEquals("Westfield|Hospital", text(R.id.fromText) + "|" + text(R.id.toText));

		// Opened again on top of itself (singleTop) with a journey, the planner loads it.
		long journey = viewer.journeyId;
		viewer.findViewById(R.id.reset).performClick();
		// A new intent with ACTION_NEW and the journey id reloads that journey.
		controller.newIntent(new Intent("ACTION_NEW").putExtra("eu.obsalin.JOURNEY_ID", journey));
		// Reset may leave the old rows showing, so the wait is for the loaded stops.
		waitUntil(() -> "Westfield|Hospital".equals(text(R.id.fromText) + "|" + text(R.id.toText)));
		// Four rows: three itineraries and "later".
		assertEquals(4, list().getAdapter().getCount());
	}

	@Test
	public void leavingThePlannerEndsItsLocationSearch() throws Exception {
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		start(new Intent());
		// No fix yet: the planner asks for one as it opens.
		assertFalse(gps().getRequestLocationUpdateListeners().isEmpty());
		controller.pause().stop().destroy();
		// Destroying the planner removes every listener it registered.
		assertTrue(gps().getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void getMeSomewherePlansFromHereToTheChosenPlace() throws Exception {
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		start(new Intent());
		// The last known fix is set after start and before the button press reads it.
		gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.9915, -1.013));
		viewer.findViewById(R.id.getMeSomehere).performClick();
		// Here is named once its address is known; then the user picks where to go, and it is planned.
		waitUntil(() -> text(R.id.fromText).equals("Riverside Park"));
		// No button is tapped: after Get me somewhere, the picked suggestion becomes the
		// destination.
		choose(0, "Riverside", "Riverside");
		// Planning starts by itself once To is set; more than one row means itineraries besides
		// "later".
		waitUntil(() -> viewer.planTask == null && list().getAdapter().getCount() > 1);
		assertEquals("Riverside", text(R.id.toText));
	}

	// The rules

	@Test
	public void xmlHandlerMapsStopReferencesInsertsStopsAndDropsLegsAtTheEnds() throws Exception {
		JourneyPlanTask task = new JourneyPlanTask();
		// The handler writes into these task fields, so each is set before parsing.
		task.context = context;
		task.from = JourneyPlanViewer.loadStop(StopDatabase.findStopId("490000108"));
		task.to = JourneyPlanViewer.loadStop(StopDatabase.findStopId("490000103"));
		task.itineraries = new ArrayList();
		task.textMap = new HashMap();
		task.messages = new ArrayList();
		// One leg template: the type, from-stop id and to-stop id vary and the rest stays fixed.
		String leg = "<rl typ=\"%s\" mns=\"5\" mot=\"5\" l1=\"\" nme=\"\" dir=\"\" min=\"1\" fpi=\"\"><fr id=\"%s\" t=\"\"/><to id=\"%s\" t=\"\"/></rl>";
		// Five legs: "back" before the start and "past" after the end, which the handler drops,
		// and a, b and c between them; the underscore references resolve to the task's from and to
		// stops.
		String xml = "<JP><Stop><S1>_99999997</S1></Stop><Stop><S1>_99999998</S1></Stop>"
				+ "<Stop><S1>X1</S1><S2>New</S2><S3>Place</S3><S4>52000000</S4><S5>-1000000</S5><S6>N</S6><S7>BCT</S7><S8></S8><S9>9</S9><SA>Z</SA></Stop>"
				+ "<Stop><S1>X2</S1><S4>52001000</S4><S5>-1001000</S5></Stop><Stop><S1>490000101</S1></Stop>"
				+ "<R jst=\"\" jet=\"\" jtm=\"0:10\" nch=\"1\">" + String.format(leg, "back", "X1", "_99999997")
				+ String.format(leg, "a", "_99999997", "X1").replace("<to", "<nte id=\"n1\"/><to").replace("</rl>", "<pth>_p~iF~ps|U_ulLnnqC</pth></rl>")
				+ String.format(leg, "b", "X1", "490000101") + String.format(leg, "c", "490000101", "_99999998")
				+ String.format(leg, "past", "_99999998", "X2") + "</R>"
				+ "<tfln id=\"n1\" txt=\"Note\"/><M id=\"7\" type=\"text\" repeat=\"user\">Hello</M><CR>TSE</CR><A>NONE</A></JP>";
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		// Parses the document in one pass, with the handler filling the task.
		f.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), new JourneyPlanXmlHandler(task));

		Trip trip = (Trip) task.itineraries.get(0);
		StringBuilder legs = new StringBuilder();
		for (Object o : trip.legs) {
			Leg l = (Leg) o;
			legs.append(l.code).append(':').append(l.origin.name).append('>').append(l.destination.name).append(' ');
		}
		// Only a, b and c remain, with the underscore references named Westfield and Hospital.
		assertEquals("a:Westfield>New b:New>Market Square c:Market Square>Hospital ", legs.toString());
		Cursor c = StopDatabase.queryStop("X2", new String[] { "Desc1", "Lines", "Ind", "LatE6" });
		c.moveToFirst();
		// The fields a stop leaves out carry over from the one before, but for S9 and SA.
		assertEquals("New|null|null|52001000", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3));
		c.close();
		Leg first = (Leg) trip.legs.get(0);
		GeoPoint p = (GeoPoint) first.path.get(1);
		// The first leg's path came from its pth element; its size, second point and the note id
		// are checked.
		assertEquals("2 40700000 -120950000 n1", first.path.size() + " " + p.getLatitudeE6() + " " + p.getLongitudeE6() + " " + first.noteIds.get(0));
		assertEquals("Note", task.textMap.get("n1"));
		// The M element becomes a message and CR becomes the task's remark.
		assertEquals("Hello TSE", ((JourneyMessage) task.messages.get(0)).content + " " + task.remark);
	}

	@Test
	public void pathValuesDecodeSignedFiveBitGroups() {
		// decodeValue returns the value and the index after it; "?", "A" and "@" decode to 0, 1
		// and -1.
		assertEquals(0, Trip.decodeValue("?", 0)[0]);
		assertEquals(1, Trip.decodeValue("A", 0)[0]);
		assertEquals(-1, Trip.decodeValue("@", 0)[0]);
		// Starting at index 1 skips the first character; the returned index 6 is the string's
		// length.
		int[] v = Trip.decodeValue("x_p~iF", 1);
		assertEquals(3850000 + " " + 6, v[0] + " " + v[1]);
		assertEquals(-12020000, Trip.decodeValue("~ps|U", 0)[0]);
	}

	@Test
	public void optionsScreenShowsAndTogglesTheBitsOfTheOptionsItIsGiven() throws Exception {
		// Stored options are zeroed, so the screen shows only what the intent gives.
		prefs.edit().putInt("jpOptions", 0).commit();
		int given = TransportRegistry.bus.modeFlag | TransportRegistry.lifts.modeFlag | 1;
		Intent intent = new Intent(context, TransportOptionsManager.class).putExtra("options", given);
		TransportOptionsManager options = Robolectric.buildActivity(TransportOptionsManager.class, intent).setup().get();
		ListView pt = (ListView) options.findViewById(R.id.ptListView);
		ListView it = (ListView) options.findViewById(R.id.itListView);
		StringBuilder checks = new StringBuilder();
		for (ListView lv : new ListView[] { pt, it }) {
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				checks.append(((CheckBox) lv.getAdapter().getView(i, null, lv).findViewById(R.id.mode_check_box)).isChecked() ? 1 : 0);
			}
			checks.append(' ');
		}
		// Nine transport rows and five accessibility rows: bus is the second transport row and
		// lifts the third accessibility row, while bit 1 has no row.
		assertEquals("010000000 00100 ", checks.toString());
		// Unticks bus and ticks stairs; bit 1 has no row and survives unchanged.
		pt.performItemClick(pt.getAdapter().getView(1, null, pt), 1, 1);
		it.performItemClick(it.getAdapter().getView(0, null, it), 0, 0);
		assertEquals(1 | TransportRegistry.lifts.modeFlag | TransportRegistry.stairs.modeFlag, options.journeyOptions);
	}

	/** An application whose backend address reaches nothing while offline is set. */
	public static final class OfflineApp extends Application {
		static boolean offline;
		private Resources resources;

		@Override
		public Resources getResources() {
			// Built once, and only after a base context is attached, since super.getResources
			// needs one.
			if (resources == null && getBaseContext() != null) {
				Resources r = super.getResources();
				// A Resources over the same assets, metrics and configuration, changing only
				// getString.
				resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only the backend address changes, and only while offline is true; the
						// flag is read on each call, so tests can switch it after the wrapper is
						// built.
						return offline && id == R.string.http_base ? "http://localhost:1/" : super.getString(id);
					}
				};
			}
			return resources != null ? resources : super.getResources();
		}
	}
}
