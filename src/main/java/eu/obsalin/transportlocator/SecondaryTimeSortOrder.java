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
		return ((Departure2)o).expected != null && ((Departure2)oo).expected != null ?
				Time.compare(((Departure2)o).expected, ((Departure2)oo).expected) : 
				((Departure2)o).scheduled != null && ((Departure2)oo).scheduled != null?
				DeparturesListViewer.stopNameSort.compare(o, oo) : 0;
	}

	@Override
	public final boolean precedes(
			final Departure2 d,
			final Departure2 d2)
	{
		// Grouped only when compare returns 0, mainly when times are missing.
		return compare(d, d2) == 0;
	}

	@Override
	public final String groupTitle(
			final Departure2 d)
	{
		return "";
	}
}
