package eu.obsalin.transportlocator;

import android.text.format.Time;

final class TimeSortOrder implements DepartureSorter
{
	@Override
	public final int compare(
			final Object o,
			final Object oo)
	{
		// When either time is null, ordering is handed to destinationSort.
		return ((Departure2)o).scheduled != null && ((Departure2)oo).scheduled != null?
				Time.compare(((Departure2)o).scheduled, ((Departure2)oo).scheduled) : 
				DeparturesListViewer.destinationSort.compare(o, oo);
	}

	@Override
	public final boolean precedes(
			final Departure2 d,
			final Departure2 d2)
	{
		// True only when compare returns 0, for equal times.
		return compare(d, d2) == 0;
	}

	@Override
	public final String groupTitle(
			final Departure2 d)
	{
		// Empty title: no group headings for time order.
		return "";
	}
}
