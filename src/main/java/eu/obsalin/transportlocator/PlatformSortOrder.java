package eu.obsalin.transportlocator;

import android.text.format.Time;

/**
 * Sorts by platform number (the platform after its status character) ignoring case, with earlier
 * time first on a tie. Departures sharing a platform are grouped under "Platform X".
 */
final class PlatformSortOrder implements DepartureSorter
{
	@Override
	public final int compare(
			final Object o,
			final Object oo)
	{
		final BoardDeparture d = (BoardDeparture)o, d2 = (BoardDeparture)oo;
		int c = d.platform.substring(1).compareToIgnoreCase(d2.platform.substring(1));
		if (c==0) c = Time.compare(d.scheduled, d2.scheduled);
		return c;
	}

	@Override
	public final boolean sameGroup(
			final BoardDeparture d,
			final BoardDeparture d2)
	{
		return d.platform.substring(1).equalsIgnoreCase(d2.platform.substring(1));
	}

	@Override
	public final String groupTitle(
			final BoardDeparture d)
	{
		return "Platform " + d.platform.substring(1);
	}
}
