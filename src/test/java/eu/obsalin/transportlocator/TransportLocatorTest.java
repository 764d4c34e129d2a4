package eu.obsalin.transportlocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TransportLocatorTest {
	static final GeoPoint MARKET_SQUARE = new GeoPoint(52000000, -1000000);
	final PausedExecutorService background = new PausedExecutorService();
	ActivityController<TransportLocator> screen;
	TransportLocator map;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		ShadowPausedAsyncTask.overrideExecutor(background);
		TransportLocator.stackDepth = 0;
		// The framework's clock (Time.setToNow) starts at 1970 under Robolectric; the app's own calls see the wall clock.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	void pref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
		e.commit();
	}

	TransportLocator open(Intent intent) {
		screen = Robolectric.buildActivity(TransportLocator.class, intent).setup();
		map = screen.get();
		tasks();
		return map;
	}

	/** Hands the screen a new intent as the platform does: paused, onNewIntent, resumed. */
	void deliver(Intent intent) {
		screen.pause().newIntent(intent).resume();
		tasks();
	}

	/** Runs the queued background tasks and what they post to the UI thread, until none is left. */
	void tasks() {
		do shadowOf(Looper.getMainLooper()).idle(); while (background.runNext());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Centres the map on p, as a pan would, and lets the map draw (which refreshes its layers). */
	void show(GeoPoint p) {
		map.mapController.setCenter(p);
		map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		tasks();
	}

	void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	void tap(GeoPoint p) {
		Point xy = map.mapView.getProjection().toPixels(p, new Point());
		touch(map.mapView, MotionEvent.ACTION_DOWN, xy.x, xy.y);
		touch(map.mapView, MotionEvent.ACTION_UP, xy.x, xy.y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	StopOverlayItem item(String name) {
		for (Object o : map.stopsOverlay.items)
			if (name.equals(((StopOverlayItem) o).getTitle()))
				return (StopOverlayItem) o;
		return null;
	}

	String balloon() {
		View b = null;
		for (int i = 0; i < map.mapView.getChildCount(); i++)
			if (map.mapView.getChildAt(i).getVisibility() == View.VISIBLE) b = map.mapView.getChildAt(i);
		return b == null ? null : ((TextView) b.findViewById(R.id.balloon_item_title)).getText() + "|"
				+ ((TextView) b.findViewById(R.id.balloon_item_snippet)).getText();
	}

	@Test
	public void stopsLayerShowsTheVisibleAreaFetchedFromTheBackend() {
		open(new Intent("ACTION_STOPS"));
		map.mapController.setZoom(15);
		show(MARKET_SQUARE);
		assertEquals("Market Town     1,2", item("Market Square").getSnippet());
		assertNull(item("School Lane"));
		// The user pans the map 280 pixels (about 0.012 degrees) east.
		touch(map.mapView, MotionEvent.ACTION_DOWN, 300, 200);
		touch(map.mapView, MotionEvent.ACTION_MOVE, 150, 200);
		touch(map.mapView, MotionEvent.ACTION_MOVE, 20, 200);
		touch(map.mapView, MotionEvent.ACTION_UP, 20, 200);
		tasks();
		assertNotNull(item("School Lane"));
	}

	@Test
	public void getStopsMenuFetchesTheAreaWhenAutoDownloadIsOff() {
		pref("autoDownload", false);
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		assertNull(item("Market Square"));
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		map.onPrepareOptionsMenu(menu);
		assertEquals(map(R.string.menu_get_stops), menu.findItem(R.id.menu_refresh).getTitle().toString());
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

	/** The list dialog shown last (a download's progress dialog may have come after it). */
	static AlertDialog listDialog() {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && ((AlertDialog) shown.get(i)).getListView() != null)
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** Taps the stop, then its balloon's menu button, and picks the menu item with this label. */
	void menu(GeoPoint p, String label) {
		tap(p);
		View b = map.mapView.getChildAt(0);
		b.findViewById(R.id.balloon_disclosure).performClick();
		AlertDialog d = listDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(label)) {
				shadowOf(d).clickOnItem(i);
				break;
			}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stopMenuOpensDeparturesNowAndAtAChosenTime() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(MARKET_SQUARE, "Departures");
		Intent i = shadowOf(map).getNextStartedActivity();
		assertEquals(DeparturesListViewer.class.getName(), i.getComponent().getClassName());
		assertEquals(item("Market Square").stopId, i.getIntExtra("eu.obsalin.STOP_ID", -1));
		assertEquals("Market Square", i.getStringExtra("eu.obsalin.STOP_NAME"));
		assertFalse(i.hasExtra("eu.obsalin.DATESTR"));

		deliver(new Intent("ACTION_POP"));
		menu(MARKET_SQUARE, "Departures at a later time");
		CustomDatePicker picker = (CustomDatePicker) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		press(picker, AlertDialog.BUTTON_POSITIVE);
		i = shadowOf(map).getNextStartedActivity();
		assertEquals("Market Square", i.getStringExtra("eu.obsalin.STOP_NAME"));
		assertEquals(picker.selectedTime.format3339(false), i.getStringExtra("eu.obsalin.DATESTR"));
	}

	@Test
	public void stopMenuStreetViewAndFeedback() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(MARKET_SQUARE, "Street View");
		assertEquals("google.streetview:cbll=52.0,-1.0&cbp=1,0,,-1,10&mz=21", shadowOf(map).getNextStartedActivity().getDataString());
		menu(MARKET_SQUARE, "Report a problem");
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
	}

	@Test
	public void stopMenuAddsTheStopToMyPlaces() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(MARKET_SQUARE, "Add to My Places");
		android.database.Cursor c = StopDatabase.queryFavourites(FavouritesListViewer.favouriteColumns, 0, true);
		assertTrue(c.moveToFirst());
		assertEquals("Market Square", c.getString(c.getColumnIndex("Desc1")));
		assertEquals(1, c.getCount());
	}

	@Test
	public void pinMenuEditsAndHidesThePin() {
		StopDatabase.getInstance(RuntimeEnvironment.getApplication());
		GeoPoint p = new GeoPoint(52000500, -999500);
		StopDatabase.insertStop("L152000500-999500", "My pin", "Somewhere", p.getLatitudeE6(), p.getLongitudeE6(), "S", "L1", "", null, null, true);
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(p, "Edit");
		StopEditorDialog editor = (StopEditorDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((TextView) editor.findViewById(R.id.stopDesc1)).setText("Home");
		editor.findViewById(R.id.saveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Home|Somewhere", balloon());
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
		assertEquals(4, map.mode);
		assertEquals(View.VISIBLE, map.journeyPanelInner.getVisibility());
		assertEquals("Market Square", ((TextView) map.findViewById(R.id.fromText)).getText().toString());
		GeoPoint station = new GeoPoint(52003000, -995000);
		show(station);
		menu(station, "Journey to here");
		assertEquals("Station Approach", ((TextView) map.findViewById(R.id.toText)).getText().toString());
	}

	@Test
	public void pinDraggedFromThePinBoxIsStoredNamedAndShown() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		View root = map.getWindow().getDecorView();
		int[] box = new int[2], mv = new int[2];
		map.pinBoxView.getLocationInWindow(box);
		map.mapView.getLocationInWindow(mv);
		GeoPoint townHall = new GeoPoint(52000500, -1001000);
		Point at = map.mapView.getProjection().toPixels(townHall, new Point());
		touch(root, MotionEvent.ACTION_DOWN, box[0] + 5, box[1] + 5);
		assertEquals(View.VISIBLE, map.pinDragView.getVisibility());
		float x = mv[0] + at.x + map.pinOffsetX, y = mv[1] + at.y + map.pinOffsetY - map.pinDragView.getDrawable().getIntrinsicHeight();
		touch(root, MotionEvent.ACTION_MOVE, x - 40, y - 40);
		touch(root, MotionEvent.ACTION_MOVE, x, y);
		touch(root, MotionEvent.ACTION_UP, x, y);
		assertEquals(View.GONE, map.pinDragView.getVisibility());
		tasks();
		assertEquals("Town Hall|High Street, Market Town", balloon());
		StopOverlayItem pin = item("Town Hall");
		GeoPoint p = pin.getPoint();
		assertEquals("L1" + p.getLatitudeE6() + p.getLongitudeE6(), pin.stopCode);
		assertTrue(Math.abs(p.getLatitudeE6() - townHall.getLatitudeE6()) < 100 && Math.abs(p.getLongitudeE6() - townHall.getLongitudeE6()) < 100);
		android.database.Cursor c = StopDatabase.queryStop(pin.stopCode, TransportLocator.fullStopColumns);
		assertTrue(c.moveToFirst());
		assertEquals("Town Hall|L1|" + pin.stopId, c.getString(c.getColumnIndex("Desc1")) + "|" + c.getString(c.getColumnIndex("Type")) + "|" + c.getInt(0));
	}

	/** The screen's managed dialog; Robolectric's removeDialog forgets it without closing it. */
	android.app.Dialog dialog(int id) {
		return shadowOf(map).getDialogById(id);
	}

	void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	android.location.LocationManager locations() {
		return (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
	}

	static android.location.Location fix(String provider, GeoPoint p, float accuracy, long age) {
		android.location.Location l = new android.location.Location(provider);
		l.setLatitude(p.getLatitudeE6() / 1E6);
		l.setLongitude(p.getLongitudeE6() / 1E6);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis() - age);
		return l;
	}

	@Test
	public void myLocationCentresTheMapOnAGoodFix() throws Exception {
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_gotoMyLocation);
		assertTrue(dialog(R.id.DIALOG_SEARCHING_FOR_LOCATION).isShowing());
		Thread.sleep(150); // fixes in the first 100 ms (wall clock) of a search are ignored
		GeoPoint hospital = new GeoPoint(52008000, -988000);
		shadowOf(locations()).simulateLocation(fix("gps", hospital, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog(R.id.DIALOG_SEARCHING_FOR_LOCATION));
		assertEquals(hospital.getLatitudeE6(), map.mapView.getMapCenter().getLatitudeE6(), 2);
		assertEquals(hospital.getLongitudeE6(), map.mapView.getMapCenter().getLongitudeE6(), 2);
	}

	@Test
	public void myLocationWithoutAFixOffersTheLocationSettings() {
		shadowOf(locations()).setProviderEnabled("gps", false);
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_gotoMyLocation);
		map.locationSearchTask.onPostExecute(0); // the 30 s wait ends
		assertNull(dialog(R.id.DIALOG_SEARCHING_FOR_LOCATION));
		AlertDialog d = (AlertDialog) dialog(R.id.DIALOG_NO_LOCATION);
		assertEquals(map.getString(R.string.message_no_location), shadowOf(d).getMessage());
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
	}

	@Test
	public void myLocationOffersAnOldFixAndShowsItWhenTaken() {
		GeoPoint near = new GeoPoint(52000600, -1001100);
		shadowOf(locations()).setLastKnownLocation("gps", fix("gps", near, 30, 300000));
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		shadowOf(map).clickMenuItem(R.id.menu_gotoMyLocation);
		map.locationSearchTask.onPostExecute(0);
		AlertDialog d = (AlertDialog) dialog(R.id.DIALOG_OLD_LOCATION);
		assertEquals("Your last known location is 5 mins old (within 30 m). Use it?", shadowOf(d).getMessage());
		press(d, AlertDialog.BUTTON_POSITIVE);
		tasks();
		assertEquals(near.getLatitudeE6(), map.mapView.getMapCenter().getLatitudeE6());
		assertEquals("L1" + near.getLatitudeE6() / 100 + near.getLongitudeE6() / 100, item("Town Hall").stopCode);
	}

	@Test
	public void trackMyLocationFollowsFixesUntilTurnedOff() throws Exception {
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_trackMyLocation);
		AlertDialog d = (AlertDialog) dialog(R.id.DIALOG_SELECT_TRACK_ME_INTERVAL);
		shadowOf(d).clickOnItem(1);
		assertEquals(0, map.trackInterval);
		Thread.sleep(150);
		GeoPoint hospital = new GeoPoint(52008000, -988000);
		shadowOf(locations()).simulateLocation(fix("network", hospital, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(hospital.getLatitudeE6(), map.locationTracker.getCurrentPoint().getLatitudeE6());
		shadowOf(map).clickMenuItem(R.id.menu_trackMyLocation);
		shadowOf((AlertDialog) dialog(R.id.DIALOG_SELECT_TRACK_ME_INTERVAL)).clickOnItem(0);
		assertEquals(-1, map.trackInterval);
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void addressSearchListsResultsAndCentresOnTheChosenOne() {
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_locationSearch);
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "library");
		screen.pause().newIntent(search).resume();
		assertNotNull(dialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS));
		tasks();
		assertNull(dialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS));
		AlertDialog d = listDialog();
		assertEquals("1 result for library", shadowOf(d).getTitle().toString());
		shadowOf(d).clickOnItem(0);
		tasks();
		assertEquals(51999500, map.mapView.getMapCenter().getLatitudeE6());
		assertEquals(-999000, map.mapView.getMapCenter().getLongitudeE6());
		deliver(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "zzqx"));
		boolean none = false;
		for (android.app.Dialog d2 : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			none |= "No results for zzqx".equals(String.valueOf(shadowOf(d2).getTitle()));
		assertTrue(none);
	}

	String label(int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	/** Opens the journey panel, and fills from and to as the user does: a stored stop, then a searched place. */
	void planFromMarketSquareToUptonGreen() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		shadowOf(map).clickMenuItem(R.id.menu_routeFinder);
		assertEquals(4, map.mode);
		map.findViewById(R.id.fromText).performClick();
		deliver(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://" + map.getString(R.string.search_authority)
				+ "/geocoder/S" + item("Market Square").stopId)));
		map.findViewById(R.id.toText).performClick();
		deliver(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "upton green"));
		shadowOf(listDialog()).clickOnItem(0);
		tasks();
	}

	@Test
	public void journeyPanelPlansBetweenTheChosenEnds() {
		planFromMarketSquareToUptonGreen();
		assertEquals("Market Square", label(R.id.fromText));
		assertEquals("Upton Green", label(R.id.toText));
		map.findViewById(R.id.getPlansButton).performClick();
		tasks();
		Intent i = shadowOf(map).getNextStartedActivity();
		assertEquals(JourneyPlanViewer.class.getName(), i.getComponent().getClassName());
		assertEquals("ACTION_NEW", i.getAction());
		long journey = i.getLongExtra("eu.obsalin.JOURNEY_ID", -1);
		android.database.Cursor c = StopDatabase.queryJourney(journey);
		assertTrue(c.moveToFirst());
		assertEquals("Market Square|Upton Green", c.getString(c.getColumnIndex("fDesc1")) + "|" + c.getString(c.getColumnIndex("tDesc1")));
		assertFalse(StopDatabase.queryItineraries(journey).isEmpty());
		c.close();
	}

	@Test
	public void journeyPanelControls() {
		open(new Intent("ACTION_STOPS"));
		shadowOf(map).clickMenuItem(R.id.menu_routeFinder);
		map.findViewById(R.id.getPlansButton).performClick();
		assertEquals(map.getString(R.string.text_from_needed), shadowOf((AlertDialog) dialog(R.id.DIALOG_MISSING_SPEC)).getMessage());
		map.removeDialog(R.id.DIALOG_MISSING_SPEC);
		planFromMarketSquareToUptonGreen();

		map.findViewById(R.id.swapFromToButton).performClick();
		assertEquals("Upton Green|Market Square", label(R.id.fromText) + "|" + label(R.id.toText));
		assertEquals("L2|L3", map.fromStop.typeCode + "|" + map.toStop.typeCode);

		int options = map.journeyOptions;
		map.findViewById(R.id.toDepart).performClick();
		assertEquals(options & ~1, map.journeyOptions);
		map.findViewById(R.id.journeyOptionsButton).performClick();
		Intent i = shadowOf(map).getNextStartedActivity();
		assertEquals(TransportOptionsManager.class.getName(), i.getComponent().getClassName());
		assertEquals(options & ~1, i.getIntExtra("options", -1));
		deliver(new Intent("ACTION_POP"));

		map.findViewById(R.id.time).performClick();
		CustomDatePicker picker = (CustomDatePicker) dialog(R.id.DIALOG_TIME_PICKER);
		picker.findViewById(R.id.laterHour).performClick();
		press(picker, AlertDialog.BUTTON_POSITIVE);
		assertEquals(picker.selectedTime.format("%H:%M"), label(R.id.time));
		assertEquals(picker.selectedTime.toMillis(true), map.departureTime.toMillis(true));

		map.findViewById(R.id.reset).performClick();
		assertEquals("|", label(R.id.fromText) + "|" + label(R.id.toText));
		assertNull(map.fromStop);
	}

	/** The map of the 08:00 trip of bus 1 north, from Market Square, as the departures screen's route lookup opens it. */
	Intent routeFromMarketSquare() throws Exception {
		StopDatabase.getInstance(RuntimeEnvironment.getApplication());
		int stop = StopDatabase.insertStop("490000101", "Market Square", "Market Town", 52000000, -1000000, "N", "BCT", "", "1,2", "A", false);
		android.text.format.Time t = new android.text.format.Time();
		t.setToNow();
		t.hour = 8;
		t.minute = 7;
		t.second = 0;
		String sched = t.format3339(false);
		StopDatabase.queryRoute(map(R.string.authtag_a), stop, "1", "Town Buses", "Hospital", sched, "1N-0800", StopDatabase.defaultRouteId, false, true, null).close();
		return new Intent("ACTION_ROUTE").putExtra("eu.obsalin.STOP_ID", stop).putExtra("eu.obsalin.SERVICE", "1")
				.putExtra("eu.obsalin.OPERATOR", "Town Buses").putExtra("eu.obsalin.DEST", "Hospital").putExtra("eu.obsalin.SCHD", sched)
				.putExtra("eu.obsalin.USELIVE", false).putExtra("eu.obsalin.VERIFIED", true).putExtra("eu.obsalin.JRNY", "1N-0800");
	}

	static String map(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void routeMapShowsTheTripsStopsWithTheirTimes() throws Exception {
		open(routeFromMarketSquare());
		assertEquals("Route 1", map.getTitle().toString());
		MapState route = null;
		for (Object o : map.overlays) if (o instanceof MapState) route = (MapState) o;
		StringBuilder calls = new StringBuilder();
		for (ViewSelection v : route.segments.get(0).items) calls.append(v.item.getTitle()).append(',');
		assertEquals("Market Square,Station Approach,Hospital,", calls.toString());
		GeoPoint hospital = new GeoPoint(52008000, -988000);
		map.mapController.setZoom(17);
		show(hospital);
		tap(hospital);
		assertEquals("Hospital|Market Town 1Expected to arrive at 08:14", balloon().replace("\n", ""));
	}

	@Test
	public void itineraryMapShowsTheLegsOfAPlannedTrip() {
		planFromMarketSquareToUptonGreen();
		map.findViewById(R.id.getPlansButton).performClick();
		tasks();
		long journey = shadowOf(map).getNextStartedActivity().getLongExtra("eu.obsalin.JOURNEY_ID", -1);
		Trip trip = StopDatabase.queryItineraries(journey).get(0);
		deliver(new Intent("ACTION_JRNY").putExtra("eu.obsalin.ITINERARY", trip.sequence));
		assertEquals(map(R.string.title_itinerary_viewer), map.getTitle().toString());
		MapState plan = null;
		for (Object o : map.overlays) if (o instanceof MapState) plan = (MapState) o;
		java.util.ArrayList<ViewSelection> pins = plan.segments.get(0).items;
		assertEquals("Market Square|Market Town", pins.get(0).item.getTitle() + "|" + pins.get(0).item.getSnippet());
		assertTrue(pins.get(1).item.getSnippet().startsWith("<h2>Dep:"));
		assertEquals("At destination", pins.get(pins.size() - 2).item.getSnippet().replaceAll("<h2>.*</h2>", ""));
		assertEquals("Upton Green|Upton", pins.get(pins.size() - 1).item.getTitle() + "|" + pins.get(pins.size() - 1).item.getSnippet());
	}

	/** The map as MapManager opens it for this request; returns MapManager's controller. */
	ActivityController<MapManager> throughMapManager(Intent request) {
		ActivityController<MapManager> manager = Robolectric.buildActivity(MapManager.class, request).setup();
		Intent toMap = shadowOf(manager.get()).getNextStartedActivity();
		assertEquals(TransportLocator.class.getName(), toMap.getComponent().getClassName());
		open(toMap);
		return manager;
	}

	@Test
	public void pickAStopReturnsTheChosenStopThroughMapManager() {
		ActivityController<MapManager> manager = throughMapManager(new Intent("ACTION_CHOOSE"));
		assertEquals(map(R.string.title_select_a_pin), map.getTitle().toString());
		map.mapController.setZoom(17);
		show(MARKET_SQUARE);
		tap(MARKET_SQUARE);
		touch(map.mapView.getChildAt(0).findViewById(R.id.balloon_inner_layout), MotionEvent.ACTION_UP, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent back = shadowOf(map).getNextStartedActivity();
		assertEquals("ACTION_MAP_RETURN", back.getAction());
		manager.newIntent(back);
		assertTrue(manager.get().isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(manager.get()).getResultCode());
		assertEquals(item("Market Square").stopId, shadowOf(manager.get()).getResultIntent().getIntExtra("eu.obsalin.STOP_ID", -1));
	}

	@Test
	public void backStackRestoresTheMapAndTakesTheStopChosenInMyPlaces() {
		ActivityController<MapManager> manager = throughMapManager(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		menu(MARKET_SQUARE, "Departures");
		assertEquals(1, TransportLocator.stackDepth);
		assertTrue(map.overlays.isEmpty());
		// Back from the departures: MapManager comes to the front again and pops the map.
		manager.pause().resume();
		deliver(shadowOf(manager.get()).getNextStartedActivity());
		assertEquals(0, TransportLocator.stackDepth);
		assertEquals(map(R.string.text_tap_a_stop), map.getTitle().toString());
		assertEquals(MARKET_SQUARE.getLatitudeE6(), map.mapView.getMapCenter().getLatitudeE6());
		assertNotNull(map.stopsOverlay);

		deliver(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://" + map(R.string.search_authority) + "/geocoder/F")));
		Intent places = shadowOf(map).getNextStartedActivity();
		assertEquals(FavouritesListViewer.class.getName() + " ACTION_CHOOSE_B", places.getComponent().getClassName() + " " + places.getAction());
		int station = StopDatabase.insertStop("490000103", "Hospital", "Market Town", 52008000, -988000, "N", "BCT", "", "1", "C", false);
		PreferenceManager.getDefaultSharedPreferences(map).edit().putLong("selStop", station).commit(); // as My Places does on a pick
		manager.pause().resume();
		deliver(shadowOf(manager.get()).getNextStartedActivity());
		assertEquals("Hospital|Market Town", balloon());
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(map).getLong("selStop", 0));

		map.onBackPressed();
		assertEquals("ACTION_MAP_RETURN", shadowOf(map).getNextStartedActivity().getAction());
		assertTrue(map.isFinishing());
	}

	void touchAt(long time, int action, Point p) {
		MotionEvent e = MotionEvent.obtain(time, time, action, p.x, p.y, 0);
		map.mapView.dispatchTouchEvent(e);
		e.recycle();
	}

	void doubleTap(Point p) {
		long t = SystemClock.uptimeMillis();
		touchAt(t, MotionEvent.ACTION_DOWN, p);
		touchAt(t + 50, MotionEvent.ACTION_UP, p);
		touchAt(t + 150, MotionEvent.ACTION_DOWN, p);
		touchAt(t + 200, MotionEvent.ACTION_UP, p);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void doubleTapZoomsInOnThePointThenOpensStreetView() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		Point p = new Point(100, 120);
		GeoPoint under = map.mapView.getProjection().fromPixels(p.x, p.y);
		doubleTap(p);
		assertEquals(18, map.mapView.getZoomLevel());
		Point after = map.mapView.getProjection().toPixels(under, new Point());
		assertTrue(Math.abs(after.x - p.x) <= 1 && Math.abs(after.y - p.y) <= 1);
		map.mapController.setZoom(map.mapView.getMaxZoomLevel());
		GeoPoint g = map.mapView.getProjection().fromPixels(p.x, p.y);
		doubleTap(p);
		assertEquals("google.streetview:cbll=" + g.getLatitudeE6() / 1E6 + "," + g.getLongitudeE6() / 1E6 + "&cbp=1,0,,0,10&mz=21",
				shadowOf(map).getNextStartedActivity().getDataString());
	}

	/** The texts the map draws. */
	String drawnTexts() {
		Canvas canvas = new Canvas();
		map.mapView.draw(canvas);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
		return texts.toString();
	}

	@Test
	public void scaleBarAndTrafficFollowThePreferences() {
		open(new Intent("ACTION_STOPS"));
		show(MARKET_SQUARE);
		assertFalse(map.mapView.isTraffic());
		assertEquals("", drawnTexts());
		pref("showScaleBar", true);
		pref("showTraffic", true);
		screen.pause().resume();
		assertTrue(map.mapView.isTraffic());
		assertEquals("114 m|", drawnTexts());
	}

	@Test
	public void groupStopShowsItsStopCountAndLetsTheUserPickOne() {
		StopDatabase.getInstance(RuntimeEnvironment.getApplication());
		GeoPoint group = new GeoPoint(52001500, -998500);
		StopDatabase.insertStop("490G01", "Bus Station", "Market Town", group.getLatitudeE6(), group.getLongitudeE6(), "", "GBCS", "", null, null, false);
		StopDatabase.insertStop("490G01A", "Bus Station Stand A", "Market Town", 52001000, -998000, "N", "BCT", "490G01", "5", "A", false);
		int b = StopDatabase.insertStop("490G01B", "Bus Station Stand B", "Market Town", 52001000, -999000, "S", "BCT", "490G01", "6", "B", false);
		open(new Intent("ACTION_STOPS"));
		show(group);
		menu(group, "Departures");
		assertEquals("Bus Station|Market Town 2 stops", balloon());
		AlertDialog stands = listDialog();
		assertEquals(2, stands.getListView().getAdapter().getCount());
		shadowOf(stands).clickOnItem(1);
		Intent i = shadowOf(map).getNextStartedActivity();
		assertEquals(b + " Bus Station Stand B", i.getIntExtra("eu.obsalin.STOP_ID", -1) + " " + i.getStringExtra("eu.obsalin.STOP_NAME"));
	}

	@Test
	public void zoomedOutTheMapShowsOnlyUserPinsAndFetchesNothing() {
		StopDatabase.getInstance(RuntimeEnvironment.getApplication());
		StopDatabase.insertStop("L152000500-999500", "My pin", "Somewhere", 52000500, -999500, "S", "L1", "", null, null, true);
		open(new Intent("ACTION_STOPS"));
		map.mapController.setZoom(13);
		show(MARKET_SQUARE);
		assertTrue(map.mapView.getLatitudeSpan() > 30000);
		assertEquals(1, map.stopsOverlay.items.size());
		assertNotNull(item("My pin"));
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
		show(new GeoPoint(52002000, -996500));
		assertNotNull(item("Market Town Rail Station"));
		assertNull(item("Market Square"));
		assertNotNull(StopDatabase.findStopId("490000101") >= 0 ? "" : null); // fetched, only hidden
		pref("busAccess", true);
		pref("trainAccess", false);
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
			map.overlays.add(new DragPinOverlay(map, map.getResources().getDrawable(R.drawable.marker_stop_yellow)));
			map.pushNavigationState();
		}
		assertEquals(10, TransportLocator.stackDepth);
		assertEquals(1, map.overlays.size()); // the eleventh push is dropped and leaves the map as it was
		deliver(new Intent("ACTION_POP"));
		assertEquals("level 9|1|9", map.getTitle() + "|" + map.mode + "|" + TransportLocator.stackDepth);
		deliver(new Intent("ACTION_POP"));
		assertEquals("level 8|0|8", map.getTitle() + "|" + map.mode + "|" + TransportLocator.stackDepth);
	}

	@Test
	public void railRouteMapShowsTheWholeRouteAndTheTrain() throws Exception {
		StopDatabase.getInstance(RuntimeEnvironment.getApplication());
		int station = StopDatabase.insertStop("9100MKTN", "Market Town Rail Station", "Market Town", 52004000, -993000, "X", "GRLS", "", null, "MKT", false);
		android.text.format.Time t = new android.text.format.Time();
		t.setToNow();
		t.hour = 8;
		t.minute = 9;
		t.second = 0;
		String sched = t.format3339(false);
		StopDatabase.queryRoute(map(R.string.authtag_a), station, "VL", "Valley Rail", "Upton Rail Station", sched, "RU-0800", StopDatabase.defaultRouteId, true, true, null).close();
		open(new Intent("ACTION_ROUTE").putExtra("eu.obsalin.STOP_ID", station).putExtra("eu.obsalin.SERVICE", "VL")
				.putExtra("eu.obsalin.OPERATOR", "Valley Rail").putExtra("eu.obsalin.DEST", "Upton Rail Station").putExtra("eu.obsalin.SCHD", sched)
				.putExtra("eu.obsalin.VERIFIED", true).putExtra("eu.obsalin.JRNY", "RU-0800").putExtra("eu.obsalin.ISRAIL", true).putExtra("eu.obsalin.JSTAT", 1));
		assertEquals("08:09 to Upton Rail Station", map.getTitle().toString());
		MapState route = null;
		for (Object o : map.overlays) if (o instanceof MapState) route = (MapState) o;
		StringBuilder calls = new StringBuilder();
		for (ViewSelection v : route.segments.get(0).items) calls.append(v.item.getTitle()).append(" ").append(v.item.getSnippet()).append('\n');
		assertEquals("Harbour Rail Station <h2>Departed at 08:00</h2> (on time)\n"
				+ "Current Train Location (Indicative, based on last report)\n"
				+ "Market Town Rail Station <h2>Expected to depart at 08:09</h2> (on time)\n"
				+ "Upton Rail Station <h2>Expected to arrive at 08:17</h2> (on time)\n", calls.toString());
	}
}
