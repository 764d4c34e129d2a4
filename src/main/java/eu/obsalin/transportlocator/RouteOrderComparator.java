/*
 * Orders BoardDeparture objects by line, then time, and reports the line as both group and title;
 * compare casts both arguments, so it accepts only BoardDeparture values.
 */
package eu.obsalin.transportlocator;

/**
 * Sorts by line, then by the time shown (live if known, else scheduled), so each line's departures
 * stay together and form one group.
 */
final class RouteOrderComparator implements DepartureSorter
{
	@Override
	public final int compare(
			final Object o,
			final Object oo)
	{
		final BoardDeparture d = (BoardDeparture)o, d2 = (BoardDeparture)oo;
		// Service is compared as text, so line "10" sorts before line "9".
		int c = d.service.compareTo(d2.service);
		if (c==0) c = Long.compare(shownTime(d), shownTime(d2));
		return c;
	}

	private static long shownTime(
			final BoardDeparture d)
	{
		// A departure with neither time sorts as 0, ahead of every timed departure on its line.
		return d.expected != null ? d.expected.toMillis(false) : d.scheduled != null ? d.scheduled.toMillis(false) : 0;
	}

	@Override
	public final boolean sameGroup(
			final BoardDeparture d,
			final BoardDeparture d2)
	{
		return d.service.equals(d2.service);
	}

	@Override
	public final String groupTitle(
			final BoardDeparture d)
	{
		return d.service;
	}
}
