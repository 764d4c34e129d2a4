package eu.obsalin.transportlocator;

import android.text.format.Time;

final class TimeSortOrder implements DepartureSorter
{
	@Override
	public final int compare(
			final Object o,
			final Object oo)
	{
		// When either time is null, ordering is handed to expectedTimeSort.
		return ((BoardDeparture)o).scheduled != null && ((BoardDeparture)oo).scheduled != null?
				Time.compare(((BoardDeparture)o).scheduled, ((BoardDeparture)oo).scheduled) : 
				DeparturesListViewer.expectedTimeSort.compare(o, oo);
	}

	@Override
	public final boolean sameGroup(
			final BoardDeparture d,
			final BoardDeparture d2)
	{
		// True only when compare returns 0, for equal times.
		return compare(d, d2) == 0;
	}

	@Override
	public final String groupTitle(
			final BoardDeparture d)
	{
		// Empty title: no group headings for time order.
		return "";
	}
}
