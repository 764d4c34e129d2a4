/*
 * Exercises StopDatabase through its static calls, with Backend answering its requests. It covers
 * stops fetched for a map area, route lookups and their read-back, saving a journey plan, posting
 * feedback, building signed request fields, the text codec, upgrades from old schema versions, the
 * order of favourites and message rules. setUp starts the backend and opens the database with
 * getInstance before any static call. column() rewinds a cursor, collects one column and closes
 * it.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StopDatabaseTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		context = RuntimeEnvironment.getApplication();
		StopDatabase.getInstance(context);
	}

	/**
	 * It starts at moveToFirst, so a cursor that was already read or requeried is read again from
	 * its first row.
	 */
	private static List<String> column(Cursor c, int i) {
		List<String> out = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) out.add(c.getString(i));
		c.close();
		return out;
	}

	@Test
	public void areaStopsAndRouteAreFetchedAndReadBack() throws Exception {
		List<Integer> messages = new ArrayList<Integer>();
		// Messages go to the main looper, so they are only recorded when a test idles it.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				messages.add(m.what);
			}
		};
		// As StopSearchTask asks with auto-download on: the map's box around Market Square.
		Cursor c = StopDatabase.queryStopsInArea(handler, 51995000, -1008000, 52005000, -990000, TransportLocator.stopPointColumns,
				Arrays.asList("BCT", "GRLS"), true, true);
		// Delivers the download messages that the query posted before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(R.id.HANDLER_MSG_START_DOWNLOADING, R.id.HANDLER_MSG_END_DOWNLOADING), messages);
		List<String> atcos = column(c, 6);
		// Exactly four come back. Hospital (52008000, -988000) lies north and east of the box and
		// Riverside (51992000, -1012000) south and west of it, so neither falls inside
		// 51995000–52005000 by -1008000 to -990000.
		assertEquals(atcos.toString(), 4, atcos.size());
		assertTrue(atcos.containsAll(Arrays.asList("490000101", "490000102", "490000104", "9100MKTN")));

		// As RouteLookupTask asks for the departure of line 1 at 08:17 from Market Square.
		int square = StopDatabase.findStopId("490000101");
		Cursor route = StopDatabase.getInstance(context).queryRoute("tlb", square, "1", "Town Buses", "Hospital",
				"2013-05-01T08:17:00.000+01:00", "1N-0810", StopDatabase.defaultRouteId, false, true, null);
		// The fetched route starts at the asking stop: Market Square, then the two calls after it.
		assertEquals(Arrays.asList("490000101", "490000102", "490000103"), column(route, 8));
		// As RouteViewer reads it back: the list from the stop on, and the whole route.
		Cursor list = StopDatabase.loadRoute(null, square, "1", "Town Buses", "Hospital", "2013-05-01T08:17:00.000+01:00", "1N-0810",
				StopDatabase.defaultRouteId, false, false, false, null);
		assertEquals(Arrays.asList("Market Square", "Station Approach", "Hospital"), column(list, 1));
		// A null time with the flag set reads back the whole route, including the two calls before
		// Market Square.
		Cursor whole = StopDatabase.loadRoute(null, square, "1", "Town Buses", "Hospital", null, "1N-0810",
				StopDatabase.defaultRouteId, true, false, false, null);
		assertEquals(Arrays.asList("490000105", "490000104", "490000101", "490000102", "490000103"), column(whole, 8));
		// A late train asked from Market Town: the calls it has reported are live, each carries the
		// delay, and the route keeps the lag of the asking stop (Atco, Live, Delay, Duration, LagToCurr).
		Cursor rail = StopDatabase.queryRoute("tlb", StopDatabase.findStopId("9100MKTN"), "VL", "Valley Rail", "Upton", "2013-05-01T06:29:00.000+01:00",
				"RU-0620", StopDatabase.defaultRouteId, true, true, null);
		List<String> calls = new ArrayList<String>();
		for (rail.moveToFirst(); !rail.isAfterLast(); rail.moveToNext())
			calls.add(rail.getString(8) + " " + rail.getInt(9) + " " + rail.getInt(10) + " " + rail.getInt(11) + " " + rail.getInt(12));
		// Only Harbour is live (1), and each call carries the 420 delay. Market Town's own
		// duration, 540, is copied into LagToCurr on every row, while the durations run 0, 540,
		// 1020.
		assertEquals(Arrays.asList("9100HRBR 1 420 0 540", "9100MKTN 0 420 540 540", "9100UPTN 0 420 1020 540"), calls);
	}

	@Test
	public void planIsSavedAndReadBackAsJourneyItinerariesAndLegs() throws Exception {
		int from = StopDatabase.insertStop("490000105", "Riverside", "Market Town", 51992000, -1012000, "S", "BCT", "", null, "E", false);
		int to = StopDatabase.insertStop("490000103", "Hospital", "Market Town", 52008000, -988000, "N", "BCT", "", null, "C", false);
		Time time = new Time();
		// The plan is asked for 08:00 at +01:00 on the date the backend serves.
		time.parse3339("2013-05-01T08:00:00.000+01:00");
		// As the planner's JourneyPlanTask runs it: fetched from the stand-in, parsed and saved.
		ArrayList<Trip> trips = new ArrayList<Trip>();
		JourneyPlanTask task = new JourneyPlanTask();
		// fetchPlan fills trips with the parsed itineraries and returns the id of the saved plan.
		// The two BalloonOverlayItems carry the same stops that were inserted above.
		long id = task.fetchPlan(context, "tlx", new BalloonOverlayItem("BCT", from, "490000105", 51992000, -1012000, "S", "E", false),
				new BalloonOverlayItem("BCT", to, "490000103", 52008000, -988000, "N", "C", false), 1, time, "20", "1", "5",
				trips, new HashMap(), new ArrayList());
		assertTrue("plan id " + id, id > 0);
		assertFalse(trips.isEmpty());

		Cursor j = StopDatabase.queryJourney(id);
		assertTrue(j.moveToFirst());
		// The journey row reads back the names and Atco codes of both ends, with "TMU" in column
		// 14.
		assertEquals("Riverside|Hospital|490000105|490000103|TMU", j.getString(5) + "|" + j.getString(10) + "|" + j.getString(12) + "|" + j.getString(13) + "|" + j.getString(14));
		j.close();
		List<Trip> saved = StopDatabase.queryItineraries(id);
		assertEquals(trips.size(), saved.size());
		for (int i = 0; i < trips.size(); i++) {
			// Each saved trip carries its itinerary id, which the itinerary screen, widget and alarms use.
			assertEquals(saved.get(i).id, trips.get(i).id);
			assertEquals(trips.get(i).legs.size(), saved.get(i).legs.size());
		}
		Cursor legs = StopDatabase.queryJourneyPlan(saved.get(0).id, -1);
		assertTrue(legs.moveToFirst());
		// The first leg reads "1" in column 6, then the names and Atco codes of its two ends.
		assertEquals("1|Riverside|Hospital|490000105|490000103", legs.getString(6) + "|" + legs.getString(12) + "|" + legs.getString(20)
				+ "|" + legs.getString(27) + "|" + legs.getString(28));
		legs.close();
	}

	@Test
	public void feedbackSubmitPostsASignedReportThatTheBackendLogs() throws Exception {
		Path log = Paths.get("target/feedback.log");
		// The log may already hold lines from earlier runs, so its size is taken first and only
		// what follows is read.
		long before = Files.exists(log) ? Files.size(log) : 0;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fixed ANDROID_ID lets the test match the device id in the logged line.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
		FeedbackDialog dialog = new FeedbackDialog(activity, "490000101", "Market Square", "1");
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		// nanoTime makes the detail unique, so an older line in the log cannot match.
		String detail = "Shelter glass broken " + System.nanoTime();
		((EditText) dialog.findViewById(R.id.detail)).setText(detail);
		((Spinner) dialog.findViewById(R.id.reportType)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		dialog.findViewById(R.id.submitButton).performClick();
		// The submission finishes off the main thread. The loop waits up to 10 s for the result
		// toast, idling the looper every 20 ms so posted work can run.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(context.getString(R.string.message_report_logged), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		String line = new String(Files.readAllBytes(log), StandardCharsets.UTF_8).substring((int) before).trim();
		// The logged fields are tab-separated and end with the device id, report type, Atco code,
		// line and detail.
		assertTrue(line, line.endsWith("\t5e1f2a3b4c5d6e7f\t2\t490000101\t1\t" + detail));
	}

	@Test
	public void requestFieldsAndSignatureFollowTheProtocol() throws Exception {
		List<NameValuePair> out = new ArrayList<NameValuePair>();
		StopDatabase.addSignedParams("tla", new String[] { "490000101", null, "x17" }, out);
		// A null value is sent, and signed, as the empty string; the hex keeps its leading zero.
		assertEquals("[tag=tla, p0=490000101, p1=, p2=x17, sig=0f798cf8d6c7d3b60124a329f1d8234071d62195]", out.toString());
		out.clear();
		// buildParams gives the same tag and p-fields without a sig. A space in a value is kept as
		// it is.
		StopDatabase.buildParams("tlb", new String[] { "a b", null }, out);
		assertEquals("[tag=tlb, p0=a b, p1=]", out.toString());
	}

	@Test
	public void codecEncryptsTextWithAccentsAndDecodesItBack() {
		String text = "1|1367395200000|Caf\u00e9";
		// encrypt returns bytes while decode takes hex, so AesCipher.toHex joins the two. The
		// accented é checks that a multi-byte UTF-8 character comes back intact, and trim drops
		// any trailing characters at or below U+0020.
		byte[] sealed = StopDatabase.codec.encrypt(text);
		assertEquals(text, new String(StopDatabase.codec.decode(AesCipher.toHex(sealed)), StandardCharsets.UTF_8).trim());
	}

	@Test
	public void oldDatabasesAreUpgradedKeepingJourneysAndGettingTheBundledStations() {
		String name = context.getString(R.string.db_name);
		for (int version : new int[] { 13, 18 }) {
			// The open connection is closed and the static cleared, so getInstance below must open
			// the file again. deleteDatabase leaves no earlier state behind.
			StopDatabase.db.close();
			StopDatabase.db = null;
			context.deleteDatabase(name);
			// The tables that the upgrade steps touch, as that version had them.
			boolean v13 = version == 13;
			// Version 13 named the saved-journey table Journeys; version 18 names it J17 and adds
			// Sequence.
			String journeys = v13 ? "Journeys" : "J17";
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
			for (String sql : new String[] {
					"CREATE TABLE Stops(Atco TEXT PRIMARY KEY,Desc1 TEXT,Desc2 TEXT,LatE6 INTEGER,LngE6 INTEGER,Bearing TEXT,Type TEXT,Parent TEXT,Lines TEXT,Ind TEXT)",
					"CREATE TABLE StopsL(StopsROWID INTEGER,Desc1 TEXT PRIMARY KEY)",
					"CREATE TABLE StopLines(StopsROWID INTEGER,LineName TEXT,IncludeFlag BOOLEAN DEFAULT 1,PRIMARY KEY(StopsROWID,LineName))",
					"CREATE TABLE RouteSections(LineName,OperatorCode,OperatorSyncCode,StartDate,EndDate,Route,RouteSection,VehicelDesc" + (v13 ? ")" : ",LagToCurr)"),
					"CREATE TABLE RouteLinks(RouteSection_ID,Sequence,StopsROWID,Duration,Delay,Live" + (v13 ? "" : ",rl6") + ",xOff,yOff)",
					"CREATE TABLE Legs(ItinId,StartTime,EndTime,Type,Means,MOT,LineAbbr,LineName,FromStop,ToStop,Dir,Mins,Note,Fpi" + (v13 ? ")" : ",Ppc,Mtt,Mtn)"),
					"CREATE TABLE " + journeys + "(jA,jB,jDT,jOp,jTS DATETIME DEFAULT CURRENT_TIMESTAMP" + (v13 ? "" : ",Sequence") + ",PRIMARY KEY(jA,jB))",
					"INSERT INTO Stops VALUES('490000101','Market Square','Market Town',52000000,-1000000,'N','BCT','',null,'A')",
					"INSERT INTO Stops VALUES('490000103','Hospital','Market Town',52008000,-988000,'N','BCT','',null,'C')",
					"INSERT INTO " + journeys + "(jA,jB,jDT,jOp) VALUES(1,2,0,1)" })
				old.execSQL(sql);
			// StopsLB exists only from version 18 on.
			if (!v13) old.execSQL("CREATE TABLE StopsLB(StopsROWID INTEGER,Desc1 TEXT PRIMARY KEY)");
			// Records the old version in the file's user_version, so the next open starts from it.
			old.setVersion(version);
			old.close();
			// The next start opens it; My Journeys lists the saved journey, and the stations are there.
			StopDatabase.getInstance(context);
			Cursor c = StopDatabase.getJourneys();
			assertTrue(c.moveToFirst());
			// jA 1 and jB 2 are the row ids of the two stops inserted above, so the journey reads
			// Market Square>Hospital. Column 14 stays null for a journey stored before the
			// upgrade.
			assertEquals(version + "", "Market Square>Hospital|null", c.getString(5) + ">" + c.getString(10) + "|" + c.getString(14));
			c.close();
			// A bundled station that the old file never held is present after the upgrade.
			assertTrue(version + "", StopDatabase.findStopId("940GZZLUACT") > 0);
		}
	}

	@Test
	public void favouritesKeepTheirOrderThroughMovesAndRemovals() {
		// The bundled stations are there from the first open.
		Cursor seeded = StopDatabase.queryStop("940GZZLUACT", new String[] { "Desc1", "Desc2" });
		assertEquals(Arrays.asList("Acton Town Underground Station"), column(seeded, 0));
		int a = StopDatabase.insertStop("490000101", "Market Square", "Market Town", 52000000, -1000000, "N", "BCT", "", null, "A", false);
		int b = StopDatabase.insertStop("490000102", "Station Approach", "Market Town", 52003000, -995000, "NE", "BCT", "", null, "B", false);
		int pin = StopDatabase.insertStop("L15200100-1001000", "Pinned", "Dropped pin", 52001000, -1001000, "F", "L1", "", null, null, true);
		int d = StopDatabase.insertStop("9100MKTN", "Market Town Rail Station", "Market Town", 52004000, -993000, "X", "GRLS", "", null, "MKT", false);
		// a is added twice, but the list below has four rows, so a second add makes no second row.
		for (int id : new int[] { a, b, pin, d, a }) StopDatabase.addFavourite(id);
		Cursor c = StopDatabase.queryFavourites(FavouritesListViewer.favouriteColumns, 0, true);
		assertEquals(Arrays.asList("Market Square", "Station Approach", "Pinned", "Market Town Rail Station"), column(c, 1));
		// As FavouriteUpdateListener drops the last row on the first, then the first on the third.
		c = StopDatabase.queryFavourites(FavouritesListViewer.favouriteColumns, 0, true);
		// moveFavourite takes the target position first and the source second. Trace: [Square,
		// Approach, Pinned, Rail] becomes [Rail, Square, Approach, Pinned], then [Square,
		// Approach, Rail, Pinned]. requery reloads c, so the second move reads the new order.
		StopDatabase.moveFavourite(0, 3, c);
		assertTrue(c.requery());
		StopDatabase.moveFavourite(2, 0, c);
		assertTrue(c.requery());
		assertEquals(Arrays.asList("Market Square", "Station Approach", "Market Town Rail Station", "Pinned"), column(c, 1));
		StopDatabase.deleteFavourite("FavStops2", b);
		// Without pins, as the shortcut list asks; with a limit, as the widget asks.
		assertEquals(Arrays.asList("Market Square", "Market Town Rail Station"), column(StopDatabase.queryFavourites(FavouritesListViewer.favouriteColumns, 0, false), 1));
		assertEquals(Arrays.asList("Market Square"), column(StopDatabase.queryFavourites(FavouritesListViewer.favouriteColumns, 1, true), 1));
		// After clearing, no favourite is left.
		assertEquals(1, StopDatabase.clearFavourites());
		assertEquals(0, StopDatabase.queryFavourites(FavouritesListViewer.favouriteColumns, 0, true).getCount());
	}

	@Test
	public void messagesFollowTheirRepeatRule() {
		// The third argument is the repeat rule: "true" shows every time, "false" shows once, and
		// "user" shows until it is turned off.
		JourneyMessage always = new JourneyMessage("7", "text", "true");
		JourneyMessage once = new JourneyMessage("8", "text", "false");
		JourneyMessage user = new JourneyMessage("9", "text", "user");
		for (int i = 0; i < 2; i++) {
			assertTrue(always.shouldShow(context));
			// The message with rule "false" shows on the first call only.
			assertEquals(i == 0, once.shouldShow(context));
			assertTrue(user.shouldShow(context));
		}
		// "Never show again", as NeverShowListener records it.
		StopDatabase.disableMessage(user.messageId);
		assertFalse(user.shouldShow(context));
		// A message with rule "true" leaves no stored row for getMessage to find.
		assertEquals(0, StopDatabase.getMessage(new String[] { "MESSAGE_ID" }, "7").getCount());
	}
}
