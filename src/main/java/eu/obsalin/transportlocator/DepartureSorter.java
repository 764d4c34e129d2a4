package eu.obsalin.transportlocator;

import java.util.Comparator;

/**
 * A departure ordering that also supplies each group's heading and a pairwise precedence test.
 */
interface DepartureSorter extends Comparator {
	String groupTitle(Departure2 departure);

	boolean precedes(Departure2 a, Departure2 b);
}
