package eu.obsalin.transportlocator;

import java.util.Comparator;

/**
 * A departure ordering that also supplies each group's heading and a pairwise precedence test.
 */
interface DepartureSorter extends Comparator {
	String groupTitle(BoardDeparture departure);

	boolean precedes(BoardDeparture a, BoardDeparture b);
}
