package eu.obsalin.transportlocator;

import android.text.format.Time;

final class SecondaryTimeSortOrder implements DepartureSorter
{
	@Override
	public final int compare(
			final Object o,
			final Object oo)
	{
		// Orders by expected time when both have one, then by scheduled time when both have one. Otherwise
		// it returns 0.
		return ((BoardDeparture)o).expected != null && ((BoardDeparture)oo).expected != null ?
				Time.compare(((BoardDeparture)o).expected, ((BoardDeparture)oo).expected) : 
				((BoardDeparture)o).scheduled != null && ((BoardDeparture)oo).scheduled != null?
				DeparturesListViewer.timeSort.compare(o, oo) : 0;
	}

	@Override
	public final boolean sameGroup(
			final BoardDeparture d,
			final BoardDeparture d2)
	{
		// Grouped only when compare returns 0, mainly when times are missing.
		return compare(d, d2) == 0;
	}

	@Override
	public final String groupTitle(
			final BoardDeparture d)
	{
		return "";
	}
}
