package eu.obsalin.transportlocator;

import java.util.Comparator;

/**
 * A departure ordering that also supplies each group's heading and a same-group test.
 */
interface DepartureSorter extends Comparator {
	String groupTitle(BoardDeparture departure);

	boolean sameGroup(BoardDeparture a, BoardDeparture b);
}
