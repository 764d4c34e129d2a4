/*
 * Exercises the favourites screen end to end under Robolectric, with a stop database filled from
 * one refreshed area and with favourites added directly before each activity is built. Helpers
 * read the list the way a user sees it, tap or long-press rows, and drive touch gestures on a
 * laid-out window. Because background work runs on real threads, tests pump the main looper until
 * a condition holds. Each test builds its own activity from an intent, so the intent action
 * selects the mode under test: plain viewing, shortcut creation, choosing a stop, search, or a
 * suggestion.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Nothing runs on the main looper by itself here; tests call idle() wherever a click posts work or
 * a background task delivers its result.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesListViewerTest {
	/**
	 * The application context, used to open the database and the suggestion provider and to look
	 * up expected message strings.
	 */
	private Context context;
	/**
	 * Row ids of three stops, looked up by code in setUp and reused as favourites and as expected
	 * STOP_ID extras.
	 */
	private int square, station, hospital;

	@Before
	public void setUp() throws Exception {
		// Backend and the database are started before any activity is built, because activities
		// read favourites as soon as setup() runs.
		Backend.start();
		context = RuntimeEnvironment.getApplication();
		StopDatabase.open(context);
		// The stops of Market Town, as the map downloads them.
		StopDatabase.refreshArea(51900000, -1100000, 52100000, -900000);
		square = StopDatabase.findStopId("490000101");
		station = StopDatabase.findStopId("9100MKTN");
		hospital = StopDatabase.findStopId("490000103");
	}

	/** A place pinned where the user was: no Lines, no Ind. */
	private static int pin(String name, String street) {
		// The ID string is the type "L1" followed by the latitude and longitude given in the same
		// call, and chooserModes and the export test look the pin up again by that exact string.
		return StopDatabase.insertStop("L152000500-1001000", name, street, 52000500, -1001000, "F", "L1", "", null, null, true);
	}

	private static FavouritesListViewer open(String action) {
		// Passing a null action gives the plain favourites mode; setup() runs create, start and
		// resume, so the list is populated on return.
		return Robolectric.buildActivity(FavouritesListViewer.class, new Intent(action)).setup().get();
	}

	/** The rows as shown: "name / street". */
	private static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		// populateItems makes the ListView create one child per adapter item, so getChildCount
		// covers every row and not just the ones a real layout would show.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.stopDesc1)).getText() + " / "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.stopDesc2)).getText());
		}
		return rows;
	}

	static void tap(Activity activity, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		// Goes through performItemClick with the row view and its adapter id, so the activity's
		// item click listener gets the same arguments a real tap gives.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	@Test
	public void tapOpensDeparturesAndAStationOffersItsStops() {
		StopDatabase.addFavourite(square);
		StopDatabase.addFavourite(station);
		StopDatabase.insertStop("490000901", "Station Forecourt", "Market Town", 52004100, -993100, "N", "BCT", "9100MKTN", null, "P", false);
		StopDatabase.insertStop("490000902", "Station Road", "Market Town", 52004200, -993200, "S", "BCT", "9100MKTN", null, "Q", false);
		// Both stops are favourites, and the two forecourt stops inserted above point at the
		// station code, so tapping the station row must offer them.
		FavouritesListViewer activity = open(null);
		assertEquals("[Market Square / Market Town, Market Town Rail Station / Market Town]", rows(activity).toString());

		tap(activity, 0);
		Intent departures = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeparturesListViewer.class.getName(), departures.getComponent().getClassName());
		assertEquals(square, departures.getIntExtra("eu.obsalin.STOP_ID", -1));
		assertEquals("Market Square", departures.getStringExtra("eu.obsalin.STOP_NAME"));

		tap(activity, 1);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Two entries in the chooser match the two stops inserted with "9100MKTN" as their parent,
		// and item 1 is Station Road.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(1);
		departures = shadowOf(activity).getNextStartedActivity();
		assertEquals("Station Road", departures.getStringExtra("eu.obsalin.STOP_NAME"));
	}

	static void longPress(Activity activity, int position, int item) {
		ListView list = activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		// Calls the long-click listener directly instead of simulating a long touch, then picks an
		// entry by index from the menu that appears.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void longPressMenuOfAStopAndOfAPin() {
		StopDatabase.addFavourite(square);
		StopDatabase.addFavourite(hospital);
		// The pin is added third, so after Market Square is deleted below it sits at position 1,
		// where its menu offers an editor instead of a time picker.
		StopDatabase.addFavourite(pin("Unknown address", "Dropped pin"));
		StopDatabase.addFavourite(StopDatabase.findStopId("490000107"));
		FavouritesListViewer activity = open(null);

		// For a stop the menu entries are, by index: 0 departures now, 1 departures at a chosen
		// time, 2 street view, 3 delete, 4 feedback.
		longPress(activity, 0, 0);
		assertEquals(square, shadowOf(activity).getNextStartedActivity().getIntExtra("eu.obsalin.STOP_ID", -1));

		longPress(activity, 0, 1);
		CustomDatePicker picker = (CustomDatePicker) ShadowAlertDialog.getLatestDialog();
		// One tap on the later-hour control moves the picked time forward, and the expected
		// DATESTR extra is then read back from the picker itself.
		picker.findViewById(R.id.laterHour).performClick();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the posted start of the departures screen run before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent later = shadowOf(activity).getNextStartedActivity();
		assertEquals(square, later.getIntExtra("eu.obsalin.STOP_ID", -1));
		assertEquals(picker.selectedTime.format3339(false), later.getStringExtra("eu.obsalin.DATESTR"));

		// Church Street faces W.
		longPress(activity, 3, 2);
		assertEquals("google.streetview:cbll=52.001,-1.012&cbp=1,270,,-1,10&mz=21", shadowOf(activity).getNextStartedActivity().getDataString());

		longPress(activity, 0, 4);
		assertTrue(ShadowAlertDialog.getLatestDialog() instanceof FeedbackDialog);

		// Deleting row 0 removes Market Square, which leaves Hospital at row 0 and shifts the pin
		// and Church Street up by one.
		longPress(activity, 0, 3);
		assertEquals("[Hospital / Market Town, Unknown address / Dropped pin, Church Street / Market Town]", rows(activity).toString());

		longPress(activity, 1, 1);
		StopEditorDialog editor = (StopEditorDialog) ShadowAlertDialog.getLatestDialog();
		((TextView) editor.findViewById(R.id.stopDesc1)).setText("Home");
		editor.findViewById(R.id.saveButton).performClick();
		// The save runs through the main looper, and only after idling does the list show the new
		// name.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Hospital / Market Town, Home / Dropped pin, Church Street / Market Town]", rows(activity).toString());
	}

	private static void layOut(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Robolectric does not lay out windows by itself, so the decor view is measured and laid
		// out at exactly 480 by 800 to give the rows real top coordinates.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	private static void touch(ListView list, int action, float x, float y) {
		// Down time and event time are both 0 and meta state is 0; only the action and coordinates
		// vary between calls.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void dragReordersAndSwipeRemoves() {
		for (String atco : new String[] { "490000101", "490000102", "490000103", "490000104" }) {
			StopDatabase.addFavourite(StopDatabase.findStopId(atco));
		}
		FavouritesListViewer activity = open(null);
		layOut(activity);
		ListView list = activity.findViewById(android.R.id.list);
		// Adding 5 to each row's top puts every touch inside that row rather than on its border.
		float row0 = list.getChildAt(0).getTop() + 5, row2 = list.getChildAt(2).getTop() + 5;

		// The first stop, dragged by its icon, is dropped on the third row.
		touch(list, MotionEvent.ACTION_DOWN, 10, row0);
		touch(list, MotionEvent.ACTION_MOVE, 10, row0 + 30);
		touch(list, MotionEvent.ACTION_MOVE, 10, row2);
		touch(list, MotionEvent.ACTION_UP, 10, row2);
		// Market Square, first on entry, ends up third, and the rows that were below it move up
		// one place.
		assertEquals("[Station Approach / Market Town, Hospital / Market Town, Market Square / Market Town, Park Road / Market Town]",
				rows(activity).toString());

		// The second row swiped sideways off the list.
		layOut(activity);
		float row1 = list.getChildAt(1).getTop() + 5;
		// The swipe starts at x=100 to stay clear of the drag handle near the left edge and then
		// moves 300 px sideways within the same row.
		touch(list, MotionEvent.ACTION_DOWN, 100, row1);
		touch(list, MotionEvent.ACTION_MOVE, 150, row1);
		touch(list, MotionEvent.ACTION_MOVE, 400, row1);
		touch(list, MotionEvent.ACTION_UP, 400, row1);
		// A fresh activity reads the favourites from the database again, which shows the swipe
		// removed Hospital for good and not only from the adapter.
		activity = open(null);
		assertEquals("[Station Approach / Market Town, Market Square / Market Town, Park Road / Market Town]", rows(activity).toString());
	}

	/** Runs the main looper until the condition holds: background tasks run on real threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The sleep is in the update clause, so it runs only after a failed check and an idle;
		// 1000 passes of about 10 ms each give a limit of roughly ten seconds.
		for (int i = 0; !condition.getAsBoolean(); i++, Thread.sleep(10)) {
			assertTrue("timed out", i < 1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void deleteSeveralThenClear() throws Exception {
		for (String atco : new String[] { "490000101", "490000102", "490000103" }) {
			StopDatabase.addFavourite(StopDatabase.findStopId(atco));
		}
		StopDatabase.addFavourite(pin("Unknown address", "Dropped pin"));
		FavouritesListViewer activity = open(null);
		shadowOf(activity).clickMenuItem(R.id.menu_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The delete dialog is a multiple-choice list, so clicking items 0 and 2 checks Market
		// Square and Hospital before confirming.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Station Approach / Market Town, Unknown address / Dropped pin]", rows(activity).toString());

		shadowOf(activity).clickMenuItem(R.id.menu_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clearing finishes on a background thread, and its toast is the sign that it is done.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The pin stays on the map, and the message says so.
		assertEquals(context.getString(R.string.message_pins_cleared_rem), ShadowToast.getTextOfLatestToast());
		assertEquals("[]", rows(activity).toString());
	}

	@Test
	public void exportThenImportRestoresTheListAndItsOrder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StopDatabase.addFavourite(hospital);
		// The pin is kept between the other two places, so its row is also restored in the middle
		// of the list.
		int pin = pin("Town Hall", "High Street");
		StopDatabase.addFavourite(pin);
		StopDatabase.addFavourite(station);
		FavouritesListViewer activity = open(null);
		List<String> before = rows(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_export);
		assertEquals("export complete", ShadowToast.getTextOfLatestToast());

		// On another device: none of the places, and the pin unknown.
		StopDatabase.clearFavourites();
		// Removing the pin's stop record as well means import must recreate it from the exported
		// data, not just link to an existing row.
		StopDatabase.deleteStop(pin);
		activity = open(null);
		assertEquals("[]", rows(activity).toString());
		shadowOf(activity).clickMenuItem(R.id.menu_import);
		assertEquals("Import complete", ShadowToast.getTextOfLatestToast());
		assertEquals(before, rows(activity));
		Cursor c = StopDatabase.queryStop("L152000500-1001000", new String[] { "LatE6", "LngE6", "Type", "Bearing" });
		assertTrue(c.moveToFirst());
		// The restored pin must carry the same coordinates, type and bearing that pin() gave it.
		assertEquals("52000500 -1001000 L1 F", c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getString(3));
	}

	/** The data of a suggestion that the search dialog offers for a blank query, as it hands it over. */
	private Intent suggestion(String key) {
		// The selection "?" with argument " " asks the provider for its blank-query suggestions,
		// with at most 50 rows.
		Cursor c = context.getContentResolver().query(Uri.parse("content://" + context.getString(R.string.search_authority)
				+ "/fv/search_suggest_query?limit=50"), null, "?", new String[] { " " }, null);
		// Column 3 holds each suggestion's key, and the scan stops on the first row whose key
		// equals the one asked for.
		while (c.moveToNext() && !c.getString(3).equals(key)) {
		}
		// Column 4 joined to the key by "/" gives the data URI the search dialog would send, for
		// example ending in "/I" for the key "I".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(4) + "/" + c.getString(3)));
		c.close();
		return intent;
	}

	/** The dialog that follows the progress dialog of a search. */
	private static AlertDialog answer() throws InterruptedException {
		// Waiting first for the progress dialog makes sure the second wait does not pass on a
		// dialog left over from before the search.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void addAPlaceBySearch() throws Exception {
		ActivityController<FavouritesListViewer> controller = Robolectric.buildActivity(FavouritesListViewer.class).setup();
		FavouritesListViewer activity = controller.get();
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzqx"));
		// For the query "zzqx" the dialog's positive button is expected to open the wireless
		// settings screen.
		answer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "town hall"));
		AlertDialog results = answer();
		assertEquals("1 result for town hall", shadowOf(results).getTitle().toString());
		shadowOf(results).clickOnItem(0);
		assertEquals("[Town Hall / High Street, Market Town]", rows(activity).toString());

		// A stop offered as a suggestion.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(suggestion("I").getDataString().replace("/I", "/S" + station))));
		assertEquals("[Town Hall / High Street, Market Town, Market Town Rail Station / Market Town]", rows(activity).toString());

		// The user leaves the screen while a search runs: no dialog follows.
		leaveWhileSearching(activity, () -> controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "town hall")));
	}

	/** Starts a search held back until the activity has finished, then checks that only the searching dialog shows. */
	static void leaveWhileSearching(Activity activity, Runnable search) throws InterruptedException {
		CountDownLatch left = new CountDownLatch(1), done = new CountDownLatch(1);
		// This blocking task occupies the serial executor, so work that the search queues there
		// cannot start before the activity has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { left.await(); } catch (InterruptedException e) {} });
		search.run();
		activity.finish();
		left.countDown();
		// The serial executor runs tasks in order, so once this countdown runs, anything queued
		// before it has already run.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Idling delivers any result the search posted back to the main thread, so the check that
		// follows sees whatever dialog it would have shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	private static Location fix(double lat, double lng, long age) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// An accuracy of 20 m makes the fix precise; the test later raises a fix to 200 m to get
		// the rough case.
		fix.setAccuracy(20);
		// A positive age backdates the fix by that many milliseconds, so age 0 is a fix taken now.
		fix.setTime(System.currentTimeMillis() - age);
		return fix;
	}

	@Test
	public void addThePlaceWhereTheUserIs() throws Exception {
		ActivityController<FavouritesListViewer> controller = Robolectric.buildActivity(FavouritesListViewer.class).setup();
		ShadowLocationManager manager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// A fix of age 0 is used at once, so the place is added with no dialog.
		manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.9916, -1.0129, 0));
		controller.newIntent(suggestion("I"));
		// Added at once, then named after the nearest place.
		assertEquals("Unknown address", rows(controller.get()).get(0).split(" / ")[0]);
		waitFor(() -> rows(controller.get()).get(0).startsWith("Riverside Park / Found at "));

		// The last fix is a minute old: the app waits for a new one.
		manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.9916, -1.0129, 60000));
		controller.newIntent(suggestion("I"));
		ProgressDialog searching = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(context.getString(R.string.message_searching_for_location), shadowOf(searching).getMessage().toString());
		// A rough fix comes in: the user accepts it.
		Location rough = fix(51.9995, -0.999, 0);
		// At 200 m the fix is rough, so the dialog now offers to accept it instead of adding the
		// place straight away.
		rough.setAccuracy(200);
		manager.simulateLocation(rough);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.option_accept), searching.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		searching.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The second place is appended after the first and named after a different nearby place,
		// because the rough fix lies elsewhere.
		waitFor(() -> rows(controller.get()).size() == 2 && rows(controller.get()).get(1).startsWith("Market Town Library / "));
	}

	@Test
	public void addAStopChosenOnTheMap() {
		ActivityController<FavouritesListViewer> controller = Robolectric.buildActivity(FavouritesListViewer.class).setup();
		FavouritesListViewer activity = controller.get();
		// The suggestion with key "M" makes the activity start the map for a result instead of
		// adding anything itself.
		controller.newIntent(suggestion("M"));
		Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MapManager.class.getName(), map.getComponent().getClassName());
		assertEquals("ACTION_CHOOSE", map.getAction());
		// Returning RESULT_OK with a STOP_ID extra from the map adds that stop as a favourite.
		shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("eu.obsalin.STOP_ID", hospital));
		assertEquals("[Hospital / Market Town]", rows(activity).toString());
	}

	@Test
	public void chooserModes() {
		StopDatabase.addFavourite(square);
		StopDatabase.addFavourite(pin("Town Hall", "High Street"));
		// A shortcut opens departures, and only stops are offered.
		FavouritesListViewer activity = open(Intent.ACTION_CREATE_SHORTCUT);
		assertEquals("[Market Square / Market Town]", rows(activity).toString());
		tap(activity, 0);
		Intent shortcut = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Market Square", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(DeparturesListViewer.class.getName(), launch.getComponent().getClassName());
		assertEquals(square, launch.getIntExtra("eu.obsalin.STOP_ID", -1));
		assertTrue(activity.isFinishing());

		activity = open("ACTION_CHOOSE");
		// Choose mode lists pins too, so row 1 is the pin and its id is what comes back.
		tap(activity, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(StopDatabase.findStopId("L152000500-1001000"), shadowOf(activity).getResultIntent().getIntExtra("eu.obsalin.STOP_ID", -1));

		activity = open("ACTION_CHOOSE_B");
		tap(activity, 0);
		// The B variant returns nothing through setResult; it stores the chosen id as a long under
		// "selStop" in the default preferences and then finishes.
		assertEquals(square, PreferenceManager.getDefaultSharedPreferences(context).getLong("selStop", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void historyListsTheStopsLookedAtNewestFirst() throws Exception {
		StopDatabase.markUsed(hospital);
		// The update has no WHERE clause, so it backdates every row written so far, and Hospital's
		// visit becomes a minute older than Square's, which is marked next.
		StopDatabase.db.execSQL("UPDATE HstStops SET Timestamp=datetime('now','-1 minute')");
		StopDatabase.markUsed(square);
		FavouritesListViewer places = open(null);
		shadowOf(places).clickMenuItem(R.id.menu_launch_history);
		Intent history = shadowOf(places).getNextStartedActivity();
		// The history screen is built from the intent the menu item started, and rows() works on
		// it because it uses the same list and row view ids.
		RecentStopsViewer activity = Robolectric.buildActivity(RecentStopsViewer.class, history).setup().get();
		assertEquals("[Market Square / Market Town, Hospital / Market Town]", rows(activity).toString());
		tap(activity, 1);
		assertEquals(hospital, shadowOf(activity).getNextStartedActivity().getIntExtra("eu.obsalin.STOP_ID", -1));
	}
}
