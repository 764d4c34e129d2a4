package eu.obsalin.transportlocator;

/**
 * Sorts by platform ignoring case, with earlier time first on a tie. Departures sharing a platform
 * are grouped under "Platform X".
 */
final class PlatformSortOrder implements DepartureSorter
{
	@Override
	public final int compare(
			final Object o,
			final Object oo)
	{
		final Departure2 d = (Departure2)o, d2 = (Departure2)oo;
		int c = d.platform.compareToIgnoreCase(d2.platform);
		if (c==0) c = d.scheduled.before(d2.scheduled)? -1 : 1;
		return c;
	}

	@Override
	public final boolean precedes(
			final Departure2 d,
			final Departure2 d2)
	{
		return d.platform.equalsIgnoreCase(d2.platform);
	}

	@Override
	public final String groupTitle(
			final Departure2 d)
	{
		return "Platform " + d.platform;
	}
}
