/*
 * Plain data holder, one per Dep element, filled field by field by DeparturesXmlHandler.
 */
package eu.obsalin.transportlocator;

import android.text.format.Time;

/**
 * One row of a departures board, as DeparturesXmlHandler reads it from the backend.
 */
final class BoardDeparture {
	// The line; an Underground line's first three characters key the LineStyles tables.
	String service;
	// Bus: the pattern; rail: the destination station code, which keys the rail line filter.
	String routeCode;
	String tripCode;
	String destination;
	String operator;
	// Rail: a status character (X cancelled, C changed) followed by the platform number.
	String platform;
	// The group name of the rail name sort.
	String name;
	/**
	 * Null when the Dep element had no sched attribute; otherwise it is already converted to the
	 * device's zone.
	 */
	Time scheduled;
	// The live time, or null when there is none.
	Time expected;
	// Rail running status: -9 no report, -1 or 9 cancelled, 0 on time, 1 or 2 running, 3 at
	// platform, 4 departed.
	int status;
}
