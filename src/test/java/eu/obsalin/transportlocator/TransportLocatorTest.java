/*
 * Drives the map activity through Robolectric the way a user would. Each test opens it with an
 * intent and lets queued work settle, then taps, drags, picks menu items or delivers further
 * intents. It then checks the map centre, its stops layer, the balloon, dialogs, database rows and
 * the next activity started. Work the app hands to AsyncTask waits on a paused executor, so
 * nothing runs off the UI thread until tasks() drains it together with the main looper; tests use
 * this to look at state both before and after a fetch. The helpers share the fields screen and
 * map, so open() or throughMapManager() must run before any helper that reads map.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The map screen's jobs, run as the user runs them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransportLocatorTest {
	/**
	 * GeoPoint takes microdegrees, so this is 52.0 N, 1.0 W. The Street View test expects exactly
	 * cbll=52.0,-1.0 from it.
	 */
	static final GeoPoint MARKET_SQUARE = new GeoPoint(52000000, -1000000);
	/**
	 * 52.008, -0.988. It has the same microdegree values as the Hospital row that the back-stack
	 * test inserts, so centring here and that stop line up.
	 */
	static final GeoPoint HOSPITAL = new GeoPoint(52008000, -988000);
	/**
	 * Tasks submitted here wait until runNext() is called, which only tasks() does; one instance
	 * serves the whole test.
	 */
	final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Null until open() or throughMapManager() runs. open() replaces it, so a second open() in one
	 * test drops the earlier controller.
	 */
	ActivityController<TransportLocator> screen;
	TransportLocator map;

	@Before
	public void setUp() throws Exception {
		// Runs first in every test, before the database or any activity is touched.
		Backend.start();
		// AsyncTasks land in the paused executor instead of a thread pool. A test can then assert
		// right after a click that a fetch has not happened yet, as the Get stops test does with
		// findStopId returning -1.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// stackDepth is static and outlives each test instance in the same JVM. It is reset so the
		// back-stack and ten-level tests count from zero.
		TransportLocator.stackDepth = 0;
		// Robolectric starts the framework's clock (Time.setToNow) at 1970; the app's own calls see the wall clock.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Several tests call StopDatabase's static insertStop before any activity opens, so
		// getInstance is called here with the application first.
		StopDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * commit() writes synchronously, so the value is stored before the following open() or resume.
	 */
	static void pref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
	}

	void open(Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible. The
		// tasks() call that follows drains whatever that startup queued.
		screen = Robolectric.buildActivity(TransportLocator.class, intent).setup();
		map = screen.get();
		tasks();
	}

	/** Hands the screen a new intent as the platform does: paused, onNewIntent, resumed. */
	void deliver(Intent intent) {
		screen.pause().newIntent(intent).resume();
		// Lets searches, lookups or fetches that the new intent queued finish before the caller
		// asserts.
		tasks();
	}

	/** Runs the queued background tasks and what they post to the UI thread, until none is left. */
	void tasks() {
		// Each pass first idles the main looper, which may queue more background work, then runs
		// one background task. runNext() returns false once nothing is queued, and that ends the
		// loop. For example, a stop fetch runs in the executor, its result is posted to the main
		// thread, and the next pass's idle delivers it.
		do shadowOf(Looper.getMainLooper()).idle(); while (background.runNext());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Centres the map on p and lets it draw, which refreshes its layers. */
	void show(GeoPoint p) {
		// The draw that follows is what makes the layers pick up the new centre, so setCenter
		// alone is not enough for assertions on items.
		map.mapController.setCenter(p);
		// The bitmap is sized from the view itself. The view must already be laid out with nonzero
		// size, since createBitmap rejects a zero width or height.
		map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		tasks();
	}

	static void touch(View v, long time, int action, float x, float y) {
		// Down time and event time are the same value. Metastate 0 means no modifier keys.
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// Returns the event to MotionEvent's pool once the view has handled it; the event must not
		// be used after this.
		e.recycle();
	}

	static void touch(View v, int action, float x, float y) {
		// Stamps the event with the looper clock's current uptime, which only moves when the test
		// idles the looper for a duration.
		touch(v, SystemClock.uptimeMillis(), action, x, y);
	}

	void tap(GeoPoint p) {
		// Converts using the current zoom and centre, so a tap must follow the show() that placed
		// the point on screen.
		Point xy = map.mapView.getProjection().toPixels(p, new Point());
		touch(map.mapView, MotionEvent.ACTION_DOWN, xy.x, xy.y);
		touch(map.mapView, MotionEvent.ACTION_UP, xy.x, xy.y);
		// Advances the looper clock by a second so that any delayed tap handling posted during the
		// touch runs before the caller looks for a balloon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Linear search by title that returns the first match. Null means the stop is not in the
	 * layer, and tests use that to check hiding and filtering.
	 */
	StopOverlayItem item(String name) {
		for (Object o : map.stopsOverlay.items)
			if (name.equals(((StopOverlayItem) o).getTitle()))
				return (StopOverlayItem) o;
		return null;
	}

	/** Title|snippet of the balloon shown, or null. */
	String balloon() {
		View b = null;
		// Keeps the last VISIBLE child, so hidden balloon views left in the map are skipped. With
		// none visible the result is null.
		for (int i = 0; i < map.mapView.getChildCount(); i++)
			if (map.mapView.getChildAt(i).getVisibility() == View.VISIBLE) b = map.mapView.getChildAt(i);
		// For example, a tap on Market Square gives "Market Square|Market Town 1,2".
		return b == null ? null : label(b, R.id.balloon_item_title) + "|" + label(b, R.id.balloon_item_snippet);
	}

	static String label(View v, int id) {
		// The id must name a TextView; findViewById gives null when the view is missing, so the
		// call then fails.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String label(int id) {
		// Searches the whole decor view, so ids inside the journey panel resolve as well as those
		// in the map.
		return label(map.getWindow().getDecorView(), id);
	}

	/** The screen's managed dialog; Robolectric's removeDialog forgets it without closing it. */
	Dialog dialog(int id) {
		// A null result therefore means the screen removed that dialog. The search and location
		// tests assert null to check that a progress dialog was taken down.
		return shadowOf(map).getDialogById(id);
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idles so work the button posts, such as starting the next activity, runs before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list dialog shown last (a download's progress dialog may have come after it). */
	static AlertDialog listDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from newest to oldest, so a progress dialog shown after the list does not hide it.
		// The result is null when no shown AlertDialog has a list.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && ((AlertDialog) shown.get(i)).getListView() != null)
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** Taps the stop, then its balloon's menu button, and picks the menu item with this label. */
	void menu(GeoPoint p, String label) {
		tap(p);
		// The balloon is taken to be the map's first child. Its disclosure button opens the stop's
		// list menu.
		map.mapView.getChildAt(0).findViewById(R.id.balloon_disclosure).performClick();
		AlertDialog d = listDialog();
		CharSequence[] items = shadowOf(d).getItems();
		// Every item whose text equals the label is clicked, with no break. If none matches,
		// nothing is clicked and the caller's later asserts fail.
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(label))
				shadowOf(d).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent started() {
		// Robolectric removes the intent it returns, so each call yields the next started
		// activity, and null once none is left.
		return shadowOf(map).getNextStartedActivity();
	}

	@Test
	public void stopsLayerShowsTheVisibleAreaFetchedFromTheBackend() {
		open(new Intent("ACTION_STOPS"));
		// Zoom 15 is a level at which stops are fetched; the zoomed-out test shows that 13 fetches
		// nothing.
		map.mapController.setZoom(15);
		show(MARKET_SQUARE);
		assertEquals("Market Town     1,2", item("Market Square").getSnippet());
		assertNull(item("School Lane"));
		// The user pans the map 280 pixels (about 0.012 degrees) east.
		touch(map.mapView, MotionEvent.ACTION_DOWN, 300, 200);
		touch(map.mapView, MotionEvent.ACTION_MOVE, 150, 200);
		touch(map.mapView, MotionEvent.ACTION_MOVE, 20, 200);
		touch(map.mapView, MotionEvent.ACTION_UP, 20, 200);
		// The pan queues a fetch for the newly visible area, so School Lane only appears after it
		// runs.
		tasks();
		assertNotNull(item("School Lane"));
	}

	@Test
	public void getStopsMenuFetchesTheAreaWhenAutoDownloadIsOff() {
		// With auto-download off, showing the map fetches nothing, so Market Square is still
		// absent until the menu is used.
		pref("autoDownload", false);
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		assertNull(item("Market Square"));
		// Robolectric's RoboMenu lets the test call the activity's own create and prepare
		// callbacks and read back the titles they set.
		Menu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		map.onPrepareOptionsMenu(menu);
		assertEquals(string(R.string.menu_get_stops), menu.findItem(R.id.menu_refresh).getTitle().toString());
		// Clicking queues the fetch; the next assert shows it has not run yet.
		shadowOf(map).clickMenuItem(R.id.menu_refresh);
		assertEquals(-1, StopDatabase.findStopId("490000101")); // the fetch runs off the UI thread
		tasks();
		assertNotNull(item("Market Square"));
	}

	@Test
	public void tappingAStopShowsItsBalloon() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		tap(MARKET_SQUARE);
		assertEquals("Market Square|Market Town 1,2", balloon());
	}

	@Test
	public void groupStopShowsItsStopCountAndLetsTheUserPickOne() {
		GeoPoint group = new GeoPoint(52001500, -998500);
		// The group row has an empty parent code. The two stand rows name "490G01" as their
		// parent, which is how the balloon counts "2 stops".
		StopDatabase.insertStop("490G01", "Bus Station", "Market Town", 52001500, -998500, "", "GBCS", "", null, null, false);
		StopDatabase.insertStop("490G01A", "Bus Station Stand A", "Market Town", 52001000, -998000, "N", "BCT", "490G01", "5", "A", false);
		// Only stand B's id is kept, because the pick below chooses the second list entry.
		int b = StopDatabase.insertStop("490G01B", "Bus Station Stand B", "Market Town", 52001000, -999000, "S", "BCT", "490G01", "6", "B", false);
		open(new Intent("ACTION_STOPS"));
		show(group);
		// Choosing Departures on a group shows a list of its stands instead of starting the
		// departures screen at once.
		menu(group, "Departures");
		assertEquals("Bus Station|Market Town 2 stops", balloon());
		AlertDialog stands = listDialog();
		assertEquals(2, stands.getListView().getAdapter().getCount());
		// Index 1 is Stand B, so the started intent must carry b's id and name.
		shadowOf(stands).clickOnItem(1);
		Intent i = started();
		assertEquals(b + " Bus Station Stand B", i.getIntExtra("eu.obsalin.STOP_ID", -1) + " " + i.getStringExtra("eu.obsalin.STOP_NAME"));
	}

	@Test
	public void stopMenuOpensDeparturesNowAndAtAChosenTime() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(MARKET_SQUARE, "Departures");
		Intent i = started();
		assertEquals(DeparturesListViewer.class.getName(), i.getComponent().getClassName());
		assertEquals(item("Market Square").stopId + " Market Square", i.getIntExtra("eu.obsalin.STOP_ID", -1) + " " + i.getStringExtra("eu.obsalin.STOP_NAME"));
		// With no date extra, the departures screen is asked for the present time.
		assertFalse(i.hasExtra("eu.obsalin.DATESTR"));

		// Pops the navigation level pushed when departures opened, so the stop is back on the map
		// for the next menu.
		deliver(new Intent("ACTION_POP"));
		menu(MARKET_SQUARE, "Departures at a later time");
		// The "later time" item shows the date picker last, so it is the latest dialog.
		CustomDatePicker picker = (CustomDatePicker) ShadowDialog.getLatestDialog();
		press(picker, AlertDialog.BUTTON_POSITIVE);
		i = started();
		assertEquals("Market Square", i.getStringExtra("eu.obsalin.STOP_NAME"));
		// The date extra is the picker's selection formatted as RFC 3339 (format3339(false) keeps
		// the time of day).
		assertEquals(picker.selectedTime.format3339(false), i.getStringExtra("eu.obsalin.DATESTR"));
	}

	@Test
	public void stopMenuStreetViewAndFeedback() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(MARKET_SQUARE, "Street View");
		// Built from the stop's degrees, 52.0 and -1.0, as cbll.
		assertEquals("google.streetview:cbll=52.0,-1.0&cbp=1,0,,-1,10&mz=21", started().getDataString());
		// The feedback dialog is checked only by type; it is the latest dialog the menu item
		// shows.
		menu(MARKET_SQUARE, "Report a problem");
		assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
	}

	@Test
	public void stopMenuAddsTheStopToMyPlaces() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(MARKET_SQUARE, "Add to My Places");
		// A single favourite row whose Desc1 is the stop name shows the menu added exactly one
		// entry.
		Cursor c = StopDatabase.queryFavourites(FavouritesListViewer.favouriteColumns, 0, true);
		assertTrue(c.moveToFirst());
		assertEquals("Market Square 1", c.getString(c.getColumnIndex("Desc1")) + " " + c.getCount());
		c.close();
	}

	@Test
	public void pinMenuEditsAndHidesThePin() {
		GeoPoint p = new GeoPoint(52000500, -999500);
		// The code follows the pin key form "L1" + latitudeE6 + longitudeE6, so "L1" + "52000500"
		// + "-999500". The final true is the flag the pinned rows in these tests carry.
		StopDatabase.insertStop("L152000500-999500", "My pin", "Somewhere", 52000500, -999500, "S", "L1", "", null, null, true);
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(p, "Edit");
		StopEditorDialog editor = (StopEditorDialog) ShadowDialog.getLatestDialog();
		((TextView) editor.findViewById(R.id.stopDesc1)).setText("Home");
		// Saving must update the live balloon, which is checked right after without a redraw.
		editor.findViewById(R.id.saveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Home|Somewhere", balloon());
		// Hiding removes the pin from the layer at once. The show() after it checks that a redraw
		// with a refresh does not bring it back.
		menu(p, "Hide pin");
		assertNull(item("Home"));
		show(MARKET_SQUARE);
		assertNull(item("Home"));
	}

	@Test
	public void stopMenuMakesTheStopTheJourneyStartOrEnd() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(MARKET_SQUARE, "Journey from here");
		// mode 4 is the same value the route-finder menu sets, and the journey panel becomes
		// visible.
		assertEquals(4, map.mode);
		assertEquals(View.VISIBLE, map.journeyPanelInner.getVisibility());
		assertEquals("Market Square", label(R.id.fromText));
		// Station Approach's position, so the second menu fills the other end of the journey.
		GeoPoint stop = new GeoPoint(52003000, -995000);
		show(stop);
		menu(stop, "Journey to here");
		assertEquals("Station Approach", label(R.id.toText));
	}

	@Test
	public void pinDraggedFromThePinBoxIsStoredNamedAndShown() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		// Touches go to the decor view in window coordinates, so both the pin box and the map are
		// located within the window.
		View root = map.getWindow().getDecorView();
		int[] box = new int[2], mv = new int[2];
		map.pinBoxView.getLocationInWindow(box);
		map.mapView.getLocationInWindow(mv);
		GeoPoint townHall = new GeoPoint(52000500, -1001000);
		Point at = map.mapView.getProjection().toPixels(townHall, new Point());
		// Five pixels in from the box's corner lands inside it, which starts a drag and shows the
		// drag image.
		touch(root, MotionEvent.ACTION_DOWN, box[0] + 5, box[1] + 5);
		assertEquals(View.VISIBLE, map.pinDragView.getVisibility());
		// The pin's point is where its image's foot is, below and left of the finger.
		float x = mv[0] + at.x + map.pinOffsetX, y = mv[1] + at.y + map.pinOffsetY - map.pinDragView.getDrawable().getIntrinsicHeight();
		// A first move 40 pixels short of the target makes a real drag before the final position.
		touch(root, MotionEvent.ACTION_MOVE, x - 40, y - 40);
		touch(root, MotionEvent.ACTION_MOVE, x, y);
		touch(root, MotionEvent.ACTION_UP, x, y);
		assertEquals(View.GONE, map.pinDragView.getVisibility());
		// The drop queues the storing and naming of the pin; tasks() lets the reverse geocoder's
		// name reach the balloon.
		tasks();
		assertEquals("Town Hall|High Street, Market Town", balloon());
		StopOverlayItem pin = item("Town Hall");
		GeoPoint p = pin.getPoint();
		// The key is built from where the pin actually landed, not from townHall, since the pixel
		// round trip can shift it slightly.
		assertEquals("L1" + p.getLatitudeE6() + p.getLongitudeE6(), pin.stopCode);
		// Allows under 100 microdegrees of error from pixel rounding, for example a landing at
		// 52000540, -1000980.
		assertTrue(Math.abs(p.getLatitudeE6() - 52000500) < 100 && Math.abs(p.getLongitudeE6() + 1001000) < 100);
		Cursor c = StopDatabase.queryStop(pin.stopCode, TransportLocator.fullStopColumns);
		assertTrue(c.moveToFirst());
		// Column 0 of the full stop columns is the row id, which must equal the layer item's
		// stopId.
		assertEquals("Town Hall|L1|" + pin.stopId, c.getString(c.getColumnIndex("Desc1")) + "|" + c.getString(c.getColumnIndex("Type")) + "|" + c.getInt(0));
		c.close();
	}

	static LocationManager locations() {
		// "location" is the value of Context.LOCATION_SERVICE.
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
	}

	static Location fix(String provider, GeoPoint p, float accuracy, long age) {
		Location l = new Location(provider);
		// Converts microdegrees to degrees, for example 52008000 / 1E6 = 52.008.
		l.setLatitude(p.getLatitudeE6() / 1E6);
		l.setLongitude(p.getLongitudeE6() / 1E6);
		l.setAccuracy(accuracy);
		// The fix's time is age milliseconds in the past. For example, 300000 ms makes a fix five
		// minutes old.
		l.setTime(System.currentTimeMillis() - age);
		return l;
	}

	@Test
	public void myLocationCentresTheMapOnAGoodFix() throws Exception {
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_gotoMyLocation);
		// The searching dialog must be up before any fix arrives.
		assertTrue(dialog(R.id.DIALOG_SEARCHING_FOR_LOCATION).isShowing());
		Thread.sleep(150); // fixes in the first 100 ms (wall clock) of a search are ignored
		shadowOf(locations()).simulateLocation(fix("gps", HOSPITAL, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog(R.id.DIALOG_SEARCHING_FOR_LOCATION));
		// Allows 2 microdegrees of rounding between the fix's degrees and the map centre.
		assertEquals(HOSPITAL.getLatitudeE6(), map.mapView.getMapCenter().getLatitudeE6(), 2);
		assertEquals(HOSPITAL.getLongitudeE6(), map.mapView.getMapCenter().getLongitudeE6(), 2);
	}

	@Test
	public void myLocationWithoutAFixOffersTheLocationSettings() {
		// With GPS off and no fix simulated, the search can only end without a location.
		shadowOf(locations()).setProviderEnabled("gps", false);
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_gotoMyLocation);
		map.locationSearchTask.onPostExecute(0); // the 30 s wait ends
		assertNull(dialog(R.id.DIALOG_SEARCHING_FOR_LOCATION));
		AlertDialog d = (AlertDialog) dialog(R.id.DIALOG_NO_LOCATION);
		// Pressing the positive button must then open the system's location source settings.
		assertEquals(string(R.string.message_no_location), shadowOf(d).getMessage());
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
	}

	@Test
	public void myLocationOffersAnOldFixAndShowsItWhenTaken() {
		GeoPoint near = new GeoPoint(52000600, -1001100);
		// A 30 m fix taken 300000 ms ago, so the offer reads "5 mins old (within 30 m)".
		shadowOf(locations()).setLastKnownLocation("gps", fix("gps", near, 30, 300000));
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		shadowOf(map).clickMenuItem(R.id.menu_gotoMyLocation);
		// Ends the wait as a timeout would, so the old fix is offered instead of waiting.
		map.locationSearchTask.onPostExecute(0);
		AlertDialog d = (AlertDialog) dialog(R.id.DIALOG_OLD_LOCATION);
		assertEquals("Your last known location is 5 mins old (within 30 m). Use it?", shadowOf(d).getMessage());
		press(d, AlertDialog.BUTTON_POSITIVE);
		tasks();
		// With near at 52000600, -1001100, the cell key is "L1" + 520006 + (-10011), giving
		// "L1520006-10011".
		assertEquals(near.getLatitudeE6(), map.mapView.getMapCenter().getLatitudeE6());
		// Stored as a pin keyed by the fix's 1e-4 degree cell, and named by the reverse geocoder.
		assertEquals("L1" + near.getLatitudeE6() / 100 + near.getLongitudeE6() / 100, item("Town Hall").stopCode);
	}

	@Test
	public void trackMyLocationFollowsFixesUntilTurnedOff() throws Exception {
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_trackMyLocation);
		// The second interval entry sets trackInterval to 0, and the first one turns tracking off,
		// giving -1.
		shadowOf((AlertDialog) dialog(R.id.DIALOG_SELECT_TRACK_ME_INTERVAL)).clickOnItem(1);
		assertEquals(0, map.trackInterval);
		// Waits past the start-of-search window in which fixes are ignored, as the My Location
		// test does.
		Thread.sleep(150);
		shadowOf(locations()).simulateLocation(fix("network", HOSPITAL, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The tracker takes a 200 m network fix, looser than the 10 m GPS fix the My Location test
		// uses.
		assertEquals(HOSPITAL.getLatitudeE6(), map.locationTracker.getCurrentPoint().getLatitudeE6());
		shadowOf(map).clickMenuItem(R.id.menu_trackMyLocation);
		shadowOf((AlertDialog) dialog(R.id.DIALOG_SELECT_TRACK_ME_INTERVAL)).clickOnItem(0);
		assertEquals(-1, map.trackInterval);
		// Turning tracking off must unregister every location listener.
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
	}

	static Intent search(String query) {
		// Builds the intent the platform's search UI sends, with the text in SearchManager.QUERY.
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	@Test
	public void addressSearchListsResultsAndCentresOnTheChosenOne() {
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_locationSearch);
		// Delivered by hand without tasks(), so the searching dialog can be seen while the lookup
		// is still queued.
		screen.pause().newIntent(search("library")).resume();
		assertNotNull(dialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS));
		tasks();
		assertNull(dialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS));
		AlertDialog d = listDialog();
		// The list title carries the result count and the query.
		assertEquals("1 result for library", shadowOf(d).getTitle().toString());
		shadowOf(d).clickOnItem(0);
		tasks();
		assertEquals("51999500 -999000", map.mapView.getMapCenter().getLatitudeE6() + " " + map.mapView.getMapCenter().getLongitudeE6());
		// Every shown dialog is scanned, because the no-results dialog need not be the latest one
		// or a list.
		deliver(search("zzqx"));
		boolean none = false;
		for (Dialog shown : ShadowDialog.getShownDialogs())
			none |= "No results for zzqx".equals(String.valueOf(shadowOf(shown).getTitle()));
		assertTrue(none);
		// The user leaves the map while a search runs: no dialog follows.
		screen.pause().newIntent(search("library")).resume();
		map.finish();
		tasks();
		assertSame(d, listDialog());
	}

	/** The link that a chosen search suggestion gives: S and its id for a stop, F for My Places. */
	Intent link(String code) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + string(R.string.search_authority) + "/geocoder/" + code));
	}

	/** Opens the journey panel and fills from and to as the user does: a stored stop, then a searched place. */
	void fromMarketSquare() {
		// Tapping the From field first makes the next link fill the From end.
		map.findViewById(R.id.fromText).performClick();
		deliver(link("S" + item("Market Square").stopId));
	}

	void planFromMarketSquareToUptonGreen() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		shadowOf(map).clickMenuItem(R.id.menu_routeFinder);
		assertEquals(4, map.mode);
		fromMarketSquare();
		map.findViewById(R.id.toText).performClick();
		// Tapping To, then searching, fills the To end with the first result picked from the list.
		deliver(search("upton green"));
		shadowOf(listDialog()).clickOnItem(0);
		tasks();
	}

	@Test
	public void journeyPanelPlansBetweenTheChosenEnds() {
		planFromMarketSquareToUptonGreen();
		assertEquals("Market Square|Upton Green", label(R.id.fromText) + "|" + label(R.id.toText));
		map.findViewById(R.id.getPlansButton).performClick();
		tasks();
		Intent i = started();
		// A plan request opens the plan viewer with ACTION_NEW.
		assertEquals(JourneyPlanViewer.class.getName() + " ACTION_NEW", i.getComponent().getClassName() + " " + i.getAction());
		long journey = i.getLongExtra("eu.obsalin.JOURNEY_ID", -1);
		Cursor c = StopDatabase.queryJourney(journey);
		assertTrue(c.moveToFirst());
		assertEquals("Market Square|Upton Green", c.getString(c.getColumnIndex("fDesc1")) + "|" + c.getString(c.getColumnIndex("tDesc1")));
		c.close();
		// The journey must have at least one stored itinerary, not only the journey row.
		assertFalse(StopDatabase.queryItineraries(journey).isEmpty());
	}

	@Test
	public void journeyPanelControls() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		shadowOf(map).clickMenuItem(R.id.menu_routeFinder);
		map.findViewById(R.id.getPlansButton).performClick();
		// With no From end, Get plans shows the missing-end dialog with the From message, and with
		// From set it shows the To message.
		assertEquals(string(R.string.text_from_needed), shadowOf((AlertDialog) dialog(R.id.DIALOG_MISSING_SPEC)).getMessage());
		fromMarketSquare();
		map.findViewById(R.id.getPlansButton).performClick();
		assertEquals(string(R.string.text_to_needed), shadowOf((AlertDialog) dialog(R.id.DIALOG_MISSING_SPEC)).getMessage());
		// Calls open() again, so screen and map now refer to a new activity.
		planFromMarketSquareToUptonGreen();

		map.findViewById(R.id.swapFromToButton).performClick();
		assertEquals("Upton Green|Market Square", label(R.id.fromText) + "|" + label(R.id.toText));
		// The type codes move with the ends, so the swap exchanges the stored stops and not only
		// the labels.
		assertEquals("L2|L3", map.fromStop.typeCode + "|" + map.toStop.typeCode);

		int options = map.journeyOptions;
		map.findViewById(R.id.toDepart).performClick();
		// toDepart clears bit 0 of journeyOptions; for example 5 becomes 5 & ~1 = 4, and 4 stays
		// 4.
		assertEquals(options & ~1, map.journeyOptions);
		map.findViewById(R.id.journeyOptionsButton).performClick();
		Intent i = started();
		assertEquals(TransportOptionsManager.class.getName(), i.getComponent().getClassName());
		// The options screen receives the changed value under "options".
		assertEquals(options & ~1, i.getIntExtra("options", -1));
		// Returns from the options screen to the map's previous level.
		deliver(new Intent("ACTION_POP"));

		map.findViewById(R.id.time).performClick();
		CustomDatePicker picker = (CustomDatePicker) dialog(R.id.DIALOG_TIME_PICKER);
		picker.findViewById(R.id.laterHour).performClick();
		press(picker, AlertDialog.BUTTON_POSITIVE);
		// The time button shows the picked time as hours and minutes.
		assertEquals(picker.selectedTime.format("%H:%M"), label(R.id.time));
		// Time.toMillis(true) ignores the DST flag, so both sides compare the same instant.
		assertEquals(picker.selectedTime.toMillis(true), map.departureTime.toMillis(true));

		map.findViewById(R.id.reset).performClick();
		// Reset blanks both labels and drops the stored From stop.
		assertEquals("|", label(R.id.fromText) + "|" + label(R.id.toText));
		assertNull(map.fromStop);
	}

	@Test
	public void planShowsEachOfItsStopsMessages() {
		int school = StopDatabase.insertStop("490000106", "School Lane", "Market Town", 51999000, -988000, "E", "BCT", "", "2", "F", false);
		int church = StopDatabase.insertStop("490000107", "Church Street", "Market Town", 52001000, -1012000, "W", "BCT", "", "2", "G", false);
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_routeFinder);
		map.findViewById(R.id.fromText).performClick();
		deliver(link("S" + school));
		map.findViewById(R.id.toText).performClick();
		deliver(link("S" + church));
		map.findViewById(R.id.getPlansButton).performClick();
		tasks();
		StringBuilder shown = new StringBuilder();
		// Collects, in the order shown, the message of every dialog titled "Message". For these
		// two stops that is one message per stop.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if ("Message".equals(String.valueOf(shadowOf(d).getTitle()))) shown.append(shadowOf((AlertDialog) d).getMessage()).append('|');
		assertEquals("School Lane stop is moved 50 m east during road works|Day tickets for Town Buses are sold on board|", shown.toString());
	}

	@Test
	public void linksToAStopThatIsGoneLeaveTheMapAsItWas() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		// My Places hands over a stop that has been removed since, and a search link names one.
		PreferenceManager.getDefaultSharedPreferences(map).edit().putLong("selStop", 9999).commit();
		// The pop reads selStop 9999, finds no such stop and must leave the map unchanged.
		deliver(new Intent("ACTION_POP"));
		// A search link to the missing id must likewise change nothing.
		deliver(link("S9999"));
		assertEquals(MARKET_SQUARE.getLatitudeE6(), map.mapView.getMapCenter().getLatitudeE6());
		assertNotNull(item("Market Square"));
	}

	/**
	 * Stores the route of a trip as the departures screen's route lookup does, and gives the
	 * intent it then sends (through MapManager) to the map.
	 */
	static Intent route(int stop, String line, String operator, String destination, int hour, int minute, String trip, boolean rail)
			throws Exception {
		Time t = new Time();
		t.setToNow();
		// Time.set(second, minute, hour, day, month, year) keeps today's date. For example, hour 8
		// and minute 7 give today at 08:07:00.
		t.set(0, minute, hour, t.monthDay, t.month, t.year);
		String sched = t.format3339(false);
		// Only the stored route is needed, so the returned cursor is closed at once.
		StopDatabase.queryRoute(string(R.string.authtag_a), stop, line, operator, destination, sched, trip, StopDatabase.defaultRouteId, rail, true, null).close();
		Intent i = new Intent("ACTION_ROUTE").putExtra("eu.obsalin.STOP_ID", stop).putExtra("eu.obsalin.SERVICE", line)
				.putExtra("eu.obsalin.OPERATOR", operator).putExtra("eu.obsalin.DEST", destination).putExtra("eu.obsalin.SCHD", sched)
				.putExtra("eu.obsalin.VERIFIED", true).putExtra("eu.obsalin.JRNY", trip);
		// Rail routes also carry ISRAIL and JSTAT 1; bus routes carry neither.
		return rail ? i.putExtra("eu.obsalin.ISRAIL", true).putExtra("eu.obsalin.JSTAT", 1) : i;
	}

	/** The items of the map's route or itinerary layer, in order. */
	List<ViewSelection> routeItems() {
		// Returns the first segment of the first route layer found, and null when the map has
		// none.
		for (Object o : map.overlays)
			if (o instanceof RouteOverlay)
				return ((RouteOverlay) o).segments.get(0).items;
		return null;
	}

	@Test
	public void routeMapShowsTheTripsStopsWithTheirTimes() throws Exception {
		int stop = StopDatabase.insertStop("490000101", "Market Square", "Market Town", 52000000, -1000000, "N", "BCT", "", "1,2", "A", false);
		// The 08:07 trip from Market Square; its stop at Hospital is expected at 08:14.
		open(route(stop, "1", "Town Buses", "Hospital", 8, 7, "1N-0800", false));
		assertEquals("Route 1", map.getTitle().toString());
		StringBuilder calls = new StringBuilder();
		for (ViewSelection v : routeItems()) calls.append(v.item.getTitle()).append(',');
		assertEquals("Market Square,Station Approach,Hospital,", calls.toString());
		map.mapController.setZoom(17);
		show(HOSPITAL);
		tap(HOSPITAL);
		// The balloon's line breaks are removed before the text is compared.
		assertEquals("Hospital|Market Town 1Expected to arrive at 08:14", balloon().replace("\n", ""));
	}

	@Test
	public void railRouteMapShowsTheWholeRouteAndTheTrain() throws Exception {
		int station = StopDatabase.insertStop("9100MKTN", "Market Town Rail Station", "Market Town", 52004000, -993000, "X", "GRLS", "", null, "MKT", false);
		open(route(station, "VL", "Valley Rail", "Upton Rail Station", 8, 9, "RU-0800", true));
		// A rail route is titled by its departure time and destination, not by its line.
		assertEquals("08:09 to Upton Rail Station", map.getTitle().toString());
		StringBuilder calls = new StringBuilder();
		for (ViewSelection v : routeItems()) calls.append(v.item.getTitle()).append(" ").append(v.item.getSnippet()).append('\n');
		// Each snippet holds h2 markup. The train's position is a row of its own between the last
		// departed call and the next one.
		assertEquals("Harbour Rail Station <h2>Departed at 08:00</h2> (on time)\n"
				+ "Current Train Location (Indicative, based on last report)\n"
				+ "Market Town Rail Station <h2>Expected to depart at 08:09</h2> (on time)\n"
				+ "Upton Rail Station <h2>Expected to arrive at 08:17</h2> (on time)\n", calls.toString());
	}

	@Test
	public void itineraryMapShowsTheLegsOfAPlannedTrip() {
		planFromMarketSquareToUptonGreen();
		map.findViewById(R.id.getPlansButton).performClick();
		tasks();
		long journey = started().getLongExtra("eu.obsalin.JOURNEY_ID", -1);
		// Shows the first itinerary of the stored journey on the map.
		deliver(new Intent("ACTION_JRNY").putExtra("eu.obsalin.ITINERARY", StopDatabase.queryItineraries(journey).get(0).id));
		assertEquals(string(R.string.title_itinerary_viewer), map.getTitle().toString());
		List<ViewSelection> pins = routeItems();
		StopOverlayItem first = pins.get(0).item, last = pins.get(pins.size() - 1).item;
		assertEquals("Market Square|Market Town", first.getTitle() + "|" + first.getSnippet());
		assertTrue(pins.get(1).item.getSnippet().startsWith("<h2>Dep:"));
		// Removes the h2 sections so only the arrival text of the last leg's end is compared.
		assertEquals("At destination", pins.get(pins.size() - 2).item.getSnippet().replaceAll("<h2>.*</h2>", ""));
		assertEquals("Upton Green|Upton", last.getTitle() + "|" + last.getSnippet());
	}

	/** The map as MapManager opens it for this request; returns MapManager's controller. */
	ActivityController<MapManager> throughMapManager(Intent request) {
		ActivityController<MapManager> manager = Robolectric.buildActivity(MapManager.class, request).setup();
		// Robolectric does not launch started activities, so the intent MapManager sent is opened
		// by hand.
		Intent toMap = shadowOf(manager.get()).getNextStartedActivity();
		assertEquals(TransportLocator.class.getName(), toMap.getComponent().getClassName());
		open(toMap);
		return manager;
	}

	@Test
	public void pickAStopReturnsTheChosenStopThroughMapManager() {
		ActivityController<MapManager> manager = throughMapManager(new Intent("ACTION_CHOOSE"));
		assertEquals(string(R.string.title_select_a_pin), map.getTitle().toString());
		map.mapController.setZoom(17);
		show(MARKET_SQUARE);
		tap(MARKET_SQUARE);
		// Lifting a finger on the balloon's inner layout picks the shown stop in choose mode.
		touch(map.mapView.getChildAt(0).findViewById(R.id.balloon_inner_layout), MotionEvent.ACTION_UP, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent back = started();
		assertEquals("ACTION_MAP_RETURN", back.getAction());
		// The map's return intent goes back to MapManager, which finishes with RESULT_OK and the
		// chosen stop's id.
		manager.newIntent(back);
		assertTrue(manager.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(manager.get()).getResultCode());
		assertEquals(item("Market Square").stopId, shadowOf(manager.get()).getResultIntent().getIntExtra("eu.obsalin.STOP_ID", -1));

		// The map stays for the next pick; Back with no stop picked returns none.
		ActivityController<MapManager> again = Robolectric.buildActivity(MapManager.class, new Intent("ACTION_CHOOSE")).setup();
		// The second pick reuses the existing map through deliver() instead of opening a new one.
		deliver(shadowOf(again.get()).getNextStartedActivity());
		// Back with nothing picked still sends a return intent; MapManager answers it with
		// RESULT_CANCELED.
		map.onBackPressed();
		again.newIntent(started());
		assertTrue(again.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again.get()).getResultCode());
	}

	@Test
	public void backStackRestoresTheMapAndTakesTheStopChosenInMyPlaces() {
		ActivityController<MapManager> manager = throughMapManager(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(MARKET_SQUARE, "Departures");
		// Opening departures pushed one level and cleared the map's layers.
		assertEquals(1, TransportLocator.stackDepth);
		assertTrue(map.overlays.isEmpty());
		// Back from the departures: MapManager comes to the front again and pops the map.
		manager.pause().resume();
		deliver(shadowOf(manager.get()).getNextStartedActivity());
		assertEquals(0, TransportLocator.stackDepth);
		assertEquals(string(R.string.text_tap_a_stop), map.getTitle().toString());
		assertEquals(MARKET_SQUARE.getLatitudeE6(), map.mapView.getMapCenter().getLatitudeE6());
		assertNotNull(item("Market Square"));

		// The F link opens My Places for a pick instead of changing the map.
		deliver(link("F"));
		Intent places = started();
		assertEquals(FavouritesListViewer.class.getName() + " ACTION_CHOOSE_B", places.getComponent().getClassName() + " " + places.getAction());
		int hospital = StopDatabase.insertStop("490000103", "Hospital", "Market Town", 52008000, -988000, "N", "BCT", "", "1", "C", false);
		PreferenceManager.getDefaultSharedPreferences(map).edit().putLong("selStop", hospital).commit(); // as My Places does on a pick
		manager.pause().resume();
		deliver(shadowOf(manager.get()).getNextStartedActivity());
		assertEquals("Hospital|Market Town", balloon());
		// selStop is set to -1 once taken, so a later resume does not select the stop again.
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(map).getLong("selStop", 0));

		// At depth 0, Back sends the return intent and finishes the map.
		map.onBackPressed();
		assertEquals("ACTION_MAP_RETURN", started().getAction());
		assertTrue(map.isFinishing());
	}

	void doubleTap(Point p) {
		long t = SystemClock.uptimeMillis();
		// Down at t, up at t+50 and a second down at t+150 fall within the platform's double-tap
		// window.
		touch(map.mapView, t, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(map.mapView, t + 50, MotionEvent.ACTION_UP, p.x, p.y);
		touch(map.mapView, t + 150, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(map.mapView, t + 200, MotionEvent.ACTION_UP, p.x, p.y);
		// Advances the clock so the gesture's delayed handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void doubleTapZoomsInOnThePointThenOpensStreetView() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		Point p = new Point(100, 120);
		GeoPoint under = map.mapView.getProjection().fromPixels(p.x, p.y);
		doubleTap(p);
		// Zooms in one step to 18 about the tapped point.
		assertEquals(18, map.mapView.getZoomLevel());
		Point after = map.mapView.getProjection().toPixels(under, new Point());
		// The point under the finger stays within one pixel, which shows the zoom keeps it fixed
		// on screen.
		assertTrue(Math.abs(after.x - p.x) <= 1 && Math.abs(after.y - p.y) <= 1);
		// At the highest zoom a double tap opens Street View at the point under the finger instead
		// of zooming.
		map.mapController.setZoom(map.mapView.getMaxZoomLevel());
		GeoPoint g = map.mapView.getProjection().fromPixels(p.x, p.y);
		doubleTap(p);
		assertEquals("google.streetview:cbll=" + g.getLatitudeE6() / 1E6 + "," + g.getLongitudeE6() / 1E6 + "&cbp=1,0,,0,10&mz=21",
				started().getDataString());
	}

	/** The texts the map draws. */
	/** The texts that the map draws, "|"-joined. */
	String drawnTexts() {
		StringBuilder texts = new StringBuilder();
		// Only this drawText overload is recorded; other overloads draw nothing into the text.
		// With no text drawn the result is an empty string.
		map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.append(text).append('|');
			}
		});
		return texts.toString();
	}

	/** The screen's pixels where the journey panel's handle lies over the top of the map. */
	int[] underTheHandle() {
		View root = map.getWindow().getDecorView(), handle = map.findViewById(R.id.jpModeButton);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the whole window, including the panel over the map, into one bitmap.
		root.draw(new Canvas(picture));
		int[] at = new int[2], pixels = new int[handle.getWidth() * handle.getHeight()];
		handle.getLocationInWindow(at);
		// Reads the handle's rectangle using its width as the row stride, so there is one int per
		// pixel.
		picture.getPixels(pixels, 0, handle.getWidth(), at[0], at[1], handle.getWidth(), handle.getHeight());
		return pixels;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scaleBarAndTrafficFollowThePreferences() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		assertFalse(map.mapView.isTraffic());
		// With the default preferences no text is drawn, so no scale bar is shown.
		assertEquals("", drawnTexts());
		int[] withoutBar = underTheHandle();
		pref("showScaleBar", true);
		pref("showTraffic", true);
		// A pause and resume is enough for the new preferences to take effect.
		screen.pause().resume();
		assertTrue(map.mapView.isTraffic());
		// At this zoom the bar is labelled 114 m.
		assertEquals("114 m|", drawnTexts());
		// The bar, drawn at 10,10 of the map, shows through the handle.
		assertFalse(Arrays.equals(withoutBar, underTheHandle()));
	}

	@Test
	public void zoomedOutTheMapShowsOnlyUserPinsAndFetchesNothing() {
		StopDatabase.insertStop("L152000500-999500", "My pin", "Somewhere", 52000500, -999500, "S", "L1", "", null, null, true);
		open(new Intent("ACTION_STOPS"));
		map.mapController.setZoom(13);
		show(MARKET_SQUARE);
		// At zoom 13 the view spans more than 30000 microdegrees (0.03 degrees) of latitude.
		assertTrue(map.mapView.getLatitudeSpan() > 30000);
		// Only the user's own pin is in the layer; stored stops are not shown at this span.
		assertEquals(1, map.stopsOverlay.items.size());
		assertNotNull(item("My pin"));
		// Refresh at this span must fetch nothing, so Market Square's code is still unknown
		// afterwards.
		shadowOf(map).clickMenuItem(R.id.menu_refresh);
		tasks();
		assertEquals(-1, StopDatabase.findStopId("490000101"));
		map.mapController.setZoom(15);
		show(MARKET_SQUARE);
		assertNotNull(item("Market Square"));
	}

	@Test
	public void stopTypesFollowTheTransportPreferences() {
		pref("busAccess", false);
		open(new Intent("ACTION_STOPS"));
		map.mapController.setZoom(15);
		// This centre has both the rail station and Market Square in view at zoom 15.
		show(new GeoPoint(52002000, -996500));
		assertNotNull(item("Market Town Rail Station"));
		assertNull(item("Market Square"));
		assertTrue(StopDatabase.findStopId("490000101") >= 0); // fetched, only hidden
		pref("busAccess", true);
		pref("trainAccess", false);
		// This takes the activity through stop and restart as well as pause and resume, and the
		// layer is rebuilt with the new transport choices.
		screen.pause().stop().restart().start().resume();
		tasks();
		assertNull(item("Market Town Rail Station"));
		assertNotNull(item("Market Square"));
	}

	@Test
	public void navigationStackKeepsTenLevelsAndPopsThemInOrder() {
		open(new Intent("ACTION_STOPS"));
		for (int i = 0; i < 11; i++) {
			map.title = "level " + i;
			map.mode = i % 2;
			// Each level gets its own layer, so a pop can be checked against the layers that push
			// cleared.
			map.overlays.add(new DragPinOverlay(map, map.getResources().getDrawable(R.drawable.marker_stop_yellow)));
			map.pushNavigationState();
		}
		// Levels 0 to 9 are kept; the push of level 10 is refused.
		assertEquals(10, TransportLocator.stackDepth);
		assertEquals(1, map.overlays.size()); // the eleventh push is dropped and leaves the map as it was
		deliver(new Intent("ACTION_POP"));
		// The pop restores level 9 with mode 9 % 2 = 1 and leaves depth 9.
		assertEquals("level 9|1|9", map.getTitle() + "|" + map.mode + "|" + TransportLocator.stackDepth);
		deliver(new Intent("ACTION_POP"));
		// A second pop gives level 8, mode 0, depth 8, the reverse order of pushing.
		assertEquals("level 8|0|8", map.getTitle() + "|" + map.mode + "|" + TransportLocator.stackDepth);
	}
}
