package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The departures board and the route list, run against the backend stand-in at 06:45 UTC on the
 * first day of the clock (the stand-in's timetable repeats daily).
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesListViewerTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		// (6 × 60 + 45) minutes × 60000 ms gives 24300000 ms, 06:45 UTC on the clock's first day;
		// every expected countdown assumes this.
		SystemClock.setCurrentTimeMillis((6 * 60 + 45) * 60000L);
		app = RuntimeEnvironment.getApplication();
		// The stand-in's stops, stored as the map stores them.
		StopDatabase.getInstance(app);
		StopDatabase.refreshArea(51000000, -2000000, 53000000, 0);
	}

	/**
	 * Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each time so that
	 * posted results such as onPostExecute are delivered. The final idle and assert fail the test
	 * if the condition never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The stop is passed as its StopDatabase id, so setUp must have stored the stop first.
	 */
	Intent board(String atco) {
		return new Intent(app, DeparturesListViewer.class).putExtra("eu.obsalin.STOP_ID", StopDatabase.findStopId(atco));
	}

	/**
	 * Waits until the viewer's current loadTask has finished and its result has been posted;
	 * loadTask must be non-null when this is called.
	 */
	static DeparturesListViewer fetched(DeparturesListViewer v) throws InterruptedException {
		waitFor(() -> v.loadTask.getStatus() == AsyncTask.Status.FINISHED);
		return v;
	}

	static DeparturesListViewer show(Intent intent) throws InterruptedException {
		// setup() takes the activity through create, start and resume, which starts the first
		// fetch awaited here.
		return fetched(Robolectric.buildActivity(DeparturesListViewer.class, intent).setup().get());
	}

	/** The texts shown in a view, "|"-joined. */
	static String text(View view) {
		// Hidden text views count as empty, and an empty child adds no separator: children "1", ""
		// and "Hospital" give "1|Hospital".
		if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString().trim() : "";
		StringBuilder sb = new StringBuilder();
		// Views that are neither a TextView nor a ViewGroup fail the loop condition at once and
		// give "".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String t = text(((ViewGroup) view).getChildAt(i));
			if (!t.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(t);
		}
		return sb.toString();
	}

	/** The rows of the list shown; in the grouped list, headers then their rows indented. */
	static List<String> rows(DeparturesListViewer v) {
		List<String> rows = new ArrayList<>();
		ListView list = v.findViewById(R.id.departures_listview);
		ExpandableListView exp = v.findViewById(R.id.departures_exp_listview);
		// Only one list is visible at a time; the flat adapter is read when the plain list shows,
		// the group adapter otherwise.
		if (list.getVisibility() == View.VISIBLE) {
			// A null convertView makes getView build a fresh row for each position, so rows beyond
			// the screen are read too.
			for (int i = 0; i < v.listAdapter.getCount(); i++) rows.add(text(v.listAdapter.getView(i, null, list)));
		} else {
			for (int g = 0; g < v.groupAdapter.getGroupCount(); g++) {
				rows.add(text(v.groupAdapter.getGroupView(g, false, null, exp)));
				// Children get a two-space prefix, which expected strings such as "  Earl's
				// Court|LIVE|7 mins" rely on.
				for (int c = 0; c < v.groupAdapter.getChildrenCount(g); c++) rows.add("  " + text(v.groupAdapter.getChildView(g, c, false, null, exp)));
			}
		}
		return rows;
	}

	static String header(DeparturesListViewer v) {
		return ((TextView) v.findViewById(R.id.asAtText)).getText().toString();
	}

	static AlertDialog shownDialog() {
		// Idling first lets a dialog posted to the main looper appear before the latest one is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the first departure and waits for the route lookup to end. */
	static void tapFirst(DeparturesListViewer v) throws InterruptedException {
		// Resetting the toasts means only a toast from this tap can end the wait.
		ShadowToast.reset();
		((ListView) v.findViewById(R.id.departures_listview)).performItemClick(null, 0, 0);
		// The wait ends when an activity has started, a toast has appeared, or the latest dialog
		// is not a progress dialog; a null latest dialog also ends it.
		waitFor(() -> shadowOf(v).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	static void prefs(String key, String value) {
		// commit writes synchronously, so the next activity built reads the new value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	@Test
	public void busBoardShowsTheNextDeparturesWithLiveCountdowns() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		assertEquals("Market Square", v.getTitle().toString());
		assertEquals("Departures @ 06:45", header(v));
		List<String> rows = rows(v);
		assertEquals(12, rows.size());
		assertEquals(Arrays.asList("1|Hospital|LIVE|3 mins", "1|Riverside|LIVE|8 mins", "2|School Lane|LIVE|8 mins"), rows.subList(0, 3));
	}

	@Test
	public void railBoardHasDepartureAndArrivalTabsWithPlatformsAndStatus() throws Exception {
		DeparturesListViewer v = show(board("9100MKTN"));
		List<String> rows = rows(v);
		assertEquals("Pl. 2|Harbour|- Valley Rail|at platform|06:38|arr. 06:45", rows.get(0));
		assertEquals("Pl. 3|Upton|- Valley Rail|on time|06:49", rows.get(1));
		assertEquals("Pl. 1|Upton|- Valley Rail|cancelled|07:49", rows.get(7));
		assertEquals("Pl. 1|Upton|- Valley Rail|No Report|08:09", rows.get(9));

		((TabHost) v.findViewById(android.R.id.tabhost)).setCurrentTabByTag("arr");
		// The tab switch starts a new fetch, which is awaited before the header is read.
		fetched(v);
		assertEquals("Arrivals @ 06:45", header(v));
		// The same trains arrive, named by where they come from.
		assertEquals("Pl. 2|Upton|- Valley Rail|at platform|06:38|arr. 06:45", rows(v).get(0));
	}

	@Test
	public void undergroundBoardIsGroupedByLineInLineColours() throws Exception {
		DeparturesListViewer v = show(board("940GZZLUACT"));
		List<String> rows = rows(v);
		assertEquals("District|next, to Earl's Court|in 7 min|then 15 min and 26 min", rows.get(0));
		assertEquals("  Earl's Court|LIVE|7 mins", rows.get(1));
		assertEquals("Piccadilly|next, to Earl's Court|due now|then 11 min and 19 min", rows.get(7));
		// Group 1 is the Piccadilly header, which follows District's six rows; its colours come
		// from the line's colour resources.
		View piccadilly = v.groupAdapter.getGroupView(1, false, null, v.findViewById(R.id.departures_exp_listview));
		assertEquals(app.getColor(R.color.pic_bg), ((ColorDrawable) piccadilly.getBackground()).getColor());
		assertEquals(app.getColor(R.color.pic_fg), ((TextView) piccadilly.findViewById(R.id.departure_service)).getCurrentTextColor());
	}

	@Test
	public void boardIsFetchedForTheTimeAskedFor() throws Exception {
		// Asking for 08:00 on the next day changes the header from "@ now" to that date and time.
		DeparturesListViewer v = show(board("490000101").putExtra("eu.obsalin.DATESTR", "1970-01-02T08:00:00.000+00:00"));
		assertEquals("Departures for 02/01 08:00", header(v));
		assertEquals("1|Riverside|LIVE|4 mins", rows(v).get(0));
	}

	@Test
	public void refreshFetchesTheBoardForNow() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		// Moving the fake clock 20 minutes puts now at 07:05, as the refreshed header and the
		// 2-minute countdown show.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
		shadowOf(v).clickMenuItem(R.id.menu_refresh);
		fetched(v);
		assertEquals("Departures @ 07:05", header(v));
		assertEquals("1|Hospital|LIVE|2 mins", rows(v).get(0));
	}

	@Test
	public void busSortSwitchesToGroupsByLineAndIsKept() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		shadowOf(v).clickMenuItem(R.id.menu_change_sort);
		List<String> rows = rows(v);
		assertEquals("1 Hospital|next in 3 min|then 8 min and 14 min", rows.get(0));
		assertEquals("2 School Lane|next in 8 min|then 11 min and 24 min", rows.get(9));
		// A freshly opened board for the same stop shows the same grouped rows, which shows the
		// sort choice was stored.
		assertEquals(rows, rows(show(board("490000101"))));
	}

	@Test
	public void railSortIsOneOfFourAndIsKept() throws Exception {
		DeparturesListViewer v = show(board("9100MKTN"));
		shadowOf(v).clickMenuItem(R.id.menu_change_sort);
		// Item 3 of the sort chooser groups the board by platform.
		shadowOf(shownDialog()).clickOnItem(3);
		List<String> rows = rows(v);
		// Times past an hour are written in hours and minutes, 64 minutes as "1h 4 m".
		assertEquals("Platform 1|next in 24 min|then 44 min and 1h 4 m", rows.get(0));
		assertEquals("  Pl. 1|Upton|- Valley Rail|On time|07:09|07:09", rows.get(1));
		assertEquals(rows, rows(show(board("9100MKTN"))));
	}

	@Test
	public void showOperatorAddsTheOperatorToTheLine() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		shadowOf(v).clickMenuItem(R.id.menu_show_operator);
		assertEquals("1 - Town Buses|Hospital|LIVE|3 mins", rows(v).get(0));
		assertEquals("1 - Town Buses|Hospital|LIVE|3 mins", rows(show(board("490000101"))).get(0));
	}

	@Test
	public void lineFilterIsAppliedOrSaved() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		// Apply (the neutral button) runs first, then Save (the positive button), each from a
		// freshly opened filter dialog.
		for (int button : new int[] { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE }) {
			shadowOf(v).clickMenuItem(R.id.menu_define_filter);
			AlertDialog dialog = shownDialog();
			// Lines 1 and 2, both shown; line 2 is unticked.
			assertEquals(2, dialog.getListView().getCount());
			if (dialog.getListView().isItemChecked(1)) shadowOf(dialog).clickOnItem(1);
			press(dialog, button);
			assertEquals(" @ 06:45 (filter applied)", header(v));
			assertEquals(8, rows(v).size());
			// Apply is for this board only; Save keeps the choice for the stop.
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? 8 : 12, rows(show(board("490000101"))).size());
		}
	}

	@Test
	public void liveTimesSwitchFetchesTimetabledTimes() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		// The switch refetches timetabled times, which show as SCHD with clock times in place of
		// countdowns.
		v.findViewById(R.id.modeSwitch).performClick();
		fetched(v);
		assertEquals("1|Hospital|SCHD|06:47", rows(v).get(0));
	}

	@Test
	public void alertButtonShowsTheServiceAlerts() throws Exception {
		DeparturesListViewer v = show(board("9100MKTN"));
		View button = v.findViewById(R.id.alertButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertEquals("Station: Minor Delays. The lift to platform 2 is out of order", shadowOf(shownDialog()).getMessage());
	}

	@Test
	public void tappedDepartureOpensItsRouteAsTheSettingSays() throws Exception {
		// Setting 1 opens the map, 2 the route list and 0 a chooser, whose first item also leads
		// to the map.
		for (String pref : new String[] { "1", "2", "0" }) {
			prefs("routeViewerPref", pref);
			DeparturesListViewer v = show(board("490000101"));
			tapFirst(v);
			if (pref.equals("0")) {
				assertEquals(app.getString(R.string.title_select_route_viewer), shadowOf(shownDialog()).getTitle());
				shadowOf(shownDialog()).clickOnItem(0);
			}
			Intent route = shadowOf(v).getNextStartedActivity();
			assertEquals(pref.equals("2") ? RouteViewer.class.getName() : MapManager.class.getName(), route.getComponent().getClassName());
			assertEquals(pref.equals("2") ? null : "ACTION_ROUTE", route.getAction());
			assertEquals("1", route.getStringExtra("eu.obsalin.SERVICE"));
			assertEquals("Hospital", route.getStringExtra("eu.obsalin.DEST"));
			// The live time passed on is the first departure's expected time, 06:48, three minutes
			// after now as its "3 mins" row shows.
			assertEquals("1970-01-01T06:48:00.000Z", route.getStringExtra("eu.obsalin.LIVE"));
			assertEquals(v.rowId, route.getIntExtra("eu.obsalin.STOP_ID", -1));
		}
	}

	@Test
	public void routeListShowsTheCallsAndIsCheckedRefreshedAndOffersFavourites() throws Exception {
		prefs("routeViewerPref", "2");
		DeparturesListViewer v = show(board("490000101"));
		tapFirst(v);
		ShadowToast.reset();
		// Robolectric only records started activities, so the route viewer is built by hand from
		// the intent the board sent.
		RouteViewer r = Robolectric.buildActivity(RouteViewer.class, shadowOf(v).getNextStartedActivity()).setup().get();
		// A route found by its live time is checked with the server.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Route checked", ShadowToast.getTextOfLatestToast());
		assertEquals("Route 1 - Hospital", r.getTitle().toString());
		ListView list = r.findViewById(android.R.id.list);
		List<String> calls = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) calls.add(text(list.getAdapter().getView(i, null, list)));
		assertEquals(Arrays.asList("Market Town, Market Square|EST.|06:48", "Market Town, Station Approach|EST.|06:51",
				"Market Town, Hospital|EST.|06:55"), calls);

		ShadowToast.reset();
		shadowOf(r).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Route refreshed", ShadowToast.getTextOfLatestToast());

		// A long press on the third call (position 2, Hospital) opens its options; item 3 adds
		// that stop to My Places.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		shadowOf(shownDialog()).clickOnItem(3);
		assertEquals("Added to My Places", ShadowToast.getTextOfLatestToast());
		// The last row of this favourites query is taken as the stop just added.
		Cursor favourites = StopDatabase.queryFavourites(new String[] { "Atco" }, 0, true);
		assertTrue(favourites.moveToLast());
		assertEquals("490000103", favourites.getString(0));
	}

	@Test
	public void railRouteListShowsACallWithoutATimeAsUnknown() throws Exception {
		prefs("routeViewerPref", "2");
		DeparturesListViewer v = show(board("9100MKTN"));
		tapFirst(v);
		// The route's last call came without a time.
		StopDatabase.db.execSQL("UPDATE RouteLinks SET Duration=NULL WHERE rowid=(SELECT MAX(rowid) FROM RouteLinks)");
		// Built after the update, so the viewer reads the route with the newest link's duration
		// blanked; that link is the last call, shown as "--:--".
		RouteViewer r = Robolectric.buildActivity(RouteViewer.class, shadowOf(v).getNextStartedActivity()).setup().get();
		ListView list = r.findViewById(android.R.id.list);
		List<String> calls = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) calls.add(text(list.getAdapter().getView(i, null, list)));
		assertEquals(Arrays.asList("Upton|sch. 06:30|act. 06:37", "Market Town|sch. 06:38|at platform", "Harbour|--:--"), calls);
	}

	@Test
	public void stopIsAddedToFavourites() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		shadowOf(v).clickMenuItem(R.id.menu_add_to_favourites);
		assertEquals("Added to My Places", ShadowToast.getTextOfLatestToast());
		Cursor favourites = StopDatabase.queryFavourites(new String[] { "Atco" }, 0, true);
		assertTrue(favourites.moveToLast());
		assertEquals("490000101", favourites.getString(0));
	}

	@Test
	public void subscribeOpensThePurchaseOptionsForAFreeUser() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		// onCreateOptionsMenu fills a RoboMenu so that the visibility of the subscribe item for a
		// user without purchases can be checked.
		Menu menu = new RoboMenu(v);
		v.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_subscribe).isVisible());
		shadowOf(v).clickMenuItem(R.id.menu_subscribe);
		Intent buy = shadowOf(v).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), buy.getComponent().getClassName());
		assertEquals("ACTION_BUY", buy.getAction());
	}

	@Test
	public void railStationSearchAndDeepLinksChooseTheTrainsShown() throws Exception {
		ActivityController<DeparturesListViewer> c = Robolectric.buildActivity(DeparturesListViewer.class, board("9100MKTN")).setup();
		DeparturesListViewer v = fetched(c.get());
		// A query that matches no station gives a "No results" dialog.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzqx"));
		assertEquals("No results for zzqx", shadowOf(shownDialog()).getTitle());

		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "upton"));
		// Picking the first match limits the board to trains to Upton and adds "to Upton" to the
		// header.
		shadowOf(shownDialog()).clickOnItem(0);
		fetched(v);
		assertEquals("Departures @ 06:45 to Upton", header(v));
		for (String row : rows(v)) assertTrue(row, row.contains("|Upton|"));

		// The geocoder view link clears the station limit, so the board again starts with a
		// Harbour train.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + app.getString(R.string.search_authority) + "/geocoder/X")));
		fetched(v);
		assertEquals("Departures @ 06:45", header(v));
		assertTrue(rows(v).get(0).contains("|Harbour|"));
	}

	@Test
	public void unreachableBackendGivesTheConnectionProblemDialogAndNoRoute() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		// The device's connections all go through a proxy that is not there.
		ProxySelector saved = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			tapFirst(v);
			assertEquals("Route not available.", ShadowToast.getTextOfLatestToast());

			ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
			shadowOf(v).clickMenuItem(R.id.menu_refresh);
			fetched(v);
		} finally {
			ProxySelector.setDefault(saved);
		}
		// The dialog comes from the failed refresh and is read after the proxy is restored.
		AlertDialog dialog = shownDialog();
		assertEquals(app.getString(R.string.message_no_internet), shadowOf(dialog).getMessage());
		assertEquals("Unable to get departures. Please try again.", text(v.findViewById(R.id.text)));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// The dialog's positive button opens the wireless settings screen.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(v).getNextStartedActivity().getAction());
	}

	@Test
	public void boardIsKeptAcrossRotation() throws Exception {
		ActivityController<DeparturesListViewer> c = Robolectric.buildActivity(DeparturesListViewer.class, board("9100MKTN")).setup();
		List<String> rows = rows(fetched(c.get()));
		// recreate destroys and rebuilds the activity as a rotation does. The new instance has no
		// loadTask, so the board came back without a fetch.
		c.recreate();
		DeparturesListViewer v = c.get();
		assertNull(v.loadTask);
		assertEquals("Departures @ 06:45", header(v));
		assertEquals(rows, rows(v));
	}

	/** A departure at minutes after 06:00 on the test day; expected -1 for none. */
	static BoardDeparture dep(String service, String platform, String name, int scheduled, int expected, int status) {
		BoardDeparture d = new BoardDeparture();
		d.service = service;
		d.routeCode = service;
		d.platform = platform;
		d.name = d.destination = name;
		d.operator = "Valley Rail";
		d.scheduled = new Time();
		// (360 + scheduled) minutes from the epoch: scheduled 45 gives 405 minutes, 06:45, which
		// is now in these tests.
		d.scheduled.set((360 + scheduled) * 60000L);
		if (expected >= 0) {
			d.expected = new Time();
			d.expected.set((360 + expected) * 60000L);
		}
		d.status = status;
		return d;
	}

	@Test
	public void sortsTreatEqualTimesAsTiesAndKeepGroupsTogether() {
		// a and b differ in line, platform letter, destination case and status but share both
		// times, so every sorter must tie them; c is five minutes later on both.
		BoardDeparture a = dep("2", "N2", "Harbour", 10, 12, 1), b = dep("1", "X2", "harbour", 10, 12, -1), c = dep("1", "C1", "Upton", 15, 15, 0);
		for (DepartureSorter sort : DeparturesListViewer.sortComparators) {
			assertEquals(0, sort.compare(a, b));
			assertEquals(0, sort.compare(b, a));
			// Against c, each sorter must give a nonzero result whose sign flips when the
			// arguments are swapped.
			assertTrue(Integer.signum(sort.compare(a, c)) == -Integer.signum(sort.compare(c, a)) && sort.compare(a, c) != 0);
		}
		// The platform groups by number, whatever its status character.
		assertTrue(DeparturesListViewer.platformSort.sameGroup(a, b));
		assertEquals("Platform 2", DeparturesListViewer.platformSort.groupTitle(b));
		// Each line stays together, in time order within it.
		List<BoardDeparture> list = new ArrayList<>(Arrays.asList(a, c, dep("2", "N1", "Upton", 5, 5, 0), b));
		list.sort(DeparturesListViewer.routeOrderSort);
		assertEquals(Arrays.asList(b, c, list.get(2), a), list);
		// Confirms the unnamed entry is the 06:05 one: its time minus six hours is 5 minutes.
		assertEquals(5 * 60000L, list.get(2).scheduled.toMillis(false) - 6 * 3600000L);
	}

	@Test
	public void railPresetFilterShowsOnlyTrainsToThatStation() throws Exception {
		DeparturesListViewer v = show(board("9100MKTN").putExtra("eu.obsalin.FILTER", "9100UPTN"));
		assertEquals(" @ 06:45 (filter applied)", header(v));
		// The preset for 9100UPTN leaves the other destination's filter entry set to false.
		assertEquals(false, v.lineFilters.get("9100HRBR"));
		List<String> rows = rows(v);
		assertEquals(6, rows.size());
		for (String row : rows) assertTrue(row, row.contains("|Upton|"));
	}

	@Test
	public void railRowsShowStatusTextsAndColours() throws Exception {
		DeparturesListViewer v = show(board("9100MKTN"));
		// Each entry tries one status code or platform letter; the expected texts below follow the
		// same order.
		List<BoardDeparture> list = Arrays.asList(dep("VL", "N1", "Upton", 0, -1, -9), dep("VL", "N1", "Upton", 0, 0, -9),
				dep("VL", "X1", "Upton", 0, 0, -1), dep("VL", "X1", "Upton", 0, 0, 9), dep("VL", "C3", "Upton", 0, 0, 0),
				dep("VL", "N1", "Upton", 0, 7, 1), dep("VL", "N1", "Upton", 0, 0, 2), dep("VL", "N1", "Upton", 0, 0, 3),
				dep("VL", "N1", "Upton", 0, 2, 4), dep("VL", "N1", "Upton", 0, 0, 6));
		RailDepartureListAdapter adapter = new RailDepartureListAdapter(v, v, list);
		ListView parent = v.findViewById(R.id.departures_listview);
		List<String> rows = new ArrayList<>();
		// The platform prefix and the fixed destination and operator parts are removed, so only
		// the parts that vary are compared.
		for (int i = 0; i < list.size(); i++) rows.add(text(adapter.getView(i, null, parent)).replace("Pl. ", "").replace("|Upton|- Valley Rail", ""));
		assertEquals(Arrays.asList("1|No Report|06:00", "1|no report|06:00", "1|cancelled|06:00", "1|cancelled|06:00", "3|on time|06:00",
				"1|7 m late|06:00|exp. 06:07", "1|on time|06:00", "1|at platform|06:00", "1|departed|06:00|dep. 06:02", "1|06:00"), rows);
		// Platform N grey, X red, C black.
		int[] colours = { R.color.greyc, 0, R.color.red, 0, R.color.black };
		// Only even indexes are checked: rows 0, 2 and 4 have platforms N1, X1 and C3, and the
		// steps of 2 skip the zeros between.
		for (int i = 0; i < colours.length; i += 2) {
			View row = adapter.getView(i, null, parent);
			assertEquals(app.getColor(colours[i]), ((TextView) row.findViewById(R.id.departure_platform)).getCurrentTextColor());
		}
		// Row 5 is 7 minutes late, and its expected time is shown in red.
		assertEquals(app.getColor(R.color.red), ((TextView) adapter.getView(5, null, parent).findViewById(R.id.departure_expected)).getCurrentTextColor());
	}

	@Test
	public void countdownsAndLaterDeparturesRead() throws Exception {
		DeparturesListViewer v = show(board("490000101"));
		// 06:45 is now: due, 1, 2, 59 and 60 minutes ahead, then one without a live time.
		List<BoardDeparture> list = Arrays.asList(dep("1", "", "A", 45, 45, 0), dep("1", "", "A", 45, 46, 1), dep("1", "", "A", 47, 47, 0),
				dep("1", "", "A", 104, 104, 0), dep("1", "", "A", 105, 105, 0), dep("1", "", "A", 120, -1, -9));
		List<String> texts = new ArrayList<>();
		DepartureListAdapter adapter = new DepartureListAdapter(v, v, list);
		for (int i = 0; i < list.size(); i++) {
			View row = adapter.getView(i, null, v.findViewById(R.id.departures_listview));
			int colour = ((TextView) row.findViewById(R.id.departure_sched)).getCurrentTextColor();
			// substring(4) drops the leading "1|A|" of service and destination, leaving the live
			// mark and the time.
			texts.add(v.describeDeparture(list.get(i), "next ") + "|" + text(row).substring(4) + (colour == app.getColor(R.color.red) ? "|red" : ""));
		}
		// Up to 2 minutes away the time is red; 1 minute or less reads DUE; from 60 minutes it
		// reads in hours and minutes; with no live time the scheduled clock time shows with SCHD.
		assertEquals(Arrays.asList("next due now|LIVE|DUE|red", "next in 1 min|LIVE|DUE|red", "next in 2 min|LIVE|2 mins|red",
				"next in 59 min|LIVE|59 mins", "next in 1h 0 m|LIVE|1h 0 m", "next at 08:00|SCHD|08:00"), texts);

		// Groups of one, two and three: the later departures of each.
		v.departures = new ArrayList<>(list);
		// groupStarts holds each group's first index, so the groups are [0], [1, 2] and [3, 4, 5];
		// groupCount is set to match.
		v.groupStarts = new int[] { 0, 1, 3 };
		v.groupCount = 3;
		// Each group's first departure is skipped. Group 0 has none left, group 1 has the one 2
		// minutes away, and group 2 has the 60-minute one and 08:00.
		assertEquals("", v.describeLaterDepartures(0).toString());
		assertEquals("2 min", v.describeLaterDepartures(1).toString());
		assertEquals("1h 0 m and 08:00", v.describeLaterDepartures(2).toString());
	}
}
