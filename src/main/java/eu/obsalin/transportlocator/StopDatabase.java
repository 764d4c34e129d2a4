/*
 * Keeps the app's SQLite database in static helpers. It opens the database once per application
 * context, downloads routes and map areas from the backend and stores them through
 * RouteXmlHandler. It also reads and writes stops, lines, favourites, saved journeys with their
 * itineraries, and server messages. open must run before any other call, because every method uses
 * the shared db, context and helper fields. stopCache maps Atco codes to rowids and is dropped
 * whenever a write may change them.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The app's data layer over the database that TransportDatabaseHelper creates. All members are
 * static, so callers may use them directly or through getInstance. Stops are keyed by rowid.
 */
final class StopDatabase {

	/**
	 * Null until open runs; every query and write goes through this one shared connection.
	 */
	static SQLiteDatabase db;
	/** Atco to rowid, filled by findStopId; null whenever rowids may have changed. */
	static HashMap<String, Integer> stopCache;
	static final String[] stopProjection = { "rowid" };
	static final AesCipher codec = new AesCipher();
	/** The route (rowid of its first RouteSections row) fetched last. */
	static int defaultRouteId = -1;

	private static final StopDatabase instance = new StopDatabase();
	private static Context context;
	private static TransportDatabaseHelper helper;

	static synchronized void open(Context c) {
		// A new application context gets a new helper and database. stopCache is dropped because
		// its rowids may not match the newly opened database.
		if (db == null || context != c.getApplicationContext()) {
			context = c.getApplicationContext();
			helper = new TransportDatabaseHelper(context);
			db = helper.getWritableDatabase();
			stopCache = null;
		}
	}

	/**
	 * Calls open first, so code that gets the instance can use the static members straight away.
	 */
	static StopDatabase getInstance(Context c) {
		open(c);
		return instance;
	}

	/**
	 * Turns bind values into strings with String.valueOf. For example, args(5, 7) gives {"5",
	 * "7"}, and a null value becomes the text "null", not SQL NULL.
	 */
	private static String[] args(Object... values) {
		String[] out = new String[values.length];
		for (int i = 0; i < values.length; i++) out[i] = String.valueOf(values[i]);
		return out;
	}

	private static long insert(String verb, String table, Object... values) {
		// Builds one placeholder per value, so insert("INSERT OR IGNORE", "StopLines", id, line,
		// 1) runs "INSERT OR IGNORE INTO StopLines VALUES(?,?,?)". The values must follow the
		// table's column order.
		SQLiteStatement s = db.compileStatement(verb + " INTO " + table + " VALUES("
				+ TextUtils.join(",", Collections.nCopies(values.length, "?")) + ")");
		for (int i = 0; i < values.length; i++) DatabaseUtils.bindObjectToProgram(s, i + 1, values[i]);
		// Returns the new rowid, or -1 when no row was written, for example when OR IGNORE skipped
		// it. The statement is closed even when execution throws.
		try { return s.executeInsert(); } finally { s.close(); }
	}

	// backend requests

	/** Writes tag, p0, p1, ... as protocol.md defines them; a null value is sent as "". */
	static void buildParams(String tag, String[] values, List<NameValuePair> out) {
		out.add(new BasicNameValuePair("tag", tag));
		for (int i = 0; i < values.length; i++)
			out.add(new BasicNameValuePair("p" + i, values[i] == null ? "" : values[i]));
	}

	/** As buildParams, plus sig, the lower-case hex SHA-1 of tag|p0|p1|... */
	static void addSignedParams(String tag, String[] values, List<NameValuePair> out) throws Exception {
		buildParams(tag, values, out);
		StringBuilder text = new StringBuilder(tag);
		// The signed text uses the same order and null rule as the parameters. For tag "t" and
		// values {"a", null} it is "t|a|".
		for (String value : values) text.append('|').append(value == null ? "" : value);
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8));
		// Signum 1 makes the digest a positive number. %040x pads it to all 40 hex digits, so
		// leading zero bytes are kept.
		out.add(new BasicNameValuePair("sig", String.format("%040x", new BigInteger(1, digest))));
	}

	/** Posts to http_base + page and stores the answer through RouteXmlHandler in one transaction. */
	private static void download(String page, String tag, String[] values, String routeKey) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		buildParams(tag, values, params);
		HttpPost post = new HttpPost(context.getString(R.string.http_base) + page);
		post.setEntity(new UrlEncodedFormEntity(params));
		// The whole response body is read into memory before parsing starts.
		byte[] xml = EntityUtils.toByteArray(new DefaultHttpClient().execute(post).getEntity());
		RouteXmlHandler handler = new RouteXmlHandler(instance, (byte) 0);
		// The stored sections are tagged with routeKey, which fetchRoute later uses to find them.
		handler.operatorCode = routeKey;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler matches local names.
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(new ByteArrayInputStream(xml), handler);
		} finally {
			// A parse error leaves the handler's transaction open; ending it rolls back.
			while (db.inTransaction()) db.endTransaction();
		}
	}

	// routes

	static Time parseTime(String text) {
		// parse3339 expects RFC 3339 text, the format savePlan writes with format3339.
		Time time = new Time();
		time.parse3339(text);
		return time;
	}

	/**
	 * Fetches a route from getRoute.php and returns its id. Routes are kept by operator
	 * (RouteSections.OperatorCode), so a new one replaces the operator's previous route.
	 */
	private static int fetchRoute(String tag, int stopId, String service, String operator, String destination, String time, String journey) throws Exception {
		// A null operator becomes "", so the delete, the download and the lookup all use the same
		// key. All cacheRoute routes therefore share the "" key.
		String key = operator == null ? "" : operator;
		// Links are deleted before their sections, because the subquery finds them through the
		// sections that are still present.
		db.delete("RouteLinks", "RouteSection_ID IN (SELECT rowid FROM RouteSections WHERE OperatorCode=?)", args(key));
		db.delete("RouteSections", "OperatorCode=?", args(key));
		// stopId -1, as cacheRoute passes, has no Atco, so p0 is sent as "".
		download("getRoute.php", tag, new String[] { atcoForRow(stopId), service, operator, destination, time, journey }, key);
		// The first section stored under the key becomes the route id. If the server stored
		// nothing the id is -1, and routeCursor then matches no OperatorCode and returns an empty
		// cursor.
		defaultRouteId = (int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(MIN(rowid),-1) FROM RouteSections WHERE OperatorCode=?", args(key));
		return defaultRouteId;
	}

	/**
	 * Calls of a stored route in order: 0 stop rowid (_id), 1 RouteSection (map) or Desc1 (list),
	 * 2 Desc2, 3 LatE6, 4 LngE6, 5 Bearing, 6 Type, 7 Parent, 8 Atco, 9 Live, 10 Delay,
	 * 11 Duration, 12 LagToCurr, 13 RouteSection_ID, 14 Sequence, 15 xOff, 16 yOff, 17 VehicelDesc.
	 * Unless whole, the calls before the first call at stopId are left out.
	 */
	private static Cursor routeCursor(boolean list, int routeId, int stopId, boolean whole) {
		String calls = " FROM RouteSections JOIN RouteLinks ON RouteSection_ID=RouteSections.rowid";
		String route = " WHERE OperatorCode=(SELECT OperatorCode FROM RouteSections WHERE rowid=?)";
		return db.rawQuery("SELECT Stops.rowid AS _id," + (list ? "Desc1" : "RouteSection") + ",Desc2,LatE6,LngE6,Bearing,Type,Parent,Atco,"
				+ "Live,Delay,Duration,LagToCurr,RouteSection_ID,RouteLinks.Sequence,xOff,yOff,VehicelDesc" + calls
				+ " JOIN Stops ON Stops.rowid=StopsROWID" + route
				+ (whole ? "" : " AND RouteLinks.rowid>=IFNULL((SELECT MIN(RouteLinks.rowid)" + calls + route + " AND StopsROWID=?),0)")
				+ " ORDER BY RouteLinks.rowid", whole ? args(routeId) : args(routeId, routeId, stopId));
	}

	/** The stored route routeId, whole, for the map. */
	static Cursor queryRoute(int routeId) {
		return routeCursor(false, routeId, -1, true);
	}

	private static Cursor route(boolean list, String tag, int stopId, String service, String operator, String destination, String time,
			String journey, int routeId, boolean whole, boolean fetch, List stops) throws Exception {
		// With fetch set, the network is called and the routeId argument is ignored.
		Cursor cursor = routeCursor(list, fetch ? fetchRoute(tag, stopId, service, operator, destination, time, journey) : routeId, stopId, whole);
		// Collecting stop ids leaves the cursor after its last row, so callers must move it back
		// before reading.
		if (stops != null) for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) stops.add(cursor.getInt(0));
		return cursor;
	}

	/**
	 * The route of a departure from stopId, for the map: fetched when fetch is set (it becomes
	 * defaultRouteId), otherwise the stored route routeId. stops, if given, gets the stop ids.
	 */
	static Cursor queryRoute(String tag, int stopId, String service, String operator, String destination, String time, String journey,
			int routeId, boolean whole, boolean fetch, List stops) throws Exception {
		return route(false, tag, stopId, service, operator, destination, time, journey, routeId, whole, fetch, stops);
	}

	/** As queryRoute; the route is fetched when fetch or refresh is set. */
	static Cursor queryRouteFromTime(String tag, int stopId, String service, String operator, String destination, String time, String journey,
			int routeId, boolean whole, boolean fetch, boolean refresh, List stops) throws Exception {
		return route(false, tag, stopId, service, operator, destination, time, journey, routeId, whole, fetch || refresh, stops);
	}

	/** As queryRouteFromTime, with Desc1 in column 1, for the route's stop list. */
	static Cursor loadRoute(String tag, int stopId, String service, String operator, String destination, String time, String journey,
			int routeId, boolean whole, boolean fetch, boolean refresh, List stops) throws Exception {
		return route(true, tag, stopId, service, operator, destination, time, journey, routeId, whole, fetch || refresh, stops);
	}

	/** Fetches and stores the route of the trip with this code. */
	static void cacheRoute(String token) throws Exception {
		// Only the journey code identifies the trip. With no stop and no operator, the route is
		// stored under the "" key and becomes defaultRouteId.
		fetchRoute(context.getString(R.string.authtag_b), -1, null, null, null, null, token);
	}

	// map areas

	/** Stores the stops of an area from getStopsInArea.php. */
	static void refreshArea(int minLat, int minLng, int maxLat, int maxLng) throws Exception {
		// There is no route key, so the handler's operatorCode is null for area downloads.
		download("getStopsInArea.php", "", args(minLat, minLng, maxLat, maxLng), null);
	}

	/**
	 * Stops of the given types inside the area, with the columns asked for. With download set the
	 * area is fetched first, with the handler showing the download dialog meanwhile.
	 */
	static Cursor queryStopsInArea(Handler handler, int minLat, int minLng, int maxLat, int maxLng, String[] columns, List types,
			boolean ungrouped, boolean download) throws Exception {
		if (download) {
			handler.sendEmptyMessage(R.id.HANDLER_MSG_START_DOWNLOADING);
			try {
				refreshArea(minLat, minLng, maxLat, maxLng);
			} finally {
				// The end message is sent even when the download throws, so the dialog closes. The
				// exception still reaches the caller, and no query runs.
				handler.sendEmptyMessage(R.id.HANDLER_MSG_END_DOWNLOADING);
			}
		}
		// The bounds are reordered to match the placeholders: latitudes, then longitudes. Each
		// type fills one "?" of the IN list, so types ["B", "T"] gives "IN (?,?)". types must hold
		// strings.
		List<String> values = new ArrayList<String>(Arrays.asList(args(minLat, maxLat, minLng, maxLng)));
		values.addAll(types);
		return db.query("Stops", columns, "LatE6 BETWEEN ? AND ? AND LngE6 BETWEEN ? AND ? AND Type IN ("
				+ TextUtils.join(",", Collections.nCopies(types.size(), "?")) + ")", values.toArray(new String[0]), null, null, null);
	}

	// stops

	static synchronized int findStopId(String atco) {
		// The cache is created lazily, because writes that may change rowids set it to null.
		HashMap<String, Integer> cache = stopCache != null ? stopCache : (stopCache = new HashMap<String, Integer>());
		Integer id = cache.get(atco);
		if (id == null) {
			Cursor c = queryStop(atco, stopProjection);
			id = c.moveToFirst() ? c.getInt(0) : -1;
			c.close();
			// Misses are not cached, so a stop inserted later is found on the next call.
			if (id >= 0) cache.put(atco, id);
		}
		return id;
	}

	/** Inserts a stop unless its Atco is stored already, and returns its rowid either way. */
	static int insertStop(String atco, String desc1, String desc2, int lat, int lng, String bearing, String type, String parent,
			String lines, String ind, boolean userPin) {
		// When the insert is ignored, the stored row keeps its old fields. The rowid is read back
		// through findStopId, which also fills the cache.
		insert("INSERT OR IGNORE", "Stops", atco, desc1, desc2, lat, lng, bearing, type, parent, lines, ind);
		return findStopId(atco);
	}

	static void addImportedFavourite(String atco, String desc1, String desc2, String type, String bearing, String ind, String parent,
			String lines, int lat, int lng) {
		// The stop is made a favourite whether it was just inserted or already stored.
		addFavourite(insertStop(atco, desc1, desc2, lat, lng, bearing, type, parent, lines, ind, false));
	}

	static Cursor queryStop(int id, String[] columns) {
		return db.query("Stops", columns, "rowid=?", args(id), null, null, null);
	}

	static Cursor queryStop(String atco, String[] columns) {
		return db.query("Stops", columns, "Atco=?", args(atco), null, null, null);
	}

	/** The Atco of a stored stop, or null. */
	static String atcoForRow(int id) {
		Cursor c = queryStop(id, new String[] { "Atco" });
		try { return c.moveToFirst() ? c.getString(0) : null; } finally { c.close(); }
	}

	/** Stops whose Parent is this stop's Atco: 0 _id, 1 Desc1, 2 Desc2, Type, Bearing, Ind, Lines, Atco. */
	static Cursor queryChildStops(int id) {
		// Children are linked by their Parent column holding the parent's Atco, not its rowid.
		return db.rawQuery("SELECT c.rowid AS _id,c.Desc1,c.Desc2,c.Type,c.Bearing,c.Ind,c.Lines,c.Atco FROM Stops c"
				+ " JOIN Stops p ON c.Parent=p.Atco WHERE p.rowid=? ORDER BY c.Desc1", args(id));
	}

	static void updateStop(int id, String desc1, String desc2) {
		db.execSQL("UPDATE Stops SET Desc1=?,Desc2=? WHERE rowid=?", new Object[] { desc1, desc2, id });
	}

	/** Renames the stop with this Atco to a looked-up address. */
	static void saveAddress(String atco, String desc1, String desc2) {
		db.execSQL("UPDATE Stops SET Desc1=?,Desc2=? WHERE Atco=?", new Object[] { desc1, desc2, atco });
	}

	static void updatePin(int id, int lat, int lng, String atco) {
		// The Atco can change here, so the whole cache is dropped.
		db.execSQL("UPDATE Stops SET LatE6=?,LngE6=?,Atco=? WHERE rowid=?", new Object[] { lat, lng, atco, id });
		stopCache = null;
	}

	static void setTypeCode(int id, String type) {
		db.execSQL("UPDATE Stops SET Type=? WHERE rowid=?", new Object[] { type, id });
	}

	/** Deletes a stop that no favourite or saved journey refers to. */
	static void deleteStop(int id) {
		// A stop that is still a favourite, or the start or end of a saved journey, is not
		// deleted. The call then does nothing.
		db.delete("Stops", "rowid=? AND rowid NOT IN (SELECT StopsROWID FROM FavStops2 UNION SELECT jA FROM J17 UNION SELECT jB FROM J17)", args(id));
		stopCache = null;
	}

	/** Records the stop in the history (HstStops). */
	static void markUsed(int id) {
		// datetime('now') stores the current UTC time in SQLite text form.
		db.execSQL("INSERT OR REPLACE INTO HstStops VALUES(?,datetime('now'))", new Object[] { id });
	}

	/** Keeps the trips (station Atco codes) whose departures are shown at a stop. */
	static void saveTrips(int id, List<String> trips) {
		// The insert statement comes from the helper, and each trip is written separately, without
		// a transaction.
		for (String trip : trips) db.execSQL(helper.insertStopsL, new Object[] { id, trip });
	}

	static void clearTrip(int id) {
		db.delete("StopsL", "StopsROWID=?", args(id));
	}

	// lines

	/** 0 LineName, 1 IncludeFlag; included lines first. */
	static Cursor queryLines(int id) {
		return db.query("StopLines", new String[] { "LineName", "IncludeFlag" }, "StopsROWID=?", args(id), null, null, "IncludeFlag DESC,LineName");
	}

	static void addServices(int id, List<String> lines) {
		// New lines start included, with flag 1. saveServiceSelection later writes 1 or 0 per line
		// with OR REPLACE.
		for (String line : lines) insert("INSERT OR IGNORE", "StopLines", id, line, 1);
	}

	static void saveServiceSelection(int id, Map<String, Boolean> selection) {
		for (Map.Entry<String, Boolean> e : selection.entrySet()) insert("INSERT OR REPLACE", "StopLines", id, e.getKey(), e.getValue() ? 1 : 0);
	}

	// favourites

	/**
	 * Favourites in their order, joined with Stops. limit 0 gives all; without pins, location
	 * pins (Type L...) are left out.
	 */
	static Cursor queryFavourites(String[] columns, int limit, boolean pins) {
		// A limit of 0 or less passes null, which means no LIMIT clause.
		return db.query("FavStops2 JOIN Stops ON Stops.rowid=FavStops2.StopsROWID", columns, pins ? null : "Type NOT LIKE 'L%'",
				null, null, null, "Sequence", limit > 0 ? String.valueOf(limit) : null);
	}

	static void addFavourite(int id) {
		db.execSQL("INSERT INTO FavStops2(StopsROWID) VALUES(?)", new Object[] { id });
	}

	static void deleteFavourite(String table, int id) {
		db.delete(table, "StopsROWID=?", args(id));
	}

	/** Moves the row at from to to within the cursor's order (rows with _id and Sequence). */
	static void moveFavourite(int to, int from, Cursor cursor) {
		// Each id and its Sequence slot are collected in cursor order. The ids are then reordered
		// while the slots stay put, and each slot is rewritten with the id now at its place.
		List<Integer> ids = new ArrayList<Integer>();
		List<Integer> slots = new ArrayList<Integer>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
			slots.add(cursor.getInt(cursor.getColumnIndex("Sequence")));
		}
		// Remove shifts the later items before the add. For ids [A,B,C] with slots [1,2,3], moving
		// from 0 to 2 gives [B,C,A], which is written as (B,1), (C,2) and (A,3).
		ids.add(to, ids.remove(from));
		for (int i = 0; i < ids.size(); i++) insert("INSERT OR REPLACE", "FavStops2", ids.get(i), slots.get(i));
	}

	/** Empties the favourites and returns how many of them were pins, which stay on the map. */
	static int clearFavourites() {
		// The pins are counted before the delete, since the count needs the favourites still
		// present.
		int pins = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM FavStops2 JOIN Stops ON Stops.rowid=StopsROWID WHERE Type LIKE 'L%'", null);
		db.delete("FavStops2", null, null);
		return pins;
	}

	// journeys and itineraries

	/**
	 * Saves the journey (one per from/to pair, keeping its id) with the trips as its itineraries,
	 * replacing the ones saved before; each trip gets its itinerary id in Trip.id. Returns
	 * the journey id.
	 */
	static long savePlan(long from, long to, long time, int options, List trips, Map notes, String remark) {
		// Everything runs in one transaction, so a failure partway leaves the earlier saved plan
		// unchanged.
		db.beginTransaction();
		try {
			// The subquery reuses the rowid of an existing from/to pair. For a new pair it yields
			// NULL, and SQLite assigns a new rowid. ?1 and ?2 are bound once and used twice.
			db.execSQL("INSERT OR REPLACE INTO J17(rowid,jA,jB,jDT,jOp,CR) VALUES((SELECT rowid FROM J17 WHERE jA=?1 AND jB=?2),?1,?2,?3,?4,?5)",
					new Object[] { from, to, time, options, remark });
			// The id is read back rather than taken from the insert, because it may be the reused
			// rowid.
			long id = DatabaseUtils.longForQuery(db, "SELECT rowid FROM J17 WHERE jA=? AND jB=?", args(from, to));
			deleteItineraries(id);
			for (Object o : trips) {
				Trip trip = (Trip) o;
				if (trip == null) continue;
				// trip.id gets the new itinerary rowid. The caller sees it and the legs refer to
				// it.
				trip.id = insert("INSERT", "Itins", id, trip.sequence, trip.duration, trip.changes, 0, trip.alarms);
				for (Object s : trip.legs) {
					Leg leg = (Leg) s;
					long lid = insert("INSERT OR IGNORE", "Legs", trip.id, leg.startTime.format3339(false), leg.endTime.format3339(false),
							leg.code, leg.means, leg.mode, leg.lineAbbr, leg.lineName, leg.origin.stopId, leg.destination.stopId, leg.direction,
							leg.minutes, null, leg.infoCodes, leg.path.size(), leg.passengers, leg.changes);
					// insert returns -1 when OR IGNORE skipped the leg, so its path points and
					// note links are not written.
					if (lid < 0) continue;
					for (int i = 0; i < leg.path.size(); i++) {
						GeoPoint p = (GeoPoint) leg.path.get(i);
						// Each point's index is stored as Sequence, which queryPathPoints orders
						// by.
						insert("INSERT", "Paths", lid, i, p.getLatitudeE6(), p.getLongitudeE6());
					}
					for (Object note : leg.noteIds) insert("INSERT OR IGNORE", "LgN", lid, note);
				}
			}
			for (Object e : notes.entrySet())
				db.execSQL("INSERT OR REPLACE INTO Notes(Nid,Ntx) VALUES(?,?)", new Object[] { ((Map.Entry) e).getKey(), ((Map.Entry) e).getValue() });
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	private static void deleteItineraries(long journeyId) {
		String itins = "(SELECT rowid FROM Itins WHERE Planid=?)";
		String legs = "(SELECT rowid FROM Legs WHERE ItinId IN " + itins + ")";
		// Paths and note links are removed first and itineraries last, because each delete finds
		// its rows through the parent rows that are still present.
		db.delete("Paths", "Lid IN " + legs, args(journeyId));
		db.delete("LgN", "Lid IN " + legs, args(journeyId));
		db.delete("Legs", "ItinId IN " + itins, args(journeyId));
		db.delete("Itins", "Planid=?", args(journeyId));
	}

	/** Trips of a journey in order, with their legs (Leg as JourneyPlanXmlHandler makes it). */
	static List<Trip> queryItineraries(long journeyId) {
		List<Trip> trips = new ArrayList<Trip>();
		// A trip's start and end are the smallest StartTime and largest EndTime of its legs.
		Cursor c = db.rawQuery("SELECT rowid,Sequence,(SELECT MIN(StartTime) FROM Legs WHERE ItinId=Itins.rowid),"
				+ "(SELECT MAX(EndTime) FROM Legs WHERE ItinId=Itins.rowid),Duration,NmbrChng,Alarms FROM Itins WHERE Planid=? ORDER BY Sequence", args(journeyId));
		while (c.moveToNext()) {
			Trip trip = new Trip(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5), null);
			trip.alarms = c.getLong(6);
			Cursor l = db.rawQuery("SELECT Type,Means,MOT,LineAbbr,LineName,Dir,Mins,Note,Fpi,Ppc,Mtt,Mtn,FromStop,StartTime,ToStop,EndTime"
					+ " FROM Legs WHERE ItinId=? ORDER BY rowid", args(trip.id));
			while (l.moveToNext()) {
				Leg leg = new Leg(trip, l.getString(0), l.getString(1), l.getString(2), l.getString(3), l.getString(4), l.getString(5),
						l.getInt(6), l.getString(7), l.getString(8), l.getInt(9), l.getInt(10), l.getInt(11));
				leg.setOrigin(JourneyPlanViewer.loadStop(l.getInt(12)), l.getString(13));
				leg.setDestination(JourneyPlanViewer.loadStop(l.getInt(14)), l.getString(15));
				trip.legs.add(leg);
			}
			l.close();
			trips.add(trip);
		}
		c.close();
		return trips;
	}

	/** Alarms is the trip's alarm bitmask (Trip.alarms). */
	static void saveAlarms(long itineraryId, long alarms) {
		db.execSQL("UPDATE Itins SET Alarms=? WHERE rowid=?", new Object[] { alarms, itineraryId });
	}

	private static Cursor journeys(String first, String rest, String[] args) {
		// The start stop is joined as f and the end stop as t. first becomes column 0.
		return db.rawQuery("SELECT " + first + ",jOp,f.rowid AS frowid,f.LatE6 AS fLatE6,f.LngE6 AS fLngE6,f.Desc1 AS fDesc1,f.Desc2 AS fDesc2,"
				+ "t.rowid AS trowid,t.LatE6 AS tLatE6,t.LngE6 AS tLngE6,t.Desc1 AS tDesc1,t.Desc2 AS tDesc2,f.Atco AS fAtco,t.Atco AS tAtco,"
				+ "CR,jTS,jDT FROM J17 JOIN Stops f ON f.rowid=jA JOIN Stops t ON t.rowid=jB" + rest, args);
	}

	/** 0 jDT, 1 jOp, 2-6 from rowid/LatE6/LngE6/Desc1/Desc2, 7-11 the same for to, 12-13 Atcos, 14 CR, 15 jTS. */
	static Cursor queryJourney(long id) {
		return journeys("jDT", " WHERE J17.rowid=?", args(id));
	}

	/** The saved journeys in a fixed order, with _id first and the columns of queryJourney. */
	static Cursor getJourneys() {
		return journeys("J17.rowid AS _id", " ORDER BY J17.rowid", null);
	}

	static void deleteJourney(long id) {
		deleteItineraries(id);
		db.delete("J17", "rowid=?", args(id));
	}

	static void clearJourneys() {
		// Every journey table is emptied, including Notes and note links; the stops stay.
		for (String table : new String[] { "Paths", "LgN", "Legs", "Itins", "J17", "Notes" }) db.delete(table, null, null);
	}

	/**
	 * Legs of an itinerary (only leg, if leg >= 0): 0 _id, 1 ItinId, 2 Means, 3 MOT, 4 StartTime,
	 * 5 EndTime, 6 LineAbbr, 7 Mins, 8 notes, 9 LineName, 10 Fpi ("" for none), 11-18 from stop
	 * rowid, Desc1, Desc2, Type, Bearing, LatE6, LngE6, Ind, 19-26 the same for the to stop,
	 * 27 from Atco, 28 to Atco, 29 Type, 30 Ppc (path points), 31 Dir, 32 Mtn.
	 */
	static Cursor queryJourneyPlan(long itineraryId, int leg) {
		// Notes are joined with spaces, giving null when a leg has none. The LEFT JOINs keep a leg
		// whose stop row is missing, with null stop columns.
		return db.rawQuery("SELECT l1.rowid AS _id,ItinId,Means,MOT,l1.StartTime AS StartTime,EndTime,LineAbbr,Mins,"
				+ "(SELECT group_concat(Ntx,' ') FROM LgN JOIN Notes ON Notes.Nid=LgN.Nid WHERE Lid=l1.rowid) AS Note,LineName,IFNULL(Fpi,''),"
				+ "f.rowid AS frowid,f.Desc1 AS fDesc1,f.Desc2 AS fDesc2,f.Type AS fType,f.Bearing AS fBearing,f.LatE6 AS fLatE6,f.LngE6 AS fLngE6,f.Ind,"
				+ "t.rowid,t.Desc1,t.Desc2,t.Type,t.Bearing,t.LatE6,t.LngE6,t.Ind,f.Atco,t.Atco AS tAtco,l1.Type,Ppc,Dir,Mtn"
				+ " FROM Legs l1 LEFT JOIN Stops f ON f.rowid=FromStop LEFT JOIN Stops t ON t.rowid=ToStop WHERE ItinId=?"
				+ (leg < 0 ? "" : " AND l1.rowid=?") + " ORDER BY l1.rowid", leg < 0 ? args(itineraryId) : args(itineraryId, leg));
	}

	/** 0 LatE6, 1 LngE6 of a leg's path. */
	static Cursor queryPathPoints(int legId) {
		return db.query("Paths", new String[] { "LatE6", "LngE6" }, "Lid=?", args(legId), null, null, "Sequence");
	}

	static void deleteNotes(long itineraryId) {
		// Only the note links of the itinerary's legs are removed; the Notes texts stay.
		db.delete("LgN", "Lid IN (SELECT rowid FROM Legs WHERE ItinId=?)", args(itineraryId));
	}

	// server messages

	static Cursor getMessage(String[] columns, String id) {
		return db.query("Messages", columns, "MESSAGE_ID=?", args(id), null, null, null);
	}

	static void addMessage(String id, boolean repeat) {
		// repeat is stored as 1 or 0, and OR REPLACE overwrites an earlier entry.
		insert("INSERT OR REPLACE", "Messages", id, repeat ? 1 : 0);
	}

	static void disableMessage(String id) {
		// A disabled message stays stored, with repeat 0.
		addMessage(id, false);
	}
}
