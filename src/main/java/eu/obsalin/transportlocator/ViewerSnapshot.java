/*
 * Stores the state of a DeparturesListViewer in one object and writes it back with applyTo. The
 * constructor copies all 23 fields out of the viewer, and applyTo assigns the same 23 fields back,
 * so the two must change together when a field is added. Only references are copied, so the lists,
 * the line-filter map and the Time are shared with the viewer. Changes made to them through either
 * object show up in the other.
 */
package eu.obsalin.transportlocator;

import android.text.format.Time;

import java.util.HashMap;
import java.util.List;

final class ViewerSnapshot {
	private List<BoardDeparture> departures;
	private List<BoardDeparture> allDepartures;
	private List<ServiceStatus> incidents;
	private List<ResumeCallback> pendingCallbacks;
	private HashMap lineFilters;
	private String lineFilter;
	private boolean railMode;
	private boolean undergroundStop;
	private String atcoCode;
	private int rowId;
	private String tripId;
	private String stopName;
	private String stopStreet;
	private int stopLatitudeE6;
	private int stopLongitudeE6;
	private String authTag;
	private Time now;
	private String requestedDate;
	private String tabTag;
	private boolean groupByLine;
	private int sortIndex;
	private int liveMode;
	private long lastRefreshTime;

	ViewerSnapshot(DeparturesListViewer viewer) {
		departures = viewer.departures;
		allDepartures = viewer.allDepartures;
		incidents = viewer.incidents;
		pendingCallbacks = viewer.pendingCallbacks;
		lineFilters = viewer.lineFilters;
		lineFilter = viewer.lineFilter;
		railMode = viewer.railMode;
		undergroundStop = viewer.undergroundStop;
		atcoCode = viewer.atcoCode;
		rowId = viewer.rowId;
		tripId = viewer.tripId;
		stopName = viewer.stopName;
		stopStreet = viewer.stopStreet;
		stopLatitudeE6 = viewer.stopLatitudeE6;
		stopLongitudeE6 = viewer.stopLongitudeE6;
		authTag = viewer.authTag;
		now = viewer.now;
		requestedDate = viewer.requestedDate;
		tabTag = viewer.tabTag;
		groupByLine = viewer.groupByLine;
		sortIndex = viewer.sortIndex;
		liveMode = viewer.liveMode;
		lastRefreshTime = viewer.lastRefreshTime;
	}

	/**
	 * Overwrites each of the 23 saved fields on the target viewer, including fields that were null
	 * when the snapshot was taken.
	 */
	final void applyTo(DeparturesListViewer viewer) {
		viewer.departures = departures;
		viewer.allDepartures = allDepartures;
		viewer.incidents = incidents;
		viewer.pendingCallbacks = pendingCallbacks;
		viewer.lineFilters = lineFilters;
		viewer.lineFilter = lineFilter;
		viewer.railMode = railMode;
		viewer.undergroundStop = undergroundStop;
		viewer.atcoCode = atcoCode;
		viewer.rowId = rowId;
		viewer.tripId = tripId;
		viewer.stopName = stopName;
		viewer.stopStreet = stopStreet;
		viewer.stopLatitudeE6 = stopLatitudeE6;
		viewer.stopLongitudeE6 = stopLongitudeE6;
		viewer.authTag = authTag;
		viewer.now = now;
		viewer.requestedDate = requestedDate;
		viewer.tabTag = tabTag;
		viewer.groupByLine = groupByLine;
		viewer.sortIndex = sortIndex;
		viewer.liveMode = liveMode;
		viewer.lastRefreshTime = lastRefreshTime;
	}

}
