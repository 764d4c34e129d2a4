/*
 * Orders departures by name ignoring case, then by scheduled time, and groups departures whose
 * names match ignoring case under the name itself as the heading.
 */
package eu.obsalin.transportlocator;

import android.text.format.Time;

final class NameSortOrder implements DepartureSorter
{
	@Override
	public final int compare(
			final Object o,
			final Object oo)
	{
		final BoardDeparture d = (BoardDeparture)o, d2 = (BoardDeparture)oo;
		int c = d.name.compareToIgnoreCase(d2.name);
		if (c==0) c = Time.compare(d.scheduled, d2.scheduled);
		return c;
	}

	@Override
	public final boolean sameGroup(
			final BoardDeparture d,
			final BoardDeparture d2)
	{
		return d.name.equalsIgnoreCase(d2.name);
	}

	@Override
	public final String groupTitle(
			final BoardDeparture d)
	{
		return d.name;
	}
}
