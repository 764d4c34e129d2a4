/*
 * Stand-in for the app's web backend (the *.php endpoints under the string resource http_base), run on
 * this machine. Plain JDK: com.sun.net.httpserver, answers built as strings. Every answer is computed from
 * the request and the data file; nothing is canned.
 *
 * Run:   java stubs/backend/src/backend/BackendServer.java [port] [dataFile]
 *        (defaults 8089 and stubs/backend/data.txt, relative to the working directory); prints one line
 *        when listening. Tests: backend.BackendServer.start(int port, String dataFile) returns the started
 *        com.sun.net.httpserver.HttpServer (port 0 picks a free port; stop it with stop(0)).
 *        The app points at it with http_base = "http://localhost:8089/".
 *
 * REQUESTS. Every endpoint takes an HTTP POST with an application/x-www-form-urlencoded body (what Apache
 * HttpClient's UrlEncodedFormEntity sends; the charset of the Content-Type is honoured, UTF-8 otherwise).
 * The body is built by StopDatabase.buildParams(String tag, String[] values, List<NameValuePair> out):
 *   tag=<tag>, p0=<values[0]>, p1=<values[1]>, ...   (a null value is sent as the empty string)
 * StopDatabase.addSignedParams(tag, values, out) writes the same fields plus
 *   sig=<lower-case hex SHA-1 of (tag + "|" + p0 + "|" + p1 + ... )>  (values joined with '|', null as "")
 *   (this server hashes the UTF-8 bytes of that string, over p0, p1, ... as far as they are numbered without a gap)
 * and the server answers 403 to a signed endpoint whose sig does not match.
 * Endpoints (path after http_base) and their values:
 * - getDeparturesBoard.php : p0 stop ATCO code, p1 request time (RFC 3339, e.g. 2013-05-01T08:15:00.000+01:00),
 *   p2 live mode "0"/"1", p3 all operators "1"/"0", p4 trip id (rail, may be empty), p5 service filter (may be empty),
 *   p6 board "arr" for arrivals (else departures).
 * - getJourneyPlan.php : p0 origin lat, p1 origin lng, p2 dest lat, p3 dest lng (degrees, Java double strings,
 *   e.g. "51.5" or "-5.0E-4"), p4 departure/arrival time RFC 3339, p5 options bitmask (decimal; bit 0 set = leave at,
 *   clear = arrive by), p6 max walk time choice, p7 max changes choice, p8 walk speed value, p9 origin ATCO or "",
 *   p10 destination ATCO or "".
 * - getRoute.php : p0 ATCO code of the stop the route is asked from, p1 service (line), p2 operator,
 *   p3 destination, p4 time (RFC 3339, scheduled or live departure from p0), p5 journey / trip code (may be empty).
 * - getStopsInArea.php : p0 min latE6, p1 min lngE6, p2 max latE6, p3 max lngE6 (integers).
 * - logFeedback.php (signed) : p0 local time RFC 3339, p1 device id, p2 report type, p3 stop code, p4 service or "-",
 *   p5 detail or "-". Appends one line to the feedback log file and answers 200 with a short body.
 * - geocode.php : p0 free text query -> places whose name or description contains it (case-insensitive);
 *   or p0 empty and p1 a place id -> that place.
 * - revgeocode.php : p0 latE6, p1 lngE6 -> the nearest place (with its distance).
 * How this server reads them: times are taken in the request's own UTC offset and to the minute, as a timetable
 * works (seconds are dropped; an unreadable time means now)
 * and the timetable repeats every day; p2 "0" adds live (expected) times to bus rows (rail rows always have
 * them); p3 filters nothing (one operator per line); p4 keeps trips that call at that station later (arrivals:
 * earlier); p5 keeps that line; p6 "arr" lists the trips arriving at the stop instead, each row naming the trip's origin
 * where a departure names its destination (dest, name and, for rail, route). p6 = max walk in minutes (default 20), p7 = max changes (default 1; more than 1 plans as 1),
 * p8 = walk speed in km/h (default 5); a value that is not a number takes the default.
 * The feedback log is the system property backend.feedbackLog, or feedback.log beside the data file; one line
 * per report: server time, tag, p0..p5, tab-separated (tabs and line breaks in values become spaces).
 *
 * RESPONSES (text/xml, UTF-8, no whitespace between elements; times RFC 3339 in the request's offset).
 * Stop record (RouteXmlHandler / JourneyPlanXmlHandler): <Stop><S1>Atco</S1><S2>Desc1 name</S2><S3>Desc2 locality
 *   </S3><S4>LatE6</S4><S5>LngE6</S5><S6>Bearing</S6><S7>Type</S7><S8>Parent</S8><S9>Lines (comma list)</S9>
 *   <SA>Ind (rail: CRS)</SA></Stop>, always all ten fields.
 * - getDeparturesBoard.php: <Board time="report time = request time" stop="atco"> then, sorted by time, up to 12
 *   <Dep service="line" route="route code" trip="trip code" dest="destination" operator="..." platform="..."
 *        sched="scheduled" exp="expected (absent when unknown)" status="int" name="group name (= dest)"/>
 *   then <Incident line="line letter, S = station" status="ServiceStatusRanks text" desc="..."/> for the stop and
 *   <M id="..." type="text" repeat="true|false|user">text</M> (as in the journey plan), then </Board>.
 *   Route code: bus = pattern id (e.g. 1N); rail = ATCO code of the destination station. Trip code: pattern id
 *   + "-" + HHmm of the trip's first call, e.g. 1N-0810. Platform: bus ""; rail = status char + number:
 *   X cancelled (red), C changed (black), N normal. Status: -9 no report (no exp; rail more than 60 min ahead,
 *   bus without live mode), -1 cancelled, 0 on time, 1 running late (exp > sched), 3 at platform (rail, exp
 *   within 3 min), 4 departed (rail, exp up to 2 min before the request). Live perturbations are fixed by the
 *   trip's number k of its pattern's day: bus late k%3 min; rail late 7 min when k%4==1, cancelled when k%8==5,
 *   platform changed (number + 2) when k%6==2. Bus rows list exp (or sched) >= request time.
 * - getJourneyPlan.php: <JP><Stop><S1>_99999997</S1></Stop><Stop><S1>_99999998</S1></Stop>, a Stop record per stop
 *   used, then up to 3 itineraries (leave at: the first after the time; arrive by: the last arriving by it; among
 *   the trips of the day before, the day of and the day after the time, so that at night the next morning's are found),
 *   never beaten by another (departs no earlier and arrives no later; a ride plan must also be shorter than the
 *   walk when walking is within the limit), in time order:
 *   <R jst="start" jet="end" jtm="h:mm" nch="changes"> with legs <rl typ mns mot l1 nme dir min fpi><fr id t/>
 *   <to id t/><pth>encoded polyline</pth></rl>, then </R>..., then <M> (as in the board) for the messages of the origin
 *   and destination stops (p9, p10), then <CR>TMU</CR><A>ad network</A><B>ad page URL</B></JP> (the data file's ad
 *   line; none: NONE and empty). Walk legs: typ=mns=mot
 *   "100", l1 "", nme "Walk", dir = where to, min = walk minutes. Ride legs: typ=l1=nme = line, mns=mot "5" bus or
 *   "0" rail, dir = destination, min = ride minutes, fpi "" (the leg's info codes as ItineraryAdapter reads them,
 *   3 characters each, e.g. Z-1 zone 1 or SU0 stairs up: this data has none). Ids are _99999997 (origin),
 *   _99999998 (destination) or stop ATCO codes. A walk of 0 minutes is left out. Rides: direct, or one change at
 *   the same stop (2 to 60 minutes). <pth>: each point is a latitude then a longitude delta in 1e-5 degrees
 *   (first point absolute), zig-zag signed, 5-bit groups + 63, lowest first, 0x20 = more (Trip.decodeValue).
 *   An empty plan is <JP> with the two Stop elements and the trailer only.
 * - getRoute.php: the trip with trip code p5, or else of line p1 / operator p2 / destination p3 (name, locality or
 *   ATCO; empty = any) calling at p0, whose departure from p0 is nearest to p4:
 *   <Route><R1>line</R1><R2>operator</R2><R3>trip start</R3><R4>trip end</R4><R5>route code</R5><R7>vehicle text
 *   </R7>[<R8>LagToCurr</R8>]<R6>trip code</R6> then per call <L>Stop record<RT>Duration</RT>[<DL>delay s</DL>]
 *   [<LV>1</LV>]<Seq>n (1..)</Seq></L>, then </Route> (no trip: <Route/>). RT (Duration, seconds) follows the
 *   readers (StopListAdapter.computeTimes, RouteOverlay.loadStops): rail = seconds since the trip's first call, with R8 =
 *   the RT of the call at p0; bus = seconds since the previous call (0 at the first), no R8 (so LagToCurr -1).
 *   Rail only: DL = the trip's delay in seconds when late; LV on the calls before p0 (the train has reported them).
 * - getStopsInArea.php: <Stops> with a Stop record per stop inside the box (edges included), then </Stops>.
 * - logFeedback.php: 200 "OK", or 403 "bad signature".
 * - geocode.php / revgeocode.php: <Places><Place id="place id" name="..." line2="second line" latE6="..."
 *   lngE6="...">components</Place>...</Places>; revgeocode gives the one nearest place with dist="metres"
 *   (none: <Places/>). Components, one typed part of the address each, in order: <C type="route">part</C> for each
 *   comma-separated part of the second line but the last, <C type="locality">last part</C>, then
 *   <C type="country">country</C> when the data file names one.
 * Unknown path: 404.
 *
 * DATA FILE: UTF-8 lines, fields split by '|'; empty lines and lines starting with '#' are skipped.
 *   stop|atco|name|locality|latE6|lngE6|bearing|type|indicator        (rail stations: 910..., type GRLS, CRS)
 *   line|pattern id|line|operator|first HH:MM|last HH:MM|every minutes|atco@minutes[/platform] ...
 *       (one direction: trips start at first, first+every, ... up to last; the calls are minutes after the start;
 *        a pattern whose first stop is 910... is rail and gives a platform per call)
 *   place|id|name|second line|latE6|lngE6
 *   country|name                                                     (the country of every place)
 *   ad|network|page URL      (the plan's <A> and <B>: APP = the custom ad page at the URL, GOOGLE = AdMob, TMU, NONE...)
 *   incident|atco|line letter|status|description
 *   message|atco|id|repeat|text
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class BackendServer {
	/**
	 * Millisecond precision and an xxx offset, so a UTC time is written +00:00 and never Z; times
	 * from time() are cut to the minute, so they always show :00.000.
	 */
	static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
	/**
	 * Formats a trip's start for its code: a start of 08:10 gives 0810, whatever the day.
	 */
	static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HHmm");

	/**
	 * lat and lng are microdegrees, as in the data file; calls hold these same instances from the
	 * stops map, and board() compares them by identity.
	 */
	record Stop(String atco, String name, String locality, int lat, int lng, String bearing, String type, String ind) {}

	/**
	 * min counts minutes after the trip's first call, so the first call normally has 0; platform
	 * is empty when the data gives none.
	 */
	record Call(Stop stop, int min, String platform) {}

	/**
	 * first and last are minutes after midnight, from minutes(), and every is the gap between trip
	 * starts in minutes; calls keep the data order, first call first.
	 */
	record Pattern(String id, String line, String operator, int first, int last, int every, List<Call> calls) {
		boolean rail() {
			// Needs at least one call. A pattern is rail when its first stop's code starts with
			// 910, and then every one of its calls is treated as rail.
			return calls.get(0).stop.atco.startsWith("910");
		}
	}

	/** One trip: pattern, its number k of the day, and the time of its first call. */
	record Run(Pattern p, int k, OffsetDateTime start) {
		/**
		 * Adds the call's minutes to the start, so a late trip can run into the next day: a start
		 * of 23:50 and a call at 20 gives 00:10.
		 */
		OffsetDateTime at(int i) {
			return start.plusMinutes(p.calls.get(i).min);
		}

		Stop stop(int i) {
			return p.calls.get(i).stop;
		}

		int size() {
			return p.calls.size();
		}

		/**
		 * The code carries no day, so the same trip on each of the three days from runs() shares
		 * one code; route() then takes the one nearest the asked time.
		 */
		String code() {
			return p.id + "-" + start.format(HHMM);
		}

		String dest() {
			return place(size() - 1);
		}

		/**
		 * Rail trips are named by the stop's locality, bus trips by its stop name.
		 */
		String place(int i) {
			Stop s = stop(i);
			return p.rail() ? s.locality : s.name;
		}

		/**
		 * k is the trip's number within its own pattern and day, so k = 5, 13, 21... are cancelled
		 * on every day.
		 */
		boolean cancelled() {
			return p.rail() && k % 8 == 5;
		}

		/**
		 * On rail, k = 1, 5, 9... run 7 minutes late whatever live is; a bus is k % 3 minutes
		 * late, only in live mode. On rail, k = 5 is both late and cancelled; board and route let
		 * the cancellation win.
		 */
		int delay(boolean live) {
			return p.rail() ? (k % 4 == 1 ? 7 : 0) : live ? k % 3 : 0;
		}

		/**
		 * Returns the first call with that code at or after from, or -1; a stop called twice is
		 * found at its first call.
		 */
		int index(String atco, int from) {
			for (int i = from; i < size(); i++) {
				if (stop(i).atco.equals(atco)) return i;
			}
			return -1;
		}
	}

	record Place(String id, String name, String line2, int lat, int lng) {}

	/** A candidate itinerary: rides r1 i..j and (when r2 is set) r2 k..l; r1 null means walk only. */
	record Cand(Run r1, int i, int j, Run r2, int k, int l, OffsetDateTime begin, OffsetDateTime end) {}

	/** A run leaving its call k, where a change can be made. */
	record Leaving(Run run, int k) {}

	/**
	 * Keeps file order, which is the order getStopsInArea lists them in; a repeated atco replaces
	 * the value but keeps its first place.
	 */
	final Map<String, Stop> stops = new LinkedHashMap<>();
	/**
	 * Maps a stop code to the lines calling there, sorted, so S9 is an alphabetical comma list; it
	 * is filled while the line records are read.
	 */
	final Map<String, Set<String>> lines = new HashMap<>();
	final List<Pattern> patterns = new ArrayList<>();
	final List<Place> places = new ArrayList<>();
	final List<String[]> incidents = new ArrayList<>();
	final List<String[]> messages = new ArrayList<>();
	String country = "";
	/**
	 * Shaped like a parsed ad line, so ad[1] and ad[2] are read the same way whether or not the
	 * data has one.
	 */
	String[] ad = {"ad", "NONE", ""};
	final Path feedbackLog;

	BackendServer(String dataFile) throws IOException {
		Path data = Paths.get(dataFile).toAbsolutePath();
		String log = System.getProperty("backend.feedbackLog");
		// With no system property set, the log sits in the data file's folder.
		feedbackLog = log != null ? Paths.get(log) : data.resolveSibling("feedback.log");
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			// split drops trailing empty strings, so the last field of a record must not be empty
			// or indexing it fails. Stops must come before the lines that call at them, as each
			// call looks up its stop while being read.
			String[] f = line.split("\\|");
			switch (f[0]) {
				case "stop" -> stops.put(f[1], new Stop(f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6], f[7], f[8]));
				case "line" -> {
					List<Call> calls = new ArrayList<>();
					// Calls are separated by spaces; "A@0/2 B@17/1" gives two calls, at minutes 0
					// and 17, on platforms 2 and 1.
					for (String c : f[7].trim().split(" +")) {
						String[] a = c.split("[@/]");
						calls.add(new Call(stops.get(a[0]), Integer.parseInt(a[1]), a.length > 2 ? a[2] : ""));
						// The line name, not the pattern id, goes into the stop's set, so two
						// patterns of one line add it once.
						lines.computeIfAbsent(a[0], x -> new TreeSet<>()).add(f[2]);
					}
					patterns.add(new Pattern(f[1], f[2], f[3], minutes(f[4]), minutes(f[5]), Integer.parseInt(f[6]), calls));
				}
				case "place" -> places.add(new Place(f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5])));
				case "incident" -> incidents.add(f);
				case "message" -> messages.add(f);
				case "country" -> country = f[1];
				case "ad" -> ad = f;
				// Any other record kind stops loading with an IOException, so start() and main()
				// fail rather than serve partial data.
				default -> throw new IOException("unknown data line: " + line);
			}
		}
	}

	public static HttpServer start(int port, String dataFile) throws IOException {
		BackendServer data = new BackendServer(dataFile);
		// Bound to the loopback address only; a backlog of 0 leaves the queue length to the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// One context serves every path; handle() dispatches on the last path segment, so the
		// endpoints answer under any prefix in http_base.
		server.createContext("/", ex -> data.handle(ex));
		// Returns once the server listens; no executor is set, so the server's own thread handles
		// the requests one at a time.
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "stubs/backend/data.txt");
		System.out.println("Backend stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Every answer, errors included, is written with its exact length and the body is then closed;
	 * any exception while building it becomes a 500 carrying the exception text.
	 */
	void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			Map<String, String> q = form(ex);
			String path = ex.getRequestURI().getPath();
			switch (path.substring(path.lastIndexOf('/') + 1)) {
				case "getDeparturesBoard.php" -> body = board(q);
				case "getJourneyPlan.php" -> body = plan(q);
				case "getRoute.php" -> body = route(q);
				case "getStopsInArea.php" -> body = stopsInArea(q);
				case "geocode.php" -> body = geocode(q);
				case "revgeocode.php" -> body = revgeocode(q);
				case "logFeedback.php" -> {
					if (signed(q)) {
						body = "OK";
						logFeedback(q);
					} else {
						code = 403;
						body = "bad signature";
					}
				}
				default -> {
					code = 404;
					body = "not found";
				}
			}
		} catch (Exception e) {
			code = 500;
			body = e.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The type follows the body: XML answers start with '<', and the plain bodies (OK, bad
		// signature, not found, exception text) never do.
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// Takes the charset from a header such as "...; charset=ISO-8859-1", quoted or not; an
		// unknown name throws, which handle() turns into a 500.
		Charset cs = type != null && type.toLowerCase().contains("charset=")
				? Charset.forName(type.replaceAll("(?i).*charset=\"?([^\";]+).*", "$1").trim()) : StandardCharsets.UTF_8;
		String query = ex.getRequestURI().getRawQuery();
		// The query string and the body are read as one list, and a body field overrides a query
		// field of the same name because it is put later. ISO-8859-1 turns each body byte into one
		// char, leaving the percent escapes for URLDecoder to read in cs.
		String all = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> q = new HashMap<>();
		for (String part : all.split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			// A part without '=' becomes a key with an empty value; URLDecoder also turns '+' into
			// a space.
			q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), cs), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), cs));
		}
		return q;
	}

	static String p(Map<String, String> q, int i) {
		// A missing value reads as the empty string, the same as a null the app sends.
		return q.getOrDefault("p" + i, "");
	}

	static int minutes(String hhmm) {
		// Expects HH:MM with two-digit hours: "08:10" gives 490.
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
	}

	static OffsetDateTime time(String s) {
		try {
			// Seconds and fractions are dropped, so 08:15:42 becomes 08:15; an unreadable or empty
			// time means now, in the machine's offset.
			return OffsetDateTime.parse(s).truncatedTo(ChronoUnit.MINUTES);
		} catch (Exception e) {
			return OffsetDateTime.now();
		}
	}

	static String fmt(OffsetDateTime t) {
		return t.format(RFC3339);
	}

	static double num(String s, double def) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return def;
		}
	}

	static String esc(String s) {
		// & is replaced first, so the entities added after it are not escaped again; only
		// double-quoted attributes are written, so the apostrophe is left as it is.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static StringBuilder attr(StringBuilder sb, String name, Object value) {
		// Returns the builder so that calls can be nested, with the innermost call writing its
		// attribute first.
		return sb.append(' ').append(name).append("=\"").append(esc(String.valueOf(value))).append('"');
	}

	/** The trips of the day before, the day of and the day after t. */
	List<Run> runs(OffsetDateTime t) {
		List<Run> out = new ArrayList<>();
		for (int d = -1; d <= 1; d++) {
			// Days are counted in t's own offset, so midnight is the request's local midnight.
			OffsetDateTime day = t.truncatedTo(ChronoUnit.DAYS).plusDays(d);
			for (Pattern p : patterns) {
				// Trips start at first, first + every, ... while not after last: 06:00 to 07:00
				// every 30 gives k = 0, 1, 2 on each day. every must be above zero for this loop
				// to end.
				for (int k = 0; p.first + k * p.every <= p.last; k++) {
					out.add(new Run(p, k, day.plusMinutes(p.first + k * p.every)));
				}
			}
		}
		return out;
	}

	String stopXml(Stop s) {
		// S8 (parent) is always empty; S9 comes from the lines map built from the data.
		return "<Stop><S1>" + esc(s.atco) + "</S1><S2>" + esc(s.name) + "</S2><S3>" + esc(s.locality) + "</S3><S4>" + s.lat
				+ "</S4><S5>" + s.lng + "</S5><S6>" + esc(s.bearing) + "</S6><S7>" + esc(s.type) + "</S7><S8></S8><S9>"
				+ esc(String.join(",", lines.getOrDefault(s.atco, Set.of()))) + "</S9><SA>" + esc(s.ind) + "</SA></Stop>";
	}

	// getDeparturesBoard.php

	String board(Map<String, String> q) {
		// An unknown stop code gives a board with no rows, but it still carries that code's
		// incidents and messages.
		Stop stop = stops.get(p(q, 0));
		OffsetDateTime t = time(p(q, 1));
		boolean live = p(q, 2).equals("0");
		String via = p(q, 4), only = p(q, 5);
		boolean arr = p(q, 6).equals("arr");
		record Dep(OffsetDateTime key, String xml) {}
		List<Dep> deps = new ArrayList<>();
		for (Run r : stop == null ? List.<Run>of() : runs(t)) {
			// A departure can't be taken at the last call and an arrival can't be at the first,
			// hence the bounds.
			for (int i = arr ? 1 : 0; i < r.size() - (arr ? 0 : 1); i++) {
				// Departures look for the via stop after call i, and arrivals anywhere before it;
				// an empty via sets 0, which passes both tests.
				int viaAt = via.isEmpty() ? 0 : r.index(via, arr ? 0 : i + 1);
				if (r.stop(i) != stop || !only.isEmpty() && !only.equalsIgnoreCase(r.p.line) || viaAt < 0 || arr && viaAt >= i) continue;
				int end = arr ? 0 : r.size() - 1;
				boolean rail = r.p.rail();
				OffsetDateTime sched = r.at(i);
				// A cancelled rail trip gets its scheduled time as its expected time; a bus row
				// out of live mode gets none.
				OffsetDateTime exp = rail || live ? sched.plusMinutes(r.cancelled() ? 0 : r.delay(live)) : null;
				String platform = "";
				int status;
				if (rail) {
					String n = r.p.calls.get(i).platform;
					// A platform change adds 2 to the data's platform number, so N3 becomes C5 for
					// k = 2, 8, 14...; a cancellation takes precedence over it.
					platform = r.cancelled() ? "X" + n : r.k % 6 == 2 ? "C" + (Integer.parseInt(n) + 2) : "N" + n;
					// Checked in this order. At 08:00: a late trip scheduled 08:10 (exp 08:17) is
					// 1; one on time at 08:01 is 3, being within 3 minutes; an exp of 07:59 is 4;
					// a schedule of 09:05 is -9.
					status = r.cancelled() ? -1 : sched.isAfter(t.plusMinutes(60)) ? -9 : exp.isBefore(t) ? 4
							: exp.isBefore(t.plusMinutes(3)) ? 3 : exp.isAfter(sched) ? 1 : 0;
					// -9 also drops the expected time, so the row sorts and filters by its
					// scheduled time.
					if (status == -9) exp = null;
				} else {
					status = exp == null ? -9 : exp.isAfter(sched) ? 1 : 0;
				}
				OffsetDateTime key = exp != null ? exp : sched;
				// Rail rows stay for 2 minutes after they leave, so status 4 can be seen; bus rows
				// must not be earlier than the request.
				if (key.isBefore(rail ? t.minusMinutes(2) : t)) continue;
				StringBuilder sb = new StringBuilder("<Dep");
				attr(sb, "service", r.p.line);
				attr(sb, "route", rail ? r.stop(end).atco : r.p.id);
				attr(sb, "trip", r.code());
				attr(sb, "dest", r.place(end));
				attr(sb, "operator", r.p.operator);
				attr(sb, "platform", platform);
				attr(sb, "sched", fmt(sched));
				if (exp != null) attr(sb, "exp", fmt(exp));
				attr(sb, "status", status);
				attr(sb, "name", r.place(end));
				deps.add(new Dep(key, sb.append("/>").toString()));
			}
		}
		// Sorted by expected time where there is one; List.sort is stable, so ties keep the order
		// of runs().
		deps.sort(Comparator.comparing(Dep::key));
		StringBuilder sb = attr(attr(new StringBuilder("<Board"), "time", fmt(t)), "stop", p(q, 0)).append('>');
		// The cut to 12 comes after sorting, so these are the earliest 12.
		deps.stream().limit(12).forEach(d -> sb.append(d.xml));
		for (String[] n : incidents) {
			// Incidents and messages match the exact stop code sent, even when it names no known
			// stop.
			if (n[1].equals(p(q, 0))) attr(attr(attr(sb.append("<Incident"), "line", n[2]), "status", n[3]), "desc", n[4]).append("/>");
		}
		messagesXml(sb, p(q, 0));
		return sb.append("</Board>").toString();
	}

	/** The messages of the given stops, as M elements. */
	void messagesXml(StringBuilder sb, String... atcos) {
		for (String[] m : messages) {
			// A message is written once, even when several of the given codes match it.
			if (List.of(atcos).contains(m[1])) attr(attr(attr(sb.append("<M"), "id", m[2]), "type", "text"), "repeat", m[3]).append('>').append(esc(m[4])).append("</M>");
		}
	}

	// getJourneyPlan.php

	static double metres(int lat1, int lng1, int lat2, int lng2) {
		// A flat approximation: each degree is counted as 111195 m, with longitude scaled by the
		// cosine of the first latitude, so 1000 microdegrees of latitude is about 111 m.
		double dy = (lat2 - lat1) / 1e6 * 111195, dx = (lng2 - lng1) / 1e6 * 111195 * Math.cos(Math.toRadians(lat1 / 1e6));
		return Math.sqrt(dx * dx + dy * dy);
	}

	static int walkMinutes(int lat1, int lng1, int lat2, int lng2, double kmh) {
		// Metres per minute is kmh * 1000 / 60, about 83.3 at 5 km/h; rounding up makes 250 m
		// three minutes and 251 m four.
		return (int) Math.ceil(metres(lat1, lng1, lat2, lng2) / (kmh * 1000 / 60));
	}

	/** Stops within the walk limit of a point, with their walk minutes; the given stop itself is 0. */
	Map<Stop, Integer> near(int lat, int lng, String atco, double max, double kmh) {
		Map<Stop, Integer> m = new HashMap<>();
		for (Stop s : stops.values()) {
			int w = walkMinutes(lat, lng, s.lat, s.lng, kmh);
			// A stop exactly at the limit is kept.
			if (w <= max) m.put(s, w);
		}
		// The stop the app named is always a candidate with no walk, even beyond the limit.
		if (stops.containsKey(atco)) m.put(stops.get(atco), 0);
		return m;
	}

	String plan(Map<String, String> q) {
		int olat = e6(p(q, 0)), olng = e6(p(q, 1)), dlat = e6(p(q, 2)), dlng = e6(p(q, 3));
		OffsetDateTime t = time(p(q, 4));
		// Only bit 0 counts: "1" or "3" mean leave at, "0" or "2" arrive by; an unreadable value
		// means leave at.
		boolean leave = ((long) num(p(q, 5), 1) & 1) != 0;
		double walkMax = num(p(q, 6), 20), kmh = num(p(q, 8), 5);
		// 0 or less plans direct rides only; any value above 0 allows one change, the most this
		// search makes.
		int maxChanges = (int) num(p(q, 7), 1);
		Map<Stop, Integer> nearO = near(olat, olng, p(q, 9), walkMax, kmh), nearD = near(dlat, dlng, p(q, 10), walkMax, kmh);
		List<Cand> cands = new ArrayList<>();
		int walk = walkMinutes(olat, olng, dlat, dlng, kmh);
		if (walk <= walkMax) {
			// Walking alone starts at t for leave at, and ends at t for arrive by.
			cands.add(leave ? new Cand(null, 0, 0, null, 0, 0, t, t.plusMinutes(walk)) : new Cand(null, 0, 0, null, 0, 0, t.minusMinutes(walk), t));
		}
		List<Run> runs = runs(t);
		// The runs that leave each stop, by time, where a change can be made.
		Map<String, TreeMap<OffsetDateTime, List<Leaving>>> leaving = new HashMap<>();
		for (Run r : runs) {
			// The last call is left out, as nobody boards there.
			for (int k = 0; k < r.size() - 1; k++) {
				leaving.computeIfAbsent(r.stop(k).atco, a -> new TreeMap<>()).computeIfAbsent(r.at(k), a -> new ArrayList<>()).add(new Leaving(r, k));
			}
		}
		for (Run r1 : runs) {
			for (int i = 0; i < r1.size() - 1; i++) {
				Integer wo = nearO.get(r1.stop(i));
				if (wo == null) continue;
				OffsetDateTime begin = r1.at(i).minusMinutes(wo);
				// For leave at, a ride whose walk to the first stop would start before t is
				// skipped; arrive by is bounded later, by removeIf.
				if (leave && begin.isBefore(t)) continue;
				for (int j = i + 1; j < r1.size(); j++) {
					Integer wd = nearD.get(r1.stop(j));
					// Every later call near the destination gives its own direct candidate, so
					// riding on to a stop nearer the destination is compared too.
					if (wd != null) cands.add(new Cand(r1, i, j, null, 0, 0, begin, r1.at(j).plusMinutes(wd)));
					// continue goes on to the next alighting call, so the direct candidate above
					// is kept.
					if (maxChanges < 1) continue;
					TreeMap<OffsetDateTime, List<Leaving>> at = leaving.getOrDefault(r1.stop(j).atco, new TreeMap<>());
					// A change waits 2 to 60 minutes.
					for (Leaving change : at.subMap(r1.at(j).plusMinutes(2), true, r1.at(j).plusMinutes(60), true).values().stream().flatMap(List::stream).toList()) {
						// Both ends are inclusive: arriving at 08:20, trips leaving the same stop
						// from 08:22 to 09:20 qualify.
						Run r2 = change.run();
						int k = change.k();
						// Another trip of the same pattern is not a change; another pattern, even
						// of the same line, is.
						if (r2.p == r1.p) continue;
						for (int l = k + 1; l < r2.size(); l++) {
							Integer wd2 = nearD.get(r2.stop(l));
							if (wd2 != null) cands.add(new Cand(r1, i, j, r2, k, l, begin, r2.at(l).plusMinutes(wd2)));
						}
					}
				}
			}
		}
		// Keep the itineraries that no other beats (departs no earlier and arrives no later, or takes no longer than
		// the walk), in time order.
		cands.removeIf(c -> (leave ? c.begin.isBefore(t) : c.end.isAfter(t)) || c.r1 != null && walk <= walkMax && Duration.between(c.begin, c.end).toMinutes() >= walk);
		// Latest start first, then earliest end, then a direct ride before a change, since false
		// sorts before true.
		cands.sort(Comparator.comparing(Cand::begin).reversed().thenComparing(Cand::end).thenComparing(c -> c.r2 != null));
		List<Cand> keep = new ArrayList<>();
		for (Cand c : cands) {
			// keep.get(0) is the last one kept, with the earliest arrival so far. The plans
			// 08:30-09:00, 08:20-08:50, 08:20-08:55 and 08:10-08:50 leave 08:20-08:50 then
			// 08:30-09:00, with begin and end both rising.
			if (keep.isEmpty() || c.end.isBefore(keep.get(0).end)) keep.add(0, c);
		}
		// Leave at shows the three earliest and arrive by the three latest; both are views of
		// keep.
		List<Cand> chosen = leave ? keep.subList(0, Math.min(3, keep.size())) : keep.subList(Math.max(0, keep.size() - 3), keep.size());
		// The change stop is both r1's alighting stop and r2's boarding stop, so three stops cover
		// a candidate; the set writes each stop once, in order of first use.
		Set<Stop> used = new LinkedHashSet<>();
		for (Cand c : chosen) {
			if (c.r1 == null) continue;
			used.add(c.r1.stop(c.i));
			used.add(c.r1.stop(c.j));
			if (c.r2 != null) used.add(c.r2.stop(c.l));
		}
		// The two placeholder stops come first, ahead of the real stops.
		StringBuilder sb = new StringBuilder("<JP><Stop><S1>_99999997</S1></Stop><Stop><S1>_99999998</S1></Stop>");
		used.forEach(s -> sb.append(stopXml(s)));
		for (Cand c : chosen) {
			long mins = Duration.between(c.begin, c.end).toMinutes();
			// jtm is hours and two-digit minutes, so 75 minutes gives 1:15.
			attr(attr(attr(attr(sb.append("<R"), "jst", fmt(c.begin)), "jet", fmt(c.end)), "jtm", mins / 60 + ":" + String.format("%02d", mins % 60)),
					"nch", c.r2 != null ? 1 : 0).append('>');
			if (c.r1 == null) {
				walkXml(sb, "_99999997", "_99999998", "your destination", c.begin, c.end, olat, olng, dlat, dlng);
			} else {
				Stop a = c.r1.stop(c.i), b = c.r2 == null ? c.r1.stop(c.j) : c.r2.stop(c.l);
				// nearO and nearD have an entry for every stop of a chosen plan; a walk of 0
				// minutes, as for the stop the app named, is left out.
				if (nearO.get(a) > 0) walkXml(sb, "_99999997", a.atco, a.name, c.begin, c.r1.at(c.i), olat, olng, a.lat, a.lng);
				rideXml(sb, c.r1, c.i, c.j);
				if (c.r2 != null) rideXml(sb, c.r2, c.k, c.l);
				// The time the last ride ends, from which the final walk runs to the arrival time.
				OffsetDateTime off = c.r2 == null ? c.r1.at(c.j) : c.r2.at(c.l);
				if (nearD.get(b) > 0) walkXml(sb, b.atco, "_99999998", "your destination", off, c.end, b.lat, b.lng, dlat, dlng);
			}
			sb.append("</R>");
		}
		messagesXml(sb, p(q, 9), p(q, 10));
		return sb.append("<CR>TMU</CR><A>").append(esc(ad[1])).append("</A><B>").append(esc(ad[2])).append("</B></JP>").toString();
	}

	static int e6(String degrees) {
		// "51.5" gives 51500000; an unreadable value gives 0.
		return (int) Math.round(num(degrees, 0) * 1e6);
	}

	static void walkXml(StringBuilder sb, String from, String to, String where, OffsetDateTime t0, OffsetDateTime t1, int... pts) {
		// Two points, from and to, make the walk's path, and its minutes are the whole time
		// between its two ends.
		legXml(sb, "100", "100", "", "Walk", where, Duration.between(t0, t1).toMinutes(), "", from, to, t0, t1, pts);
	}

	void rideXml(StringBuilder sb, Run r, int a, int b) {
		// One point per call from a to b inclusive, so a ride over calls 1 to 3 gives 6 numbers.
		int[] pts = new int[2 * (b - a + 1)];
		for (int i = a; i <= b; i++) {
			pts[2 * (i - a)] = r.stop(i).lat;
			pts[2 * (i - a) + 1] = r.stop(i).lng;
		}
		// dir is the trip's destination, not the stop where the rider gets off.
		legXml(sb, r.p.line, r.p.rail() ? "0" : "5", r.p.line, r.p.line, r.dest(), Duration.between(r.at(a), r.at(b)).toMinutes(),
				"", r.stop(a).atco, r.stop(b).atco, r.at(a), r.at(b), pts);
	}

	static void legXml(StringBuilder sb, String typ, String mode, String l1, String nme, String dir, long min, String fpi,
			String from, String to, OffsetDateTime t0, OffsetDateTime t1, int... pts) {
		attr(attr(attr(attr(attr(attr(attr(attr(sb.append("<rl"), "typ", typ), "mns", mode), "mot", mode), "l1", l1), "nme", nme), "dir", dir), "min", min), "fpi", fpi);
		attr(attr(sb.append("><fr"), "id", from), "t", fmt(t0));
		attr(attr(sb.append("/><to"), "id", to), "t", fmt(t1));
		sb.append("/><pth>");
		int lat = 0, lng = 0;
		for (int i = 0; i < pts.length; i += 2) {
			// Microdegrees divided by 10 give 1e-5 degree units, so 51500004 becomes 5150000.
			int la = Math.round(pts[i] / 10f), ln = Math.round(pts[i + 1] / 10f);
			// Each point is a delta from the one before; lat and lng start at 0, so the first
			// point is absolute.
			encode(sb, la - lat);
			encode(sb, ln - lng);
			lat = la;
			lng = ln;
		}
		sb.append("</pth></rl>");
	}

	/** Writes one value as Trip.decodeValue reads it. */
	static void encode(StringBuilder sb, int v) {
		// Zig-zag: 1 gives 2, -1 gives 1 and -3 gives 5. Groups of 5 bits go out lowest first, so
		// 100 becomes 200 and then the characters g and E.
		int e = v < 0 ? ~(v << 1) : v << 1;
		while (e >= 0x20) {
			sb.append((char) ((0x20 | (e & 0x1f)) + 63));
			e >>>= 5;
		}
		sb.append((char) (e + 63));
	}

	// getRoute.php

	String route(Map<String, String> q) {
		String from = p(q, 0), line = p(q, 1), op = p(q, 2), dest = p(q, 3), code = p(q, 5);
		OffsetDateTime t = time(p(q, 4));
		Run best = null;
		int at = -1;
		long bestGap = Long.MAX_VALUE;
		for (Run r : runs(t)) {
			Stop end = r.stop(r.size() - 1);
			// A trip code overrides the other filters. Without one, each non-empty filter must
			// match, the destination by the last stop's code, name or locality, ignoring case.
			if (!code.isEmpty() ? !code.equals(r.code()) : !line.isEmpty() && !line.equalsIgnoreCase(r.p.line)
					|| !op.isEmpty() && !op.equalsIgnoreCase(r.p.operator)
					|| !dest.isEmpty() && !dest.equalsIgnoreCase(end.atco) && !dest.equalsIgnoreCase(end.name) && !dest.equalsIgnoreCase(end.locality)) continue;
			// With no stop asked for, the trip's first call is used.
			int i = from.isEmpty() ? 0 : r.index(from, 0);
			if (i < 0) continue;
			// The gap counts either way, so the nearest trip may have left before t; on a tie the
			// first in runs() order, the earlier day, stays, since only a smaller gap replaces it.
			long gap = Math.abs(Duration.between(t, r.at(i)).getSeconds());
			if (gap < bestGap) {
				best = r;
				at = i;
				bestGap = gap;
			}
		}
		if (best == null) return "<Route/>";
		Run r = best;
		boolean rail = r.p.rail();
		StringBuilder sb = new StringBuilder("<Route><R1>").append(esc(r.p.line)).append("</R1><R2>").append(esc(r.p.operator))
				.append("</R2><R3>").append(fmt(r.start)).append("</R3><R4>").append(fmt(r.at(r.size() - 1))).append("</R4><R5>")
				.append(esc(rail ? r.stop(r.size() - 1).atco : r.p.id)).append("</R5><R7>")
				.append(esc(r.p.operator + " " + r.p.line + " to " + r.dest() + (r.cancelled() ? " (cancelled)" : ""))).append("</R7>");
		// R8 is the asked call's minutes in seconds, so a call at 12 minutes gives 720, matching
		// that call's RT.
		if (rail) sb.append("<R8>").append(r.p.calls.get(at).min * 60).append("</R8>");
		sb.append("<R6>").append(esc(r.code())).append("</R6>");
		for (int i = 0; i < r.size(); i++) {
			int min = r.p.calls.get(i).min;
			// With calls at 0, 4 and 9 minutes, rail writes 0, 240 and 540, and bus writes 0, 240
			// and 300.
			sb.append("<L>").append(stopXml(r.stop(i))).append("<RT>").append(60 * (rail || i == 0 ? min : min - r.p.calls.get(i - 1).min)).append("</RT>");
			// The same delay goes on every call of a late rail trip, live mode or not; a cancelled
			// trip has none.
			if (rail && r.delay(true) > 0 && !r.cancelled()) sb.append("<DL>").append(60 * r.delay(true)).append("</DL>");
			if (rail && i < at) sb.append("<LV>1</LV>");
			sb.append("<Seq>").append(i + 1).append("</Seq></L>");
		}
		return sb.append("</Route>").toString();
	}

	// getStopsInArea.php

	String stopsInArea(Map<String, String> q) {
		// Read through num, so exponent forms such as "5.15e7" parse too; a missing corner is 0,
		// and edges count as inside.
		long minLat = (long) num(p(q, 0), 0), minLng = (long) num(p(q, 1), 0), maxLat = (long) num(p(q, 2), 0), maxLng = (long) num(p(q, 3), 0);
		StringBuilder sb = new StringBuilder("<Stops>");
		for (Stop s : stops.values()) {
			if (s.lat >= minLat && s.lat <= maxLat && s.lng >= minLng && s.lng <= maxLng) sb.append(stopXml(s));
		}
		return sb.append("</Stops>").toString();
	}

	// geocode.php, revgeocode.php

	static StringBuilder placeXml(StringBuilder sb, Place p) {
		return attr(attr(attr(attr(attr(sb.append("<Place"), "id", p.id), "name", p.name), "line2", p.line2), "latE6", p.lat), "lngE6", p.lng);
	}

	StringBuilder components(StringBuilder sb, Place p) {
		// Parts are split at commas, with any spaces after them: "High Street, Upton" gives the
		// route High Street and the locality Upton, and a single part is only a locality.
		String[] parts = p.line2.split(", *");
		for (int i = 0; i < parts.length; i++) {
			attr(sb.append("<C"), "type", i < parts.length - 1 ? "route" : "locality").append('>').append(esc(parts[i])).append("</C>");
		}
		if (!country.isEmpty()) sb.append("<C type=\"country\">").append(esc(country)).append("</C>");
		return sb.append("</Place>");
	}

	String geocode(Map<String, String> q) {
		String text = p(q, 0).toLowerCase();
		StringBuilder sb = new StringBuilder("<Places>");
		for (Place p : places) {
			// Empty text looks up p1 as an id; otherwise the query matches anywhere in the name or
			// second line, ignoring case, in file order.
			if (text.isEmpty() ? p.id.equals(p(q, 1)) : p.name.toLowerCase().contains(text) || p.line2.toLowerCase().contains(text)) {
				components(placeXml(sb, p).append('>'), p);
			}
		}
		return sb.append("</Places>").toString();
	}

	String revgeocode(Map<String, String> q) {
		// Fractions are cut off, not rounded.
		int lat = (int) num(p(q, 0), 0), lng = (int) num(p(q, 1), 0);
		Place best = null;
		for (Place p : places) {
			// Ties keep the place earlier in the file, as only a strictly nearer one replaces it.
			if (best == null || metres(lat, lng, p.lat, p.lng) < metres(lat, lng, best.lat, best.lng)) best = p;
		}
		if (best == null) return "<Places/>";
		// The distance is rounded to whole metres.
		return components(attr(placeXml(new StringBuilder("<Places>"), best), "dist", Math.round(metres(lat, lng, best.lat, best.lng))).append('>'), best).append("</Places>").toString();
	}

	// logFeedback.php

	static boolean signed(Map<String, String> q) throws Exception {
		StringBuilder s = new StringBuilder(q.getOrDefault("tag", ""));
		for (int i = 0; q.containsKey("p" + i); i++) s.append('|').append(q.get("p" + i));
		StringBuilder hex = new StringBuilder();
		// %02x writes each byte as two lower-case digits, a negative byte too, so -1 gives ff.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
		// A request without sig gives null here, so it counts as not signed.
		return hex.toString().equals(q.get("sig"));
	}

	/**
	 * synchronized keeps two reports on this instance from interleaving in the file; CREATE makes
	 * the file on the first report.
	 */
	synchronized void logFeedback(Map<String, String> q) throws IOException {
		// Server time, with milliseconds, in the machine's offset, unlike the request times.
		StringBuilder line = new StringBuilder(OffsetDateTime.now().format(RFC3339)).append('\t').append(q.getOrDefault("tag", ""));
		for (int i = 0; i < 6; i++) line.append('\t').append(p(q, i).replaceAll("[\t\r\n]", " "));
		Files.writeString(feedbackLog, line.append('\n'), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
