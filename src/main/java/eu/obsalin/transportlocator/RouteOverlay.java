/*
 * Builds and draws a route on the map. One constructor reads a stored journey plan into a single
 * red StopGroup of PinItems between start and finish JourneyLeg markers; the other reads a route
 * cursor through loadStops, opening a new StopGroup whenever the route id changes. Both widen a
 * microdegree bounding box whose midpoint becomes center. draw projects each group's items to
 * pixels, clips lines that leave a band around the screen, and draws legs with stored geometry,
 * loaded lazily by getSegmentPoints, as blue dashes.
 */
package eu.obsalin.transportlocator;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

final class RouteOverlay extends Overlay {

	private Paint paint;
	/**
	 * Stays -1 unless the journey-plan constructor sets it; toParcelable passes it on either way.
	 */
	private int variant = -1;
	private DashPathEffect dashEffect;
	private String serviceNo, operator, destination, dateTime, journey;
	private boolean verified;
	int routeId;
	boolean showLiveTrain;
	private int status;
	/**
	 * Item index of the last cursor row whose column 9 is positive, counted over all rows read by
	 * loadStops; -1 when there is none.
	 */
	int currentIndex = -1;
	/**
	 * Bounds start inverted so the first point sets both sides; a minimum latitude still at
	 * 90000000 afterwards means no point was read.
	 */
	int minLatE6 = 90000000, minLonE6 = 360000000;
	int maxLatE6 = -90000000, maxLonE6 = -360000000;
	/**
	 * Alpha of the white wash drawn over the map in locator mode 5.
	 */
	int alpha = 63;
	GeoPoint center;
	ArrayList<StopGroup> segments = new ArrayList<StopGroup>();
	final TransportLocator locator;
	/**
	 * Set by loadStops at the matched call to dateTime moved back by the travel time to it; null
	 * when no call matched or parsing failed.
	 */
	Time time;

	/**
	 * Initialises a new RouteOverlay from a stored journey plan.
	 */
	public RouteOverlay(final TransportLocator locator, int routeId, int variant) {
		this.locator = locator;
		this.routeId = routeId;
		this.variant = variant;
		serviceNo = "";
		operator = null;
		destination = null;
		dateTime = null;
		journey = null;
		verified = false;
		initPaint();
		Cursor cursor = null;
		// A failure is offered as a report and leaves cursor null, so the overlay has no groups
		// and centres on the map's present centre.
		try {
			StopDatabase.getInstance(locator.getApplicationContext());
			cursor = StopDatabase.queryJourneyPlan(this.routeId, variant);
		} catch (Exception bEx) {
			reportFailure(bEx);
		}
		if (cursor != null) {
			// Every leg of a plan goes into this one red, 5-pixel group.
			StopGroup group = new StopGroup(this, Color.RED, 5, 0, 0);
			segments.add(group);
			if (cursor.moveToFirst()) {
				// Per row, columns 16 and 17 place the leg's origin and 24 and 25 its destination;
				// the origin PinItem carries the destination as a nested PinItem.
				int nextOriginE6 = cursor.getInt(16);
				int nextOriginN = cursor.getInt(17);
				int nextStopE6 = cursor.getInt(24);
				int nextStopN = cursor.getInt(25);
				int locType = cursor.getInt(2);
				int locId = cursor.getInt(3);
				// When column 2 is 97 or more it stands as the pin id in place of column 3, and
				// the destination pin gets no column 5 text.
				PinItem pin = new PinItem(this,
						cursor.getString(14), cursor.getInt(11),
						cursor.getString(27), nextOriginE6, nextOriginN,
						cursor.getString(15), cursor.getString(18), null,
						cursor.getString(4), cursor.getString(6),
						cursor.getString(9), cursor.getInt(7), cursor.getString(8),
						new PinItem(this,
							cursor.getString(22), cursor.getInt(19),
							cursor.getString(28), nextStopE6, nextStopN,
							cursor.getString(23), cursor.getString(26),
							locType >= 97 ? null : cursor.getString(5), null, null, null,
							cursor.getInt(32), null, null, locType >= 97 ? locType : locId, 
							cursor.getString(20), cursor.getString(21)),
						locType >= 97 ? locType : locId,cursor.getString(12),
						cursor.getString(13));
				// items and routes grow together, one routes entry per item, which
				// getSegmentPoints reads by item index: a route id when column 30 is positive,
				// else null. The start and finish legs sit in pinsById under -1 and -2.
				JourneyLeg startLeg = new JourneyLeg(locator, pin, true);
				group.pinsById.put(-1, startLeg);
				group.items.add(new ViewSelection(this, startLeg, 0, 0));
				group.routes.add(null);
				group.pinsById.put(pin.stopId, pin);
				group.items.add(new ViewSelection(this, pin, 0, 0));
				if (cursor.getInt(30) > 0) {
					group.routes.add(cursor.getInt(0));
					group.pathPointsById.put(cursor.getInt(0), new ArrayList<GeoPoint>());
				} else {
					group.routes.add(null);
				}
				if (nextOriginE6 < minLatE6) minLatE6 = nextOriginE6;
				if (nextOriginE6 > maxLatE6) maxLatE6 = nextOriginE6;
				if (nextOriginN < minLonE6) minLonE6 = nextOriginN;
				if (nextOriginN > maxLonE6) maxLonE6 = nextOriginN;
				if (nextStopE6 < minLatE6) minLatE6 = nextStopE6;
				if (nextStopE6 > maxLatE6) maxLatE6 = nextStopE6;
				if (nextStopN < minLonE6) minLonE6 = nextStopN;
				if (nextStopN > maxLonE6) maxLonE6 = nextStopN;
				while (cursor.moveToNext()) {
					int originE6 = cursor.getInt(16);
					int originN = cursor.getInt(17);
					int stopE6 = cursor.getInt(24);
					int stopN = cursor.getInt(25);
					locType = cursor.getInt(2);
					locId = cursor.getInt(3);
					int nextId = cursor.getInt(11);
					// A leg starting at the previous leg's destination replaces that destination
					// pin with this origin pin; otherwise the destination is kept as its own
					// arrival-only item (icon 100, departure set to arrival, blank platform and
					// line) before this leg's origin.
					if (pin.nextStop.stopId == nextId) {
						locType = locType >= 97 ? locType : locId;
					} else {
						pin.nextStop.iconIndex = 100;
						pin.nextStop.departureTime = pin.nextStop.arrivalTime;
						pin.nextStop.platform = "";
						pin.nextStop.line = "";
						group.pinsById.put(pin.nextStop.stopId, pin.nextStop);
						group.items.add(new ViewSelection(this, pin.nextStop, 0, 0));
						pin = pin.nextStop;
						group.routes.add(null);
						locType = locType >= 97 ? locType : locId;
					}
					// In the replacing case pin.nextStop is still the previous destination, so its
					// arrival time is carried into the new origin pin.
					pin.nextStop = new PinItem(this,
						cursor.getString(14), nextId, cursor.getString(27),
						originE6, originN, cursor.getString(15),
						cursor.getString(18), pin.nextStop == null ? null : pin.nextStop.arrivalTime,
							cursor.getString(4), cursor.getString(6),
							cursor.getString(9), cursor.getInt(7), cursor.getString(8), 
							new PinItem(this,
								cursor.getString(22), cursor.getInt(19),
								cursor.getString(28), stopE6, stopN,
								cursor.getString(23), cursor.getString(26),
								cursor.getString(5), null, null, null,
								cursor.getInt(32), null, null, locType, cursor.getString(20),
								cursor.getString(21)),
							locType, cursor.getString(12),
							cursor.getString(13));
					group.pinsById.put(pin.nextStop.stopId, pin.nextStop);
					group.items.add(new ViewSelection(this, pin.nextStop, 0, 0));
					pin = pin.nextStop;
					if (cursor.getInt(30) > 0) {
						group.routes.add(cursor.getInt(0));
						group.pathPointsById.put(cursor.getInt(0), new ArrayList<GeoPoint>());
					} else {
						group.routes.add(null);
					}
					if (originE6 < minLatE6) minLatE6 = originE6;
					if (originE6 > maxLatE6) maxLatE6 = originE6;
					if (originN < minLonE6) minLonE6 = originN;
					if (originN > maxLonE6) maxLonE6 = originN;
					if (stopE6 < minLatE6) minLatE6 = stopE6;
					if (stopE6 > maxLatE6) maxLatE6 = stopE6;
					if (stopN < minLonE6) minLonE6 = stopN;
					if (stopN > maxLonE6) maxLonE6 = stopN;
				}
				// After the last row the final destination, held as pin.nextStop, becomes the last
				// stop item, followed by the finish leg, both with null routes.
				pin = pin.nextStop;
				group.pinsById.put(pin.stopId, pin);
				group.items.add(new ViewSelection(this, pin, 0, 0));
				group.routes.add(null);
				JourneyLeg finishLeg = new JourneyLeg(locator, pin, false);
				group.pinsById.put(-2, finishLeg);
				group.items.add(new ViewSelection(this, finishLeg, 0, 0));
				group.routes.add(null);
			}
			cursor.close();
		}

		// Centre is the midpoint of the box by integer division; for example latitudes 51500000
		// and 51520001 give 51510000.
		if (minLatE6 < 90000000) {
			center = new GeoPoint((minLatE6 + maxLatE6) / 2,
					(minLonE6 + maxLonE6) / 2);
		} else {
			center = locator.mapView.getMapCenter();
		}
	}

	/**
	 * Initialises a new RouteOverlay for a route queried from the database.
	 */
	public RouteOverlay(final TransportLocator locator, int stationId,
			String serviceNo, String operator, String destination,
			String dateTime, String journey, boolean verified, boolean showLiveTrain, int status) {
		this.locator = locator;
		this.routeId = stationId;
		this.serviceNo = serviceNo;
		this.operator = operator;
		this.destination = destination;
		this.dateTime = dateTime;
		this.journey = journey;
		this.verified = verified;
		this.showLiveTrain = showLiveTrain;
		this.status = status;
		initPaint();
		// This preference reaches only the time-matched query below.
		boolean showAll = PreferenceManager.getDefaultSharedPreferences(
				locator.getApplicationContext()).getBoolean(
				"showWholeRoute", false);
		Cursor cursor;
		try {
			// A negative id loads the default route; a verified departure is queried by its
			// details, any other is matched by time.
			if (stationId < 0) {
				StopDatabase.getInstance(locator.getApplicationContext());
				cursor = StopDatabase.queryRoute(StopDatabase.defaultRouteId);
			} else if (verified) {
				StopDatabase db = StopDatabase.getInstance(locator.getApplicationContext());
				cursor = db.queryRoute(locator.fromAuthTag, stationId,
						this.serviceNo, this.operator, this.destination, this.dateTime, 
						this.journey, StopDatabase.defaultRouteId, this.showLiveTrain, false, null);
			} else {
				StopDatabase db = StopDatabase.getInstance(locator.getApplicationContext());
				cursor = db.queryRouteFromTime(locator.fromAuthTag, stationId,
						this.serviceNo, this.operator, this.destination, this.dateTime, this.journey,
						StopDatabase.defaultRouteId, showAll, false, false, null);
			}
		} catch (Exception bEx) {
			reportFailure(bEx);
			// With no cursor loadStops adds no groups and the overlay centres on the map's present
			// centre.
			cursor = null;
		}
		loadStops(cursor);
	}

	/** Offers to report a failed route or plan query, with its cause. */
	private void reportFailure(Exception bEx) {
		// The report is titled by the simple class name of the wrapped cause when there is one,
		// else of the exception itself.
		new FeedbackDialog(locator, "TMUEXCEPTION", "Unexpected Error",
				(bEx.getCause() != null ? bEx.getCause() : bEx).getClass().getSimpleName(),
						"Diagnostic information:\n" + bEx.toString()).show();
	}

	/**
	 * Loads stops from a specified cursor.
	 * 
	 * @param cursor
	 *            Database cursor to iterate over.
	 */
	private void loadStops(Cursor cursor) {
		if (cursor != null) {
			String routeId = "";
			StopGroup group = null;
			boolean departing = true;
			// index counts every row across all groups; travelTime runs on from row to row.
			int index = -1, travelTime = 0;
			boolean route = cursor.moveToFirst();
			while (route) {
				int stationId = cursor.getInt(0);
				String rid = cursor.getString(1);
				int latitudeE6 = cursor.getInt(3);
				int longitudeN = cursor.getInt(4);
				String stationName = cursor.getString(5);
				String stationFullName = cursor.getString(6);
				String stationAtcocode = cursor.getString(8);
				boolean cancelled = cursor.getInt(9) > 0;
				int delay = cursor.getInt(10);
				int scheduledOffset = cursor.getInt(12);
				// A non-negative column 12 makes column 11 an absolute travel time, a negative one
				// adds it to the running total: rows (300, 0) then (120, -1) give 300 then 420.
				if (scheduledOffset >= 0)
					travelTime = cursor.getInt(11);
				else
					travelTime += cursor.getInt(11);
				index++;
				if (cancelled) currentIndex = index;
				// routeId starts empty, so the first row opens a group, and a new group begins
				// whenever column 1 differs from the row before.
				if (!rid.equals(routeId)) {
					// Codes with ZZLU from position 4 take their group colour and width 8 from
					// LineStyles; the three-letter key comes from the route id's start when the
					// fourth character is G, else from positions 5 to 7. Without a colour the
					// group is red at width 5.
					if (stationAtcocode.startsWith("ZZLU", 4)) {
						String line = null;
						if (stationAtcocode.charAt(3) == 'G') {
							line = rid.substring(0, 3);
						} else {
							line = rid.substring(5, 8);
						}
						Integer color = null;
						if (line != null) {
							color = (Integer) LineStyles.lineForegroundColors.get(line);
						}
						group = new StopGroup(this, color != null ? locator.getResources().getColor(color) : Color.RED,
								color != null ? 8 : 5, 0, 0);
					} else {
						group = new StopGroup(this, Color.RED, 5, 0, 0);
					}
					segments.add(group);
				}
				// A station met twice in one group keeps one DepartureItem, which gains a
				// Departure for each visit.
				DepartureItem marker = (DepartureItem) group.pinsById.get(stationId);
				if (marker == null) {
					marker = new DepartureItem(this, stationFullName,
							stationAtcocode, stationId, latitudeE6, longitudeN,
							stationName);
					group.pinsById.put(stationId, marker);
				}
				Departure d = marker.addDeparture();
				d.offset = travelTime;
				d.delay = delay;
				// scheduledTime holds the row index here, not a clock time.
				d.scheduledTime = index;
				d.cancelled = cancelled;
				d.departing = departing;
				// && binds before ||: the asked station matches when column 12 is negative and no
				// time is set yet, or when travelTime lies strictly within 120 of column 12, so
				// offset 600 accepts 481 to 719. Rows after a match are marked not departing.
				if (stationId == this.routeId && (scheduledOffset < 0 && time == null ||
						travelTime < scheduledOffset + 120 &&
						travelTime > scheduledOffset - 120)) {
					if (status == 3) d.arriving = true;
					departing = false;
					time = new Time();
					try {
						// Subtracting travelTime seconds gives the route's start; normalize(true)
						// carries negative seconds into minutes, hours and days, and
						// switchTimezone(tz) keeps the zone parse3339 set.
						time.parse3339(dateTime);
						String tz = time.timezone;
						time.second -= travelTime;
						time.normalize(true);
						time.switchTimezone(tz);
					} catch (Exception ex) {
						time = null;
					}
				}
				group.items.add(new ViewSelection(this, marker, cursor.getInt(15),
						cursor.getInt(16)));
				if (latitudeE6 < minLatE6)
					minLatE6 = latitudeE6;
				if (latitudeE6 > maxLatE6)
					maxLatE6 = latitudeE6;
				if (longitudeN < minLonE6)
					minLonE6 = longitudeN;
				if (longitudeN > maxLonE6)
					maxLonE6 = longitudeN;
				route = cursor.moveToNext();
				routeId = rid;
			}
			cursor.close();
		}
		// With showLiveTrain, a train marker is inserted in the first group just after item
		// currentIndex: at that item when status is 3, else halfway to the next. Example:
		// currentIndex 2 inserts at position 3, between items 2 and 3.
		if (showLiveTrain && currentIndex >= 0 && segments.get(0).items.size() > currentIndex + 1) {
			StopGroup group = segments.get(0);
			GeoPoint p1 = group.items.get(currentIndex).item.getPoint();
			GeoPoint p2 = group.items.get(currentIndex + 1).item.getPoint();
			GreenStopItem t = new GreenStopItem(this, "TR", "",
					status == 3 ? p1.getLatitudeE6() : (p1.getLatitudeE6() + p2.getLatitudeE6()) / 2,
					status == 3 ? p1.getLongitudeE6() : (p1.getLongitudeE6() + p2.getLongitudeE6()) / 2, "X");
			t.name = "Current Train Location";
			t.street = status == 3 ? "(At platform)" : "(Indicative, based on last report)";
			group.items.add(currentIndex + 1, new ViewSelection(this, t, 0, 0));
		}
		if (minLatE6 < 90000000) {
			center = new GeoPoint((minLatE6 + maxLatE6) / 2,
					(minLonE6 + maxLonE6) / 2);
		} else {
			center = locator.mapView.getMapCenter();
		}
	}

	/**
	 * Resets paint to a round, red 5-pixel stroke, with a dash pattern of 5 on and 10 off for path
	 * legs; it also empties segments, so it runs before any group is built.
	 */
	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStrokeWidth(5f);
		dashEffect = new DashPathEffect(new float[] { 5, 10 }, 0);
		segments.clear();
	}

	/**
	 * Creates a parcelable version of this overlay's properties.
	 */
	public ParcelableRouteOverlay toParcelable() {
		// Holds the constructor arguments only; the loaded groups, bounds and time are not part of
		// it.
		return new ParcelableRouteOverlay(this.routeId, this.variant, this.serviceNo,
				this.operator, this.destination, this.dateTime, this.journey, this.verified, this.showLiveTrain, this.status);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		if (!shadow) {
			if (locator.mode == 5) canvas.drawARGB(alpha, 255, 255, 255);
			// Pixels count as visible inside -32 to maxSize on both axes; maxSize is the screen's
			// larger side plus 32, but at least 2000.
			int maxSize = Math.max(locator.screenMaxDimension + 32, 2000);
			Projection projection = mapView.getProjection();
			Point start = new Point(), end = new Point();
			for (StopGroup group : segments) {
				Path path = new Path();
				paint.setColor(group.color);
				paint.setStrokeWidth(group.lineWidth);
				int n = group.items.size();
				if (n > 0) {
					boolean visible = false;
					int i = 0, x1 = 0, y1 = 0;
					// Finds the first item in the band, or one whose segment from the previous
					// off-screen item crosses it; x1 and y1 keep the last off-screen pixel.
					while (i < n && !visible) {
						projection.toPixels(group.items.get(i).item.getPoint(), end);
						if (end.x >= -32 && end.x <= maxSize && end.y >= -32 && end.y <= maxSize) {
							visible = true;
						} else {
							if (i > 0)
								visible |= crossesViewport(x1, y1, end.x, end.y, maxSize);
							x1 = end.x;
							y1 = end.y;	
						}
						i++;
					}
					if (visible) {
						// When drawing starts after item 0, end (item i-1) is pulled towards item
						// i-2 to just past the band edge and i is stepped back, so the loop draws
						// on to item i-1 itself.
						if (i > 1) {
							GeoPoint g1 = group.items.get(i - 2).item.getPoint();
							projection.toPixels(g1, start);
							float z = clipRatio(end, start, maxSize);
							if (z < 2f) {
								i--;
								end.x -= Math.round((end.x - start.x) * z);
								end.y -= Math.round((end.y - start.y) * z);
							}
						}
						path.moveTo(end.x, end.y);
						while (i < n) {
							projection.toPixels(group.items.get(i).item.getPoint(), end);
							if (end.x >= -32 && end.x <= maxSize && end.y >= -32 && end.y <= maxSize) {
								// Coming back into view: a start pixel is derived from item i-1
								// with clipRatio before this item's leg is drawn.
								if (!visible) {
									visible = true;
									GeoPoint g1 = group.items.get(i - 1).item.getPoint();
									projection.toPixels(g1, start);
									float z = clipRatio(end, start, maxSize);
									if (z < 2f) {
										start.x -= Math.round((end.x - start.x) * z);
										start.y -= Math.round((end.y - start.y) * z);
									}
									List<GeoPoint> segment = getSegmentPoints(group, i - 1);
									if (segment != null && segment.size() > 1) {
										if (!path.isEmpty()) {
											canvas.drawPath(path, paint);
											path.reset();
										path.moveTo(start.x, start.y);
										}
										appendPath(segment, path, projection);
										int c = paint.getColor();
										paint.setColor(Color.BLUE);
										paint.setPathEffect(dashEffect);
										canvas.drawPath(path, paint);
										paint.setPathEffect(null);
										paint.setColor(c);
										path.reset();
										path.moveTo(end.x, end.y);
									} else {
										path.lineTo(end.x, end.y);
									}
								}
								// A leg with stored path points is drawn as blue dashes along
								// them: the solid path so far is stroked, the dashed one starts at
								// the first stored point, and the solid path restarts at this
								// item. Legs without points are straight solid lines.
								List<GeoPoint> segment = getSegmentPoints(group, i - 1);
								if (segment != null && segment.size() > 1) {
									if (!path.isEmpty()) {
										canvas.drawPath(path, paint);
										path.reset();
										projection.toPixels(segment.get(0), start);
										path.moveTo(start.x, start.y);
									}
									appendPath(segment, path, projection);
									int c = paint.getColor();
									paint.setColor(Color.BLUE);
									paint.setPathEffect(dashEffect);
									canvas.drawPath(path, paint);
									paint.setPathEffect(null);
									paint.setColor(c);
									path.reset();
									path.moveTo(end.x, end.y);
								} else {
									path.lineTo(end.x, end.y);
								}
							} else {
								// Going out of view: the line is ended just past the edge towards
								// this item and stroked, then later items are searched for one in
								// the band or a segment crossing it.
								if (visible) {
									visible = false;
									x1 = end.x;
									y1 = end.y;
									GeoPoint g1 = group.items.get(i - 1).item.getPoint();
									projection.toPixels(g1, start);
									float z = clipRatio(start, end, maxSize);
									if (z < 2f) {
										end.x = start.x - Math.round((start.x - end.x) * z);
										end.y = start.y - Math.round((start.y - end.y) * z);
									}
									List<GeoPoint> segment = getSegmentPoints(group, i - 1);
									if (segment != null && segment.size() > 1) {
										if (!path.isEmpty()) {
											canvas.drawPath(path, paint);
											path.reset();
											path.moveTo(start.x, start.y);
										}
										appendPath(segment, path, projection);
										int c = paint.getColor();
										paint.setPathEffect(dashEffect);
										paint.setColor(Color.BLUE);
										canvas.drawPath(path, paint);
										paint.setPathEffect(null);
										paint.setColor(c);
										path.reset();
									} else {
										path.lineTo(end.x, end.y);
										canvas.drawPath(path, paint);
										path.reset();
									}
									// look ahead for the next point that brings the line back into view
									int next = i + 1;
									while (next < n && !visible) {
										projection.toPixels(group.items.get(next).item.getPoint(), end);
										if (end.x >= -32 && end.x <= maxSize && end.y >= -32 && end.y <= maxSize) {
											visible = true;
										} else {
											if (next > 0)
												visible |= crossesViewport(x1, y1, end.x, end.y, maxSize);
											x1 = end.x;
											y1 = end.y;	
										}
										next++;
									}
									if (visible) {
										// carry on from the re-entry point
										i = next - 2;
										GeoPoint g2 = group.items.get(next - 2).item.getPoint();
										projection.toPixels(g2, start);
										float z2 = clipRatio(end, start, maxSize);
										if (z2 < 2f) {
											end.x -= Math.round((end.x - start.x) * z2);
											end.y -= Math.round((end.y - start.y) * z2);
										}
									}
									path.moveTo(end.x, end.y);
								}
							}
							i++;
						}
					}
					if (!path.isEmpty())
						canvas.drawPath(path, paint);
				}
			}
		}
	}

	/**
	 * Tells whether the segment between two off-screen points passes through the
	 * visible area.
	 */
	private static boolean crossesViewport(int x0, int y0, int x1, int y1, int maxSize) {
		// Tests the left edge line -32, the right edge maxSize and the top edge -32, interpolating
		// where the segment meets each: (-100, 500) to (100, 500) meets x = -32 at y = 500, inside
		// the band.
		if ((x0 < -32 && x1 > -32) || (x0 > -32 && x1 < -32)) {
			float dy = y0 + (y1 - y0) * 1f / (x1 - x0) * (-32 - x0);
			if (dy < maxSize && dy > -32) return true;
		}
		if ((x0 < maxSize && x1 > maxSize) || (x0 > maxSize && x1 < maxSize)) {
			float dy = y0 + (y1 - y0) * 1f / (x1 - x0) * (maxSize - x0);
			if (dy < maxSize && dy > -32) return true;
		}
		if ((y0 < -32 && y1 > -32) || (y0 > -32 && y1 < -32)) {
			float dx = x0 + (x1 - x0) * 1f / (y1 - y0) * (-32 - y0);
			if (dx < maxSize && dx > -32) return true;
		}
		return false;
	}

	/**
	 * Fraction of the segment from a towards b at which it leaves the visible
	 * area; 2 when it does not.
	 */
	private static float clipRatio(Point a, Point b, int maxSize) {
		// The 1.1 factor places the cut a tenth further along, past the edge; x is checked first,
		// then y can lower z. Example: a.x 100, b.x -500 gives 132 times 1.1 over 600, about
		// 0.242, which callers turn into a shift of 145 pixels, from 100 to -45.
		float z = 2f;
		if (a.x > -32 && b.x < -32) {
			z = Math.min(2f, (a.x + 32) * 1.1f / (a.x - b.x));
		} else if (a.x < maxSize && b.x > maxSize) {
			z = Math.min(2f, (maxSize - a.x) * 1.1f / (b.x - a.x));
		} if (a.y > -32 && b.y < -32) {
			z = Math.min(z, (a.y + 32) * 1.1f / (a.y - b.y));
		} else if (a.y < maxSize && b.y > maxSize) {
			z = Math.min(z, (maxSize - a.y) * 1.1f / (b.y - a.y));
		}
		return z;
	}

	/**
	 * Returns the stored points of the leg from item i: null when it has no route id, the cached
	 * list once filled, or else loads them into that cached list on first use. A failed load
	 * returns null but leaves the empty list cached, so a later draw tries again.
	 */
	private List<GeoPoint> getSegmentPoints(StopGroup group, int i) {
		Integer routeId = null;
		if (group.routes.size() > i) {
			routeId = group.routes.get(i);
		}
		List<GeoPoint> pathSegment = routeId == null ? null : group.pathPointsById.get(routeId);
		if (routeId == null || pathSegment.size() > 0) return pathSegment;
		try {
			StopDatabase.getInstance(locator.getApplicationContext());
			Cursor cursor = StopDatabase.queryPathPoints(routeId);
			if (cursor == null) return pathSegment;
			while (cursor.moveToNext()) {
				pathSegment.add(new GeoPoint(cursor.getInt(0), cursor.getInt(1)));
			}
			cursor.close();
		} catch (Exception bEx) {
			pathSegment = null;
		}
		return pathSegment;
	}

	/**
	 * Only adds lineTo steps, so the caller moves the path to a start first; returns the number of
	 * points.
	 */
	private static int appendPath(List<GeoPoint> segment, Path path, Projection projection) {
		Point point = new Point();
		for (GeoPoint geopoint : segment) {
			projection.toPixels(geopoint, point);
			path.lineTo(point.x + 0, point.y + 0);
		}
		return segment.size();
	}

}
