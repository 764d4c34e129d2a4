package eu.obsalin.transportlocator;

import android.text.format.Time;

/**
 * Sorts by name ignoring case, with earlier time first on a tie. Departures with the same name
 * form one group.
 */
final class NameSortOrder implements DepartureSorter
{
	@Override
	public final int compare(
			final Object o,
			final Object oo)
	{
		final Departure2 d = (Departure2)o, d2 = (Departure2)oo;
		int c = d.name.compareToIgnoreCase(d2.name);
		if (c==0) c = Time.compare(d.scheduled, d2.scheduled);
		return c;
	}

	@Override
	public final boolean precedes(
			final Departure2 d,
			final Departure2 d2)
	{
		return d.name.equalsIgnoreCase(d2.name);
	}

	@Override
	public final String groupTitle(
			final Departure2 d)
	{
		return d.name;
	}
}
