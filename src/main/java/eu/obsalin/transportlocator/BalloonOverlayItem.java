/*
 * Map item for a stop or point built from a Stops row. The constructor only picks an icon resource
 * with iconFor; the Drawable is loaded when bind is called with the locator. Title and snippet are
 * read from name and street, which callers set after construction. The heading helpers turn a
 * compass point into degrees, and the static type lists answer isGroup and hasDepartures.
 */
package eu.obsalin.transportlocator;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.Arrays;
import java.util.List;

/**
 * A stop or point as a map item, with the Stops columns it was made from (rowid, Type, Atco,
 * Desc1 as name, Desc2 as street, Bearing, Ind). Its marker is the icon of its type, which bind
 * loads. Also holds the lists of stop types.
 */
class BalloonOverlayItem extends OverlayItem {

	/** Types of the stops that group member stops (the members' Parent is the group's Atco). */
	static final List<String> parentStopTypes = Arrays.asList("GAT", "GAIR", "GBCS", "GCCH", "GCLS", "GLCB", "GRLS", "GTMU", "GUGD");

	/** Types of the stops that have a departures board. */
	static final List<String> departureTypes = Arrays.asList("BCE", "BCP", "BCQ", "BCS", "BCT", "FBT", "FER", "GBCS", "GCCH", "GCLS",
			"GLCB", "GRLS", "GTMU", "GUGD", "LPL", "MDL", "MEL", "MOG");

	private static final List<String> headings = Arrays.asList("N", "NE", "E", "SE", "S", "SW", "W", "NW");

	String typeCode;
	int stopId;
	String stopCode;
	String name;
	String street;
	String bearing;
	String ind;
	/** Drawable resource of the marker. */
	int icon;

	BalloonOverlayItem(String type, int stopId, String stopCode, int latE6, int lngE6, String bearing, String ind, boolean forceArrow) {
		// The super title and snippet stay null because getTitle and getSnippet are overridden to
		// return name and street.
		super(new GeoPoint(latE6, lngE6), null, null);
		this.typeCode = type;
		this.stopId = stopId;
		this.stopCode = stopCode;
		this.bearing = bearing;
		this.ind = ind;
		icon = iconFor(type, bearing, ind, forceArrow);
	}

	/**
	 * The icon of a stop type. There are no arrow icons, so bearing, indicator and forceArrow do
	 * not change it.
	 */
	static int iconFor(String type, String bearing, String ind, boolean forceArrow) {
		if (type == null)
			return R.drawable.marker_stop_yellow;
		if (type.equals("L2"))
			return R.drawable.route_start;
		if (type.equals("L3"))
			return R.drawable.route_end;
		// Checks run in order and the first match wins. BCT matches the BC prefix and gets the bus
		// stand, GBCS does not start with BC and reaches ic_use_bus, and an unlisted type such as
		// XYZ falls through to the yellow marker.
		if (type.startsWith("BC"))
			return R.drawable.marker_bus_stand;
		if (type.equals("GBCS"))
			return R.drawable.ic_use_bus;
		if (type.equals("GUGD") || type.equals("GTMU"))
			return R.drawable.marker_tmu_uground;
		if (type.equals("GRLS"))
			return R.drawable.ic_use_rail;
		if (type.equals("MDL"))
			return R.drawable.ic_use_dlr;
		if (type.equals("MEL") || type.equals("MOG"))
			return R.drawable.ic_use_tram;
		if (type.equals("FER") || type.equals("FBT"))
			return R.drawable.ic_use_ferry;
		if (type.equals("GCLS") || type.equals("GCCH"))
			return R.drawable.ic_use_coach;
		if (type.equals("LPL") || type.equals("GLCB"))
			return R.drawable.ic_use_cable;
		if (type.equals("GAT") || type.equals("GAIR"))
			return R.drawable.marker_airport;
		return R.drawable.marker_stop_yellow;
	}

	/** Loads the marker from icon, centred on the point. */
	final void bind(TransportLocator locator) {
		Drawable marker = locator.getResources().getDrawable(icon);
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		// The bounds use integer halves, so a 25 px wide icon spans -12 to 12, one pixel narrower
		// than the image.
		marker.setBounds(-width / 2, -height / 2, width / 2, height / 2);
		setMarker(marker);
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getSnippet() {
		return street;
	}

	/** The bearing in degrees, 0 for none. */
	int getHeading() {
		// SW is index 5, which gives 225; N and an unknown string both give 0.
		return heading(bearing) * 45;
	}

	/** Eighths of a turn from north of a compass bearing (N 0, NE 1, ... NW 7); 0 for any other. */
	static int heading(String bearing) {
		// indexOf returns -1 for anything unlisted, including lower-case or null bearings, and max
		// turns that into 0.
		return Math.max(headings.indexOf(bearing), 0);
	}

	boolean isGroup() {
		// A null typeCode is in neither list, so such an item is not a group and has no
		// departures.
		return parentStopTypes.contains(typeCode);
	}

	boolean hasDepartures() {
		return departureTypes.contains(typeCode);
	}

	public boolean isTappable() {
		return true;
	}

	public boolean isFocusable() {
		return true;
	}
}
